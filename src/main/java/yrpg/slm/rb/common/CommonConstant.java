/*
 * Gathers string constants: the application identifier, entity identifiers for plans, rules, batch
 * quantities, summary tables, pricing settings, subtasks and contracts, and two comma-separated
 * field lists for queries. The field lists hold plain fields and dotted paths into referenced
 * records, and one entry gives a path an alias after a space. Every field in the second list also
 * appears in the first.
 */
package yrpg.slm.rb.common;

/**
 * Every member is a public static final String, so the compiler inlines each value into code that
 * reads it.
 */
public class CommonConstant {

	/**
	 * 应用标识
	 */
	public static final String KEY_APP_NAME = "slm-rb";
	
	/**
	 * 检索方案
	 */
	public static final String ENTITY_YRPG_RB_RETRIEVALPLAN = "yrpg_rb_retrievalplan";
	
	/**
	 * 检索规则
	 */
	public static final String ENTITY_YRPG_RB_RETRIEVALRULE = "yrpg_rb_retrievalrule";

	/**
	 * 计算批量
	 */
	public static final String ENTITY_YRPG_RB_BATCHQUANTITY = "yrpg_rb_batchquantity";
	
	/**
	 * 业务清单汇总表
	 */
	public static final String ENTITY_YRPG_EXP_BUSINESSLIST_COPY = "yrpg_exp_businesslis_copy";
	
	/**
	 * 定价设置
	 */
	public static final String ENTITY_YRPG_EXP_PRICETSETTINGS = "yrpg_exp_pricetsettings";
	
	/**
	 * 格价取值方案
	 */
	public static final String ENTITY_YRPG_EXP_PRICETGETPLAN = "yrpg_exp_pricetgetplan";
	
	/**
	 * 格价取值策略
	 */
	public static final String ENTITY_YRPG_EXP_PRICEGETSTRATEGY = "yrpg_exp_pricegetstrategy";
	
	/**
	 * 子任务
	 */
	public static final String ENTITY_YRPG_RB_SUBTASK = "yrpg_rb_subtask";
	
	/**
	 * 合同
	 */
	public static final String ENTITY_RM_RC_AGREEMENT = "rm_rc_agreement";
	
	/**
	 * 销售明细汇总表 - 取值字段
	 */
	public static final String ENTITY_SALE_DETAIL_REPORT_LIST_DATA_PARAM
		= "yrpg_salesman_code,yrpg_sale_team_code,yrpg_office_code,yrpg_ds_cust_name,yrpg_ds_cust_name.name yrpg_customername,"
		+"org,yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty,yrpg_price1,yrpg_sale_revenue";
	
	/**
	 * 进销存数据模型 - 取值字段
	 */
	public static final String PHARMCOM_V2_REPORT_LIST_PARAM
		= "org,yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty";
	
	public static final String KEY_PERIOD_TYPE_YXQJ = "YXQJ";
	
}
