/*
 * Scheduled task that, for each retrieval rule reached through the given scheme numbers, computes
 * field values from a source bill type and writes them onto the target bills whose ids are passed
 * in billIds, then saves every touched target in one call. When source and target are the same
 * bill type, each loaded target bill is rewritten in memory, one mapping entry at a time, through
 * getMapentry. Otherwise a source DataSet is queried (optionally grouped and summed), extended
 * with mapped, formula and conditional columns, joined to a target DataSet on the rule's equality
 * pairs and filtered by its comparison pairs; the joined values are then copied onto loaded target
 * bills. tarIdDynMap is shared across all rules, so later rules update the same in-memory object
 * for a target id and the last write to a field wins.
 */
package yrpg.slm.rb.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.KDException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rb.common.util.CommonUtils;

/**
 * 定时任务
 * 1、通用匹配公式
 */
public class CommonMatchCalcul2Task extends AbstractTask implements Plugin {
    /**
     * Passed as the algo key to every queryDataSet call in this class; it holds the fully
     * qualified class name.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // billIds limits which target bills are read and written; schemenumbers selects the
        // retrieval plans whose rules run, in the order loadRuleIds returns them.
        List<Long> billIds = (List<Long>) map.get("billIds");
        List<String> schemenumbers = (List<String>) map.get("schemenumbers");
        List<Long> ruleIds = loadRuleIds(schemenumbers);
        Set<DynamicObject> saveInfos = new HashSet<>();
        // Keyed by target bill id. Because it outlives each rule iteration, a target already
        // changed by an earlier rule replaces the freshly loaded copy, so earlier assignments are
        // kept and then extended.
        HashMap<Long, DynamicObject> tarIdDynMap = new HashMap<>();
        DataSet resultDataSet = null;
        // 根据分案id获取所有的规则 不要重复，ids
        for (Long ruleId : ruleIds) {
            // 循环ruleId
            DynamicObject retrievalrule = BusinessDataServiceHelper.loadSingleFromCache(
                    "yrpg_rb_retrievalrule", new QFilter[] { new QFilter("id", "=", ruleId) });
            // 分录名称
            String yrpg_entryname = retrievalrule.getString("yrpg_entryname");
            // sourcebill源单
            DynamicObject sourcebill = retrievalrule.getDynamicObject("yrpg_sourcebill");
            // The bill numbers serve both for metadata lookup, which the filter builders and the
            // formula evaluation need, and as the entity names in queries and loads.
            String sourceNumber = sourcebill.getString("number");
            MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
            // targetbill 目标单
            DynamicObject targetbill = retrievalrule.getDynamicObject("yrpg_targetbill");
            String targetNumber = targetbill.getString("number");
            MainEntityType tarEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);
            String filterscheme = retrievalrule.getString("yrpg_filterscheme");
            String filterschemetar = retrievalrule.getString("yrpg_filterschemetar");
            // Each side gets either the QFilter built from its saved filter scheme or the
            // always-true "1 = 1", so both can be passed into query filter arrays without null
            // checks.
            QFilter sourcef = getSrcTarFilter(srcEntityType, retrievalrule, filterscheme);
            QFilter targetf = getSrcTarFilter(tarEntityType, retrievalrule, filterschemetar);
            // 字段对应表
            DynamicObjectCollection mapentrys = retrievalrule.getDynamicObjectCollection("yrpg_mapentry");
            // Same bill type: values are computed from fields of the target bill itself, so no
            // join is built and only bills in billIds that also pass the target filter are
            // touched.
            if (sourceNumber.equals(targetNumber)) {
                // 没有分组等其他处理
                DynamicObject[] targetInfos = BusinessDataServiceHelper.load(targetNumber, CommonUtils.getAllFields4Load(targetNumber),
                        new QFilter[]{ new QFilter("id", "in", billIds), targetf }); //要写入的目标单
                // The loop variable is swapped for the cached object when present, so the mapping
                // below and the map put act on the same instance.
                for(DynamicObject targetInfo : targetInfos){
                    if(tarIdDynMap.containsKey(targetInfo.getLong("id"))){
                        targetInfo = tarIdDynMap.get(targetInfo.getLong("id"));
                    }
                    // 循环字段对应表,转换逻辑
                    for(DynamicObject mapentry : mapentrys){
                        // Entries run in collection order; a type 0 entry reads from targetInfo,
                        // so it can see a value that an earlier entry or an earlier rule already
                        // wrote.
                        getMapentry(mapentry, targetInfo,srcEntityType);
                    }
                    tarIdDynMap.put(targetInfo.getLong("id"),targetInfo);
                }
            } else {
                // 分组
                DynamicObjectCollection groupbys = retrievalrule.getDynamicObjectCollection("yrpg_groupby");
                // 返回字段
                DynamicObjectCollection groupsums = retrievalrule.getDynamicObjectCollection("yrpg_groupsum");
                // 去重
                Set<String> srcdup = new HashSet<>();
                // srcdup and targdup record every field name already placed in a select list, so
                // each column is selected once even when several config rows name it.
                Set<String> targdup = new HashSet<>();
                // 分组返回字段格式
                ArrayList<String> grouptags = new ArrayList<>();
                ArrayList<String> srcsumtags = new ArrayList<>();
                StringBuilder sourceField = new StringBuilder();
                StringBuilder targetField = new StringBuilder();
                // 存储源头和目标转换后的字段名称
                List<String> destcolList = new ArrayList<>();
                // id is marked as seen on the source side without being appended; only the
                // ungrouped branch prepends it later. The target list always starts with id, which
                // becomes id_t in the join.
                srcdup.add("id");
                targetField.append("id,");
                targdup.add("id");
                // Group fields and sum fields are only collected when at least one group-by row
                // exists; with none, srcsumtags stays empty and the ungrouped branch below is
                // taken.
                if (groupbys.size() > 0) {
                    for (DynamicObject groupby : groupbys) {
                        String sourcetag = groupby.getString("yrpg_sourcetag");
                        if (srcdup.add(sourcetag)) {
                            sourceField.append(sourcetag).append(",");
                        }
                        grouptags.add(sourcetag);
                    }
                    for (DynamicObject groupsum : groupsums) {
                        String srcsumtag = groupsum.getString("yrpg_srcsumtag");
                        if (srcdup.add(srcsumtag)) {
                            sourceField.append(srcsumtag).append(",");
                        }
                        srcsumtags.add(srcsumtag);
                    }
                }
                DynamicObjectCollection sourcetars = retrievalrule.getDynamicObjectCollection("yrpg_sourcetar");
                // 所有对比关系都写入去重
                List<String[]> KeyList = getEqualsKeyList(sourcetars, sourceField, targetField, srcdup, targdup);
                // 设置过滤因子
                String filterStr = getnotEqualsFilter(sourcetars, sourceField, targetField, srcdup, targdup);
                String srcField = "";
                // Drops the trailing comma, e.g. "org,amount," becomes "org,amount".
                if (sourceField.length() > 0) {
                    // 去掉最后一个,
                    srcField = sourceField.substring(0, sourceField.length() - 1);
                }
                // 初始的查询结果
                DataSet srcDataSet = null;
                // 获取源头单据的值
                if (srcsumtags.size() > 0) {
                    // Reads the raw source rows under the source filter; the mapping expressions
                    // are applied afterwards by select, once the grouping is done.
                    srcDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, srcField,
                            sourcef.toArray(), null); // group by 不能查询无权限的字段, 在聚合分组的时候，请注意，所有权限过滤字段都应该参与分组、聚合！
                    // 处理分组情况下的分组和汇总字段
                    String[] groupbyStr = grouptags.toArray(new String[0]);
                    // With group fields, e.g. grouptags [org] and srcsumtags [amount], the result
                    // holds one row per distinct org with amount summed over that org's rows.
                    if (groupbyStr.length > 0) {
                        GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(groupbyStr);
                        for (int i = 0; i < srcsumtags.size(); i++) {
                            groupbyDataSet.sum(srcsumtags.get(i));
                        }
                        srcDataSet = groupbyDataSet.finish();
                    }
                    // Each mapping entry adds a select item aliased to its destination column, so
                    // the source DataSet ends up holding the values that will be written, under
                    // target field names.
                    for (DynamicObject mapentry : mapentrys) {
                        // 源头  目标字段进行转换
                        String converttype = mapentry.getString("yrpg_converttype");
                        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
                        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
                        String fieldformula = mapentry.getString("yrpg_fieldformula");
                        // Type 0 selects a source column as is; type 1 selects a parsed formula
                        // expression. Any other type adds no select item here but still records
                        // its _s name in destcolList; type 2 columns are added in the conditional
                        // step below.
                        if ("0".equals(converttype)) {
                            sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
                        }else if ("1".equals(converttype)) {
                            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
                            String expression = formula.getExpression();
                            // With an entry name configured, bare identifiers in the expression
                            // are prefixed with it by convertFormula so they resolve against that
                            // entry's fields.
                            if(!yrpg_entryname.isEmpty()){
                                //给expression增加前缀
                                expression = convertFormula(expression,yrpg_entryname);
                            }
                            sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
                        }
                        // destcolList holds names with the _s suffix because modifiedStrings
                        // renames every source column of the join that way; the suffix is stripped
                        // again when values are copied to targets.
                        destcolList.add(fulldestcol + "_s");
                        srcdup.add(fulldestcol);
                        targdup.add(fulldestcol);
                    }
                    // Rebuilt from sourceField, which now holds the group and sum columns followed
                    // by the mapping expressions, and applied as a select over the grouped or raw
                    // rows.
                    srcField = sourceField.substring(0, sourceField.length() - 1);
                    // 分组字段查询
                    srcDataSet = srcDataSet.select(srcField);
                } else { // 单据和公式字段进行转换操作 sourceField 字段  fulldestcol cal2   公式name
                    // Source id is put first here so conditional values can be joined back to
                    // their rows by id.
                    sourceField.insert(0, "id,");
                    for (DynamicObject mapentry : mapentrys) {
                        // 源头  目标字段进行转换
                        String converttype = mapentry.getString("yrpg_converttype");
                        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
                        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
                        String fieldformula = mapentry.getString("yrpg_fieldformula");
                        if ("0".equals(converttype)) {
                            sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
                        }else if ("1".equals(converttype)) {
                            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
                            String expression = formula.getExpression();
                            if(!yrpg_entryname.isEmpty()){
                                //给expression增加前缀
                                expression = convertFormula(expression,yrpg_entryname);
                            }
                            sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
                        }
                        destcolList.add(fulldestcol + "_s");
                        srcdup.add(fulldestcol);
                        targdup.add(fulldestcol);
                    }
                    // 查询源头字段 此处处理公式的转换
                    if (sourceField.length() > 0) {
                        srcField = sourceField.substring(0, sourceField.length() - 1);
                        srcDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, srcField,
                                sourcef.toArray(), null);
                    }
                }
                // 字段别名 as 进行处理
                srcField = aliasConverter(srcField);
                // 按条件取值：符合条件的源头取公式值，不符合的赋值null
                for (DynamicObject mapentry : mapentrys) {
                    String converttype = mapentry.getString("yrpg_converttype");
                    String fulldestcol = mapentry.getString("yrpg_fulldestcol");
                    String fieldformula = mapentry.getString("yrpg_fieldformula");
                    // Conditional values: for each item that has both a formula and a condition,
                    // the source rows that pass the source filter and that condition are queried
                    // with the formula computed under the destination alias, and the per-item
                    // results are unioned.
                    if("2".equals(converttype)){
                        CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);
                        List<CRValByCondition> items = formula.getItems();
                        Iterator<CRValByCondition> item = items.iterator();
                        DataSet splitData = null;
                        ArrayList<Long> splitIdList = new ArrayList<>();
                        while (item.hasNext()){
                            CRValByCondition crvCondition = item.next();
                            String formulaExpression = (crvCondition.getFormula() != null) ? crvCondition.getFormula().getExpression() : null;
                            CRCondition condition = crvCondition.getCondition();
                            // 公式不为空 条件格式不为空
                            if(StringUtils.isNotEmpty(formulaExpression) && condition != null){
                                FilterCondition filterCondition = condition.getFilterCondition();
                                FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);
                                filterBuilder.buildFilter(false);
                                QFilter qFilter = filterBuilder.getQFilter();
                                StringBuilder splitField = new StringBuilder();
                                //源单过滤方案过滤后的数据，在进行下面的筛选，用来进行赋值
                                if(!yrpg_entryname.isEmpty()){
                                    //给formulaExpression增加前缀
                                    formulaExpression = convertFormula(formulaExpression,yrpg_entryname);
                                }
                                // Produces a select such as "(price*qty) as yrpg_amt,id"; id is
                                // kept so the result can be joined back to srcDataSet.
                                splitField.append("(").append(formulaExpression).append(")").append(" as ").append(fulldestcol).append(",id");
                                DataSet splitminData = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, splitField.toString(),
                                        new QFilter[]{sourcef, qFilter}, null);
                                // 合并队列
                                if(splitData == null){
                                    splitData=splitminData;
                                }else {
                                    splitData = splitData.union(splitminData);
                                }
                            }

                        }
                        // 没有可用的条件项：所有行取空值
                        if (splitData == null) {
                            srcDataSet = srcDataSet.select(srcField + ",null as " + fulldestcol);
                            srcField = srcField + "," + fulldestcol;
                            continue;
                        }
                        // srcFields keeps the current columns and fulldestcols the new one, so the
                        // join below outputs the existing row plus the computed value.
                        String[] srcFields = srcField.split(",");
                        String[] fulldestcols = fulldestcol.split(",");
                        // 过滤后的结果集
                        DataSet srcMaxDataSet = srcDataSet.copy();
                        // An inner join on id keeps only source rows matched by at least one
                        // condition item, each carrying the computed value.
                        DataSet srcMinDataSet = srcDataSet.join(splitData).on("id", "id").select(srcFields, fulldestcols).finish();
                        // Unmatched rows get the new column as null; srcField is extended for both
                        // branches.
                        String srcMaxField = srcField + ",null as " + fulldestcol;
                        srcField = srcField + "," + fulldestcol;
                        // 获取id 集合
                        DataSet srcMinDataSetCp = srcMinDataSet.copy();
                        while (srcMinDataSetCp.hasNext()) {
                            Row row = srcMinDataSetCp.next();
                            Long billId = row.getLong("id");
                            splitIdList.add(billId);
                        }
                        // 除过以前的集合之后 赋值null
                        srcDataSet = srcMaxDataSet.select(srcMaxField);
                        if(splitIdList.size() > 0){
                            String splitIdListStr = splitIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
                            srcDataSet = srcDataSet.filter("id not in (" + splitIdListStr + ")").union(srcMinDataSet);
                        }
                    }
                }
                // Rebuilds the comma-terminated list from srcField, so sourceFieldStr equals
                // srcField, including any columns added by the conditional step.
                sourceField = new StringBuilder(srcField).append(",");
                String sourceFieldStr = sourceField.substring(0, sourceField.length() - 1);
                String targetFieldStr = targetField.substring(0, targetField.length() - 1);
                String[] srcFieldLists = sourceFieldStr.split(",");
                String[] tarFieldLists = targetFieldStr.split(",");
                // Target rows carry id plus every key and comparison field, limited to billIds and
                // the target filter.
                DataSet destDataSet = QueryServiceHelper.queryDataSet(algoKey, targetNumber, targetFieldStr,
                        new QFilter[]{new QFilter("id", "in", billIds), targetf}, null);
                // 按等于关系进行join
                JoinDataSet joinDataSet = srcDataSet.join(destDataSet);
                for (String[] key : KeyList) {
                    joinDataSet.on(key[0], key[1]);
                }
                // Suffixing avoids name clashes between the two sides, e.g. id becomes id_s and
                // id_t, and amount becomes amount_s.
                String[] newsrcFieldLists = modifiedStrings(srcFieldLists, "S");
                String[] newtarFieldLists = modifiedStrings(tarFieldLists, "T");
                joinDataSet = joinDataSet.select(newsrcFieldLists, newtarFieldLists);
                DataSet finalDatas = null;
                // 再次过滤 已经通过分组汇总的方式进行过滤了
                if (StringUtils.isEmpty(filterStr)) {
                    finalDatas = joinDataSet.finish();
                } else {
                    finalDatas = joinDataSet.finish().where(filterStr);
                }
                // id 为目标单id，值为去掉_s后缀的目标字段
                HashMap<Long, HashMap<String , Object>> idvalueMap = new HashMap<>();
                ArrayList<Long> targetIdList = new ArrayList<>();
                // For each joined row, only non-null mapped values are collected, so a null leaves
                // the target's current value unchanged. If one target id appears in several joined
                // rows, the last row's map replaces the earlier ones.
                while (finalDatas.hasNext()){
                    Row row = finalDatas.next();
                    HashMap<String, Object> valueMap = new HashMap<>();
                    for(int i = 0;i < destcolList.size(); i++){
                        if(row.get(destcolList.get(i)) != null){
                            String fullString = destcolList.get(i).replaceFirst("_s$", "");
                            valueMap.put(fullString,row.get(destcolList.get(i)));
                        }
                    }
                    // id_t is the target bill id from the join; targetIdList can hold it more than
                    // once when several source rows matched.
                    Long targetId = row.getLong("id_t");
                    idvalueMap.put(targetId,valueMap);
                    targetIdList.add(targetId);
                }
                finalDatas.close();
                srcDataSet.close();
                getTargetField(mapentrys);
                // Full target bills are loaded for the matched ids only, so the values can be set
                // on them and saved.
                DynamicObject[] targetInfos = BusinessDataServiceHelper.load(targetNumber, CommonUtils.getAllFields4Load(targetNumber),
                        new QFilter[]{ new QFilter("id", "in", targetIdList) });
                // 获取重复数据
                for(DynamicObject targetInfo : targetInfos){
                    // Prefers the instance already changed by an earlier rule, so this rule's
                    // values are added to it.
                    if(tarIdDynMap.containsKey(targetInfo.getLong("id"))){
                        targetInfo = tarIdDynMap.get(targetInfo.getLong("id"));
                    }
                    HashMap<String, Object> valMap = idvalueMap.get(targetInfo.getLong("id"));
                    // Keys are the destination field names with _s removed, and they are set
                    // directly on the bill.
                    for (Map.Entry<String, Object> entry : valMap.entrySet()) {
                        targetInfo.set(entry.getKey(), entry.getValue());
                    }
                    tarIdDynMap.put(targetInfo.getLong("id"),targetInfo);
                }
            }
        }
        // One object per target id, gathered from every rule, goes to the single save call.
        for (Map.Entry<Long, DynamicObject> entry : tarIdDynMap.entrySet()) {
            saveInfos.add(entry.getValue());
        }
        // 保存操作
        SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
    }

    /**
    * @Description: 根据分案编码获取规则id
    * @Param: [schemeNumbers]
    * @return: java.util.List<java.lang.Long>
    */
    private List<Long> loadRuleIds(List<String> schemeNumbers){
        // For each retrieval plan whose number is in schemeNumbers, every rule entry's rule id is
        // appended, so a rule listed in more than one plan appears more than once.
        ArrayList<Long> ruleIds = new ArrayList<>();
        DynamicObject[] retrievalplans = BusinessDataServiceHelper.load("yrpg_rb_retrievalplan",
                "yrpg_ispriority,yrpg_retrievalrules.yrpg_rules",
                new QFilter[] {new QFilter("number", "in", schemeNumbers)});
        for(DynamicObject retrievalplan : retrievalplans){
            DynamicObjectCollection retrievalrules = retrievalplan.getDynamicObjectCollection("yrpg_retrievalrules");
            for (DynamicObject retrievalrule : retrievalrules){
                DynamicObject rules = retrievalrule.getDynamicObject("yrpg_rules");
                long ruleId = rules.getLong("id");
                ruleIds.add(ruleId);
            }
        }
        return ruleIds;
    }

    /**
	 * @Description: 解析公式增加前缀yrpg_entryname
	 */
    public static String convertFormula(String formula, String entryname){
        // Matches identifiers that are not preceded by a dot, not followed by "(" (function names)
        // and that lie outside single-quoted text, which the lookahead checks by requiring an even
        // number of quotes up to the end. Example with entry "e": "price*qty+ROUND(tax,2)" gives
        // "e.price*e.qty+ROUND(e.tax,2)", and "name='abc'" gives "e.name='abc'".
        String regex = "(?<!\\.)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\b(?!\\s*\\()(?=(?:[^']*'[^']*')*[^']*$)";
        // $1 reinserts the matched identifier after the prefix.
        return formula.replaceAll(regex, entryname + ".$1");
    }

    /**   
    * @Description: 别名转换处理
    * @Param: [srcField]
    * @return: java.lang.String
    */ 
    private String aliasConverter(String srcField){
        // Items are split on commas with any surrounding spaces trimmed, and each output item is
        // followed by ", " until the last one.
        String[] parts = srcField.split("\\s*,\\s*");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // The AS keyword is matched case-insensitively and needs whitespace on both sides; an
            // item without it is kept as it is.
            String[] aliasSplit = part.split("(?i)\\s+AS\\s+");
            if (aliasSplit.length > 1) {
                result.append(aliasSplit[1].trim());
            } else {
                result.append(part.trim());
            }
            result.append(", ");
        }
        if (result.length() > 0) {
            // Removes the trailing ", " left by the last item.
            result.setLength(result.length() - 2);
        }
        return result.toString();
    }

    /**
    * @Description: 获取源头|目标单据过滤方案
    * @Param: [sourceEntityType, retrievalrule, filterscheme]
    * @return: QFilter
    */
    private QFilter getSrcTarFilter(MainEntityType sourceEntityType, DynamicObject retrievalrule, String filterscheme){
        QFilter q = null;
        // An empty scheme means no restriction, expressed as "1 = 1" so callers can always put the
        // result in a filter array.
        if (StringUtils.isEmpty(filterscheme)) {
            q = QFilter.of("1 = 1");
        } else {
            FilterCondition condition = SerializationUtils.fromJsonString(filterscheme, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(sourceEntityType, condition);
            filterBuilder.buildFilter(false);
            q = filterBuilder.getQFilter();
        }
        // The builder can yield no QFilter, in which case the same always-true filter is used.
        if (q == null) {
            q = QFilter.of("1 = 1");
        }
        return q;
    }

    /**   
    * @Description: 源头|目标单据重新构造字段别名
    * @Param: [strings, comparetag]
    * @return: java.lang.String[]
    */ 
    private String[] modifiedStrings(String[] strings, String comparetag) {
        // Each name becomes "name as name_s" for "S" or "name as name_t" for "T", e.g. "amount"
        // becomes "amount as amount_s".
        String[] modifiedStrings = new String[strings.length];
        if(comparetag.equals("S")){
            for (int i = 0; i < strings.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(strings[i]).append(" as ").append(strings[i]).append("_s");
                modifiedStrings[i] = sb.toString();
            }
        }
        if(comparetag.equals("T")){
            for (int i = 0; i < strings.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(strings[i]).append(" as ").append(strings[i]).append("_t");
                modifiedStrings[i] = sb.toString();
            }
        }
        return modifiedStrings;
    }
    /**   
    * @Description: 解析目标字段
    * @Param: [mapentrys]
    * @return: java.lang.String
    */ 
    private String getTargetField(DynamicObjectCollection mapentrys) {
        // Joins every mapping entry's destination column with commas, giving an empty string when
        // there are no entries.
        StringBuilder sb = new StringBuilder();
        for(DynamicObject mapentry : mapentrys){
            sb.append(mapentry.getString("yrpg_fulldestcol")).append(",");
        }
        String targetFieldStr = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        return targetFieldStr;
    }

    /**
    * @Description: 封装SDK
    * @Param: [formulaStr, billObj, entityNumber]
    * @return: java.lang.Object
    */
    public Object runFormula(String formulaStr, DynamicObject billObj, String entityNumber) {
        // The bill object is bound under entityNumber, so the formula refers to it by that name; a
        // RunFormulaException results in null instead of a thrown error.
        Map<String, Object> varValues = new HashMap<>();
        varValues.put(entityNumber, billObj);
        try {
            Object result = FormulaEngine.runFormula(formulaStr, varValues);
            return result;
        } catch (RunFormulaException e) {
            return null;
        }
    }
    /**   
    * @Description: 等于逻辑处理
    * @Param: [sourcetars, sourceField, targetField, srcdup, targdup]
    * @return: java.util.List<java.lang.String[]>
    */ 
    private List<String[]> getEqualsKeyList(DynamicObjectCollection sourcetars, StringBuilder sourceField,
        StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        // Only rows tagged "A" become join keys, each as [source field, target field]. Each field
        // is appended to its select list only the first time its dup set sees it.
        List<String[]> keyList = new ArrayList<>();
        for (DynamicObject sourcetar : sourcetars) {
            if("A".equals(sourcetar.getString("yrpg_comparetag"))){
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String[] tags = new String[2];
                tags[0] = sourcebilltag;
                tags[1] = targetbilltag;
                keyList.add(tags);
                if (srcdup.add(sourcebilltag)) {
                    sourceField.append(sourcebilltag).append(",");
                }
                if (targdup.add(targetbilltag)) {
                    targetField.append(targetbilltag).append(",");
                }
            }
        }
        return keyList;
    }

    /**   
    * @Description: 除过等于的过滤条件
    * @Param: [sourcetars, sourceField, targetField, srcdup, targdup]
    * @return: java.lang.String
    */ 
    private String getnotEqualsFilter(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField,
        Set<String> srcdup, Set<String> targdup) {
        // Every row not tagged "A" adds a clause such as "amt_s>=limit_t" for tag "B", and the
        // clauses are joined by " and ".
        StringBuilder filter = new StringBuilder();
        for (DynamicObject sourcetar : sourcetars) {
            String comparetag = sourcetar.getString("yrpg_comparetag");
            if(!"A".equals(comparetag)){
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String srcaddbilltag = sourcetar.getString("yrpg_sourcebilltag") + "_s";
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String taraddbilltag = sourcetar.getString("yrpg_targetbilltag") + "_t";
                String newcomparetag = getComparetag(comparetag);
                filter = filter.append(srcaddbilltag + newcomparetag + taraddbilltag + " and ");
                if (srcdup.add(sourcebilltag)) {
                    sourceField.append(sourcebilltag).append(",");
                }
                if (targdup.add(targetbilltag)) {
                    targetField.append(targetbilltag).append(",");
                }
            }
        }
        String filterStr = filter.toString();
        // Cuts the final " and "; when no clause was added, the empty string is returned.
        int lastAndIndex = filterStr.lastIndexOf(" and ");
        if (lastAndIndex != -1) {
            filterStr = filterStr.substring(0, lastAndIndex);
        }
        return filterStr;
    }
    /**
     * @Description: 通过B、C格式，返回对应公式
     * @Param: [comparetag]
     * @return: java.lang.String
     */
    private String getComparetag(String comparetag) {
        // B maps to >=, C to >, D to <= and E to <; any other tag gives an empty operator.
        String newcomparetag = "";
        if("B".equals(comparetag)){
            newcomparetag = ">=";
        }else if("C".equals(comparetag)){
            newcomparetag = ">";
        }else if("D".equals(comparetag)){
            newcomparetag = "<=";
        }else if("E".equals(comparetag)){
            newcomparetag = "<";
        }
        return newcomparetag;
    }

    /**   
    * @Description: 字段转换逻辑
    * @Param: [mapentry, targetInfo, srcEntityType]
    * @return: void
    */
    private void getMapentry(DynamicObject mapentry, DynamicObject targetInfo, MainEntityType srcEntityType) {
        // Used only when source and target are the same bill type, so source fields are read from
        // the target bill object itself.
        String converttype = mapentry.getString("yrpg_converttype");
        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
        String fieldformula = mapentry.getString("yrpg_fieldformula");
        // Type 0 copies one field of the bill to another; type 3 copies the source value into the
        // destination field's _id property.
        if("0".equals(converttype)){
            targetInfo.set(fulldestcol, targetInfo.get(fullsrccol));
        }else if ("1".equals(converttype)){
            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
            String expression = formula.getExpression();
            // Type 1 evaluates the expression with the bill as row context, resolving names
            // through the source entity metadata.
            RowDataModel rowDataModel = new RowDataModel(srcEntityType.getName(), srcEntityType);
            rowDataModel.setRowContext(targetInfo);
            BOSExpressionContext bosExpressionContext = new BOSExpressionContext(rowDataModel);
            Object expressionValue = CalcExprParser.getExpressionValue(expression, bosExpressionContext, FunctionManage.get());
            targetInfo.set(fulldestcol, expressionValue);
        }else if("2".equals(converttype)){
            CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula,
                    CRValByConditions.class);
            List<CRValByCondition> items = formula.getItems();
            Iterator<CRValByCondition> item = items.iterator();
            while (item.hasNext()) {
                CRValByCondition crvCondition = item.next();
                String formulaExpression = (crvCondition.getFormula() != null) ? crvCondition.getFormula().getExpression() : null;
                CRCondition condition = crvCondition.getCondition();
                // An item without a formula or without a condition is skipped.
                if (!StringUtils.isNotEmpty(formulaExpression) || condition == null) {
                    continue;
                }
                FilterCondition filterCondition = condition.getFilterCondition();
                FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);
                filterBuilder.buildFilter(false);
                QFilter qFilter = filterBuilder.getQFilter();
                // 根据id和过滤条件
                long sourceId = targetInfo.getLong("id");
                QFilter idFilter = new QFilter("id", "=", sourceId);
                DynamicObjectCollection srcInfo = QueryServiceHelper.query(srcEntityType.getName(), "id",
                        new QFilter[]{qFilter,idFilter});
                // Each matching item overwrites the field, so when several items match, the last
                // one in the list decides the value; when none match, the field is left unchanged.
                if(srcInfo.size() > 0){
                    // 取值赋值
                    RowDataModel rowDataModel = new RowDataModel(srcEntityType.getName(), srcEntityType);
                    rowDataModel.setRowContext(targetInfo);
                    BOSExpressionContext bosExpressionContext = new BOSExpressionContext(rowDataModel);
                    Object expressionValue = CalcExprParser.getExpressionValue(formulaExpression, bosExpressionContext, FunctionManage.get());
                    targetInfo.set(fulldestcol, expressionValue);
                }
            }
        }else if ("3".equals(converttype)){
            targetInfo.set(fulldestcol + "_id", targetInfo.get(fullsrccol));
        }
    }

}
