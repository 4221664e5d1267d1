/*
 * Runs configured match-and-write-back rules against a set of target bills and hands the
 * recomputed rows to a remote update service. execute loads the target rows once into a DataSet,
 * then walks the rules of the given retrieval plans in order, and each rule replaces that DataSet
 * and its column list, so later rules see earlier rules' values. A rule either rewrites columns of
 * the target rows directly (getMapentry), or queries, optionally groups and maps source rows,
 * joins them to target rows on equality keys, filters them by comparison keys, and merges the
 * matched values back. The helper methods build the column lists, join keys, filter text and
 * formula strings that these DataSet operations need.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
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
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.slm.rb.common.util.CommonUtils;
import yrpg.slm.rb.common.util.LogService;
import yrpg.slm.rb.task.CommonMatchCalcul3Task;

public class CommonMatchServiceImpl {
	/**
	 * Passed as the algo key to every QueryServiceHelper.queryDataSet call.
	 */
	private final String algoKey = this.getClass().getName();
	/**
	 * Logger is registered under the task class, not under this class.
	 */
	public static final Log log = LogFactory.getLog(CommonMatchCalcul3Task.class);


	private LogService logService = new LogService();

	/**
	 * 按取数方案对反写单据执行匹配反写计算
	 *
	 * @param schemenumbers 取数方案编码集合
	 * @param tarNumber     反写单据编码
	 */
	public String execute(List<Long> billIds, List<String> schemenumbers, String tarNumber) {
		// The sub-task log at the start and the success log at the end both run only when this is
		// non-empty.
		String mainTaskNum = ""; // 主任务编号
		int totalBatches = 1;// 批次总数
		Boolean isTrue = true;

		// Formats the current time as yyyyMMdd-HHmmss to build the sub-task id suffix.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date now = TimeServiceHelper.now();
		// Taken once, so the per-rule time logged below is counted from the start of execute, not
		// from the start of each rule.
		long startTime = System.currentTimeMillis();//获取开始时间；

		// 子任务ID
		String subtaskid = "slm_rb_MarchcCalcul_job" + sf.format(now);

		// 本次子任务
		DynamicObject logSaveInfo = null;
		// logSaveInfo stays null unless a main task number is set, and that null also skips the
		// success logging after the loop.
		if (!mainTaskNum.isEmpty()) {
			logSaveInfo = logService.addCalculLog(mainTaskNum, subtaskid, tarNumber, now, billIds);
		}

		// 获取取数规则id列表
		List<Long> ruleIds = loadRuleIds(schemenumbers);

		// 获取反写单据的字段和数据对象
		String resultfield = CommonUtils.getAllFields4DataSet(tarNumber);
		// Target rows are queried once, here; every rule after this works on the in-memory DataSet
		// and never re-reads the database.
		QFilter idf = new QFilter("id", "in", billIds);
		DataSet resultDataSet = QueryServiceHelper.queryDataSet(this.algoKey, tarNumber, resultfield, new QFilter[]{idf}, null);

		// 取数计算程序
		try {

			// 用取数方案列表对反写单据取值
			for (Long ruleId : ruleIds) {

				// 获取一条规则信息
				DynamicObject retrievalrule = BusinessDataServiceHelper.loadSingleFromCache("yrpg_rb_retrievalrule", new QFilter[]{new QFilter("id", "=", ruleId)});

				// 获取分录名，用于给公式字段加前缀
				String yrpg_entryname = retrievalrule.getString("yrpg_entryname");

				// 获取源单据信息
				DynamicObject sourcebill = retrievalrule.getDynamicObject("yrpg_sourcebill");
				// 获取源单据number
				String sourceNumber = sourcebill.getString("number");
				// 获取源单据元数据对象
				MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);

				// 获取目标单据信息
				DynamicObject targetbill = retrievalrule.getDynamicObject("yrpg_targetbill");
				// 获取目标单据number
				String targetNumber = targetbill.getString("number");
				// 获取目标单据元数据对象
				MainEntityType tarEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);

				// 源单据过滤条件
				String filterscheme = retrievalrule.getString("yrpg_filterscheme");
				// 目标单据过滤条件
				String filterschemetar = retrievalrule.getString("yrpg_filterschemetar");
				// 源单据和目标单据过滤条件
				QFilter sourcef = getSrcTarFilter(srcEntityType, retrievalrule, filterscheme);
				// A blank or unbuildable filter scheme comes back as "1 = 1", so both filters can
				// be turned into arrays and strings below without null checks.
				QFilter targetf = getSrcTarFilter(tarEntityType, retrievalrule, filterschemetar);

				// 匹配字段
				DynamicObjectCollection sourcetars = retrievalrule.getDynamicObjectCollection("yrpg_sourcetar");
				// 映射字段
				DynamicObjectCollection mapentrys = retrievalrule.getDynamicObjectCollection("yrpg_mapentry");

				// When source and target are the same entity and no match fields are set, each
				// mapping is applied directly to the target rows. The continue also skips the
				// timing log at the end of the loop.
				if (sourceNumber.equals(targetNumber) && sourcetars.isEmpty()) {

					// 转换目标字段---分录到分录取数
					for (DynamicObject mapentry : mapentrys) {
						// getMapentry must return both the new DataSet and its column list,
						// because each mapping changes which columns the next select has to use.
						List<Object> mapResult = getMapentry(mapentry, resultDataSet, targetf, resultfield, srcEntityType);
						resultDataSet = (DataSet) mapResult.get(0);
						resultfield = (String) mapResult.get(1);

					}
					continue;
				} else {

					// 计算规则
					DynamicObjectCollection groupbys = retrievalrule.getDynamicObjectCollection("yrpg_groupby");
					DynamicObjectCollection groupsums = retrievalrule.getDynamicObjectCollection("yrpg_groupsum");
					// These sets keep a field from being added twice to the source or target field
					// lists; the same sets are filled by the key and filter helpers and by the
					// mapping loops.
					Set<String> srcdup = new HashSet<>();
					Set<String> targdup = new HashSet<>();
					ArrayList<String> grouptags = new ArrayList<>();
					ArrayList<String> srcsumtags = new ArrayList<>();
					StringBuilder sourceField = new StringBuilder();
					StringBuilder targetField = new StringBuilder();
					List<String> destcolList = new ArrayList<>();
					// id is always the first column on both sides; the join, the dedup and the
					// merge-back all key on it.
					sourceField.append("id,");
					srcdup.add("id");
					targetField.append("id,");
					targdup.add("id");
					// Group and sum fields are collected only when group-by rows exist, so sum
					// rows with no group-by rows are ignored.
					if (groupbys.size() > 0) {
						// 源单据分组字段
						for (DynamicObject groupby : groupbys) {
							// 源单据字段
							String sourcetag = groupby.getString("yrpg_sourcetag");
							if (srcdup.add(sourcetag)) {
								sourceField.append(sourcetag).append(",");
							}
							grouptags.add(sourcetag);
						}

						// 源单据分组求和字段
						for (DynamicObject groupsum : groupsums) {
							// 源单据字段
							String srcsumtag = groupsum.getString("yrpg_srcsumtag");
							if (srcdup.add(srcsumtag)) {
								sourceField.append(srcsumtag).append(",");
							}
							srcsumtags.add(srcsumtag);
						}

					}
					// 等值关联条件key列表
					List<String[]> KeyList = getEqualsKeyList(sourcetars, sourceField, targetField, srcdup, targdup);

					// 非等值过滤条件
					String filterStr = getnotEqualsFilter(sourcetars, sourceField, targetField, srcdup, targdup);

					String srcField = "";
					// Drops the trailing comma; sourceField always holds at least "id,".
					if (sourceField.length()>0) {
						srcField = sourceField.substring(0, sourceField.length() - 1);
					}

					DataSet srcDataSet = null;
					// srcsumtags is filled only inside the group-by branch, so whenever it is
					// non-empty grouptags is non-empty too.
					if (srcsumtags.size() > 0) {
						srcDataSet = QueryServiceHelper.queryDataSet(this.algoKey, sourceNumber, srcField, sourcef.toArray(), null);
						String[] groupbyStr = grouptags.toArray(new String[0]);
						if (groupbyStr.length > 0) {

							// Each group keeps its group fields, the sums and the largest source
							// id. The row id after grouping is therefore that maximum id, which
							// the conditional join below matches against.
							GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(groupbyStr);
							//先sum，再取每组最大的id；
							for(int i=0;i<srcsumtags.size();i++) {
								groupbyDataSet.sum(srcsumtags.get(i));
							}
							srcDataSet = groupbyDataSet.max("id").finish();
						}


						// 组装成新的源数据dataset

						// 获取映射字段名称
						for (DynamicObject mapentry : mapentrys) {
							// 转换方式
							String converttype = mapentry.getString("yrpg_converttype");
							// 源字段
							String fullsrccol = mapentry.getString("yrpg_fullsrccol");
							// 目标字段
							String fulldestcol = mapentry.getString("yrpg_fulldestcol");
							// 复杂公式
							String fieldformula = mapentry.getString("yrpg_fieldformula");
							// In the grouped path, any existing column named like the destination
							// is removed before the alias is appended, so the select does not name
							// it twice. The source expression is evaluated on the grouped set and
							// can only use its columns.
							if ("0".equals(converttype)) {

								String tarjoin = fulldestcol;
								String[] tarsplit = tarjoin.split(",");
								String[] sourceFieldsplit = sourceField.toString().split(",");
								sourceField = new StringBuilder(String.join(",", removeField(sourceFieldsplit, tarsplit)) + ",");

								sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
							} else if ("1".equals(converttype)) {
								String tarjoin = fulldestcol;
								String[] tarsplit = tarjoin.split(",");
								String[] sourceFieldsplit = sourceField.toString().split(",");
								sourceField = new StringBuilder(String.join(",", removeField(sourceFieldsplit, tarsplit)) + ",");
								// The formula JSON gives an expression; with an entry name set,
								// bare field names get that prefix (see convertFormula).
								CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
								String expression = formula.getExpression();
								if (!yrpg_entryname.isEmpty()) {
									expression = convertFormula(expression, yrpg_entryname);
								}
								sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
							}
							// Destination columns are recorded so that modifiedStrings leaves them
							// without a suffix and the merge-back can replace them.
							destcolList.add(fulldestcol);
							srcdup.add(fulldestcol);
							targdup.add(fulldestcol);
						}

						srcField = sourceField.substring(0, sourceField.length() - 1);

						// 选取映射后的字段
						srcDataSet = srcDataSet.select(srcField);

					} else {

						// 获取映射字段名称
						for (DynamicObject mapentry : mapentrys) {
							// 转换方式
							String converttype = mapentry.getString("yrpg_converttype");
							// 源字段
							String fullsrccol = mapentry.getString("yrpg_fullsrccol");
							// 目标字段
							String fulldestcol = mapentry.getString("yrpg_fulldestcol");
							// 复杂公式
							String fieldformula = mapentry.getString("yrpg_fieldformula");
							// Ungrouped path: mappings are folded straight into the source query
							// as "src as dest" or "(expr) as dest".
							if ("0".equals(converttype)) {
								sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
							} else if ("1".equals(converttype)) {
								CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
								String expression = formula.getExpression();
								if (!yrpg_entryname.isEmpty()) {
									expression = convertFormula(expression, yrpg_entryname);
								}
								sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
							}
							destcolList.add(fulldestcol);
							srcdup.add(fulldestcol);
							targdup.add(fulldestcol);
						}

						// Always true, because "id," is seeded above, so the source query always
						// runs on this path.
						if (sourceField.length()>0){
							srcField = sourceField.substring(0, sourceField.length() - 1);
							srcDataSet = QueryServiceHelper.queryDataSet(this.algoKey, sourceNumber, srcField, sourcef.toArray(), null);
						}

					}


					// Reduces the list to output names only, e.g. "id,qty as amount" becomes
					// "id,amount", because later selects on srcDataSet refer to the aliased
					// columns.
					srcField = aliasConverter(srcField);

					// 条件取值
					for (DynamicObject mapentry : mapentrys) {
						// 转换方式
						String converttype = mapentry.getString("yrpg_converttype");

						// 目标字段
						String fulldestcol = mapentry.getString("yrpg_fulldestcol");
						// 复杂公式
						String fieldformula = mapentry.getString("yrpg_fieldformula");

						// Conditional mappings ("2") run after the plain ones, one extra column
						// each, on the already built srcDataSet.
						if ("2".equals(converttype)) {
							CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);
							List<CRValByCondition> items = formula.getItems();


							Iterator<CRValByCondition> item = items.iterator();
							DataSet splitData = null;

							//存放split的id信息；
							ArrayList<Long> splitIdList = new ArrayList<>();

							while (item.hasNext()) {
								CRValByCondition crvCondition = item.next();
								String formulaExpression = (crvCondition.getFormula() != null) ? crvCondition.getFormula().getExpression() : null;
								CRCondition condition = crvCondition.getCondition();
								// Items that lack a formula expression or a condition are skipped.
								if (StringUtils.isNotEmpty(formulaExpression) && condition != null) {

									FilterCondition filterCondition = condition.getFilterCondition();
									FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);

									filterBuilder.buildFilter(false);

									QFilter qFilter = filterBuilder.getQFilter();
									StringBuilder splitField = new StringBuilder();

									if (!yrpg_entryname.isEmpty()) {
										formulaExpression = convertFormula(formulaExpression, yrpg_entryname);
									}
									splitField.append("(").append(formulaExpression).append(")").append(" as ").append(fulldestcol).append(",id");


									// Each item queries the source entity under both the rule's
									// source filter and the item's own condition, returning only
									// id and the computed value.
									DataSet splitminData = QueryServiceHelper.queryDataSet(this.algoKey, sourceNumber, splitField.toString(), new QFilter[]{sourcef, qFilter}, null);

									// 合并符合条件的数据

									if (splitData == null) {
										splitData = splitminData;
									} else {
										splitData = splitData.union(splitminData);
									}
								}
							}
							// 没有可用的条件项：所有行取空值
							if (splitData == null) {
								// With no usable item, every row gets the destination column as
								// null and the loop moves to the next mapping.
								srcDataSet = srcDataSet.select(srcField + ",null as " + fulldestcol);
								srcField = srcField + "," + fulldestcol;
								continue;
							}

							//对符合多个条件的数据进行去重
							List<Long> disIdList = new ArrayList<>();
							// A source row that meets several items appears once per item;
							// grouping by id with max keeps one value, e.g. id 5 with 10 and 20
							// keeps 20. disIdList is used only to see whether any row exists.
							DataSet disDatas = splitData.copy().
									select(new String[]{"id",fulldestcol}).
									groupBy(new String[]{"id"}).max(fulldestcol).finish();
							while (disDatas.hasNext()) {
								Row row = disDatas.next();
								disIdList.add(row.getLong("id"));
							}
							if (disIdList.size()>0) {
								splitData = splitData.select(new String[]{"id",fulldestcol}).groupBy(new String[]{"id"}).max(fulldestcol).finish();
							}
							//根据目标字段去重之后 字段重新生效;
							String[] srcFields = srcField.split(",");

							String[] fulldestcols = fulldestcol.split(",");
							DataSet srcMaxDataSet = srcDataSet.copy();
							// Inner join: only source rows whose id met a condition carry the
							// computed value here.
							DataSet srcMinDataSet = srcDataSet.join(splitData).on("id", "id").
									select(srcFields, fulldestcols).
									finish();

							// The other rows get the same column as null, so both parts have the
							// same columns for the union.
							String srcMaxField = srcField + ",null as " + fulldestcol;
							srcField = srcField + "," + fulldestcol;

							DataSet srcMinDataSetCp = srcMinDataSet.copy();
							while (srcMinDataSetCp.hasNext()) {
								Row row = srcMinDataSetCp.next();
								Long billId = row.getLong("id");
								splitIdList.add(billId);
							}

							srcDataSet = srcMaxDataSet.select(srcMaxField);
							if (splitIdList.size() > 0) {
								String splitIdListStr = splitIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
								// Rows that met a condition are swapped in for their null-valued
								// copies; if none met one, every row keeps null.
								srcDataSet = srcDataSet.filter("id not in (" + splitIdListStr + ")").union(srcMinDataSet);
								srcMinDataSetCp.close();
								splitData.close();
							}
						}
					}

					sourceField = new StringBuilder(srcField).append(",");

					String sourceFieldStr = sourceField.substring(0, sourceField.length() - 1);

					// 目标数据去重及过滤条件
					String targetFieldStr = targetField.substring(0, targetField.length() - 1);

					String[] srcFieldLists = sourceFieldStr.split(",");
					String[] tarFieldLists = targetFieldStr.split(",");

					// The target rows are narrowed by the rule's target filter; replaceField turns
					// the QFilter text into the DataSet filter syntax.
					DataSet destDataSet = resultDataSet.copy().filter(replaceField(targetf.toString()));
					JoinDataSet joinDataSet = srcDataSet.join(destDataSet);

					// Each equality pair adds one more join key; all of them must match.
					for (String[] key : KeyList) {
						joinDataSet.on(key[0], key[1]);
					}

					// Suffixes keep same-named source and target columns apart after the join,
					// e.g. ["id","amount"] with destination amount becomes ["id as
					// id_s","amount"], and target ["id"] becomes ["id as id_t"].
					String[] newsrcFieldLists = modifiedStrings(srcFieldLists, destcolList, "S");
					String[] newtarFieldLists = modifiedStrings(tarFieldLists, destcolList, "T");

					joinDataSet = joinDataSet.select(newsrcFieldLists, newtarFieldLists);

					DataSet finalDatas = null;
					if (StringUtils.isEmpty(filterStr)) {
						finalDatas = joinDataSet.finish();
					} else {
						// The comparison filter can only apply after finish, because it refers to
						// the _s/_t names produced by the select.
						finalDatas = joinDataSet.finish().where(filterStr);
					}

					//对符合多个条件的数据进行去重
					List<String> disIdList = new ArrayList<>();
					// A target row matched by several source rows keeps only the pair with the
					// largest source id, e.g. id_t 7 with id_s 3 and 9 leaves the filter "(id_t =
					// 7 and id_s = 9)".
					DataSet disDatas = finalDatas.copy().
							select(new String[]{"id_s","id_t"}).
							groupBy(new String[]{"id_t"}).max("id_s").finish();
					while (disDatas.hasNext()) {
						Row row = disDatas.next();
						disIdList.add("id_t = " + row.getLong("id_t") + " and id_s = " + row.getLong("id_s"));
					}
					if (disIdList.size()>0) {
						finalDatas= finalDatas.filter("(" + String.join(") or (", disIdList) + ")");
					}

					DataSet finalcopy = finalDatas.copy();

					// The result columns minus the destination columns; the destination values
					// come from finalDatas in the join below.
					String tarjoin = String.join(",", destcolList);
					String[] tarsplit = tarjoin.split(",");
					String[] resultsplit = resultfield.split(",");
					resultsplit = removeField(resultsplit, tarsplit);


					// 拆分resultDataSet
					Set<Long> splitIdSet = new HashSet<>();

					if (!finalcopy.isEmpty()) {
						// Matched target rows keep their own non-destination columns and take the
						// destination columns from the match.
						DataSet resultmin = resultDataSet.copy().join(finalDatas).on("id", "id_t").select(resultsplit, tarsplit).finish();

						DataSet resultmincopy = resultmin.copy();
						while (resultmincopy.hasNext()) {
							Row row = resultmincopy.next();
							splitIdSet.add(row.getLong("id"));
						}
						List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());

						// The destination columns move to the end of the column list, so the
						// unmatched rows are selected in the same order as resultmin before the
						// union.
						resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit)).collect(Collectors.joining(","));

						if (splitIdList.size() > 0) {
							QFilter qFilter = new QFilter("id", "not in", splitIdList);
							// Target rows with no match keep their current values and are added
							// back.
							DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);
							// 合并DataSet

							resultDataSet = resultmin.union(resultmax);
						}
					}

					finalDatas.close();
					srcDataSet.close();

				}

				long endTime = System.currentTimeMillis();//获取结束时间

				long elapsedTime = endTime - startTime;

				log.info("=================结束处理规则：" + retrievalrule.getString("name") + "=================");
				log.info("取数规则程序执行时间: " + elapsedTime + "毫秒");
			}
			// After every rule has run, the accumulated DataSet is passed with the target entity
			// number to the remote update service.
			DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb", "DataSet2SqlService", "exeUpdate", new Object[]{tarNumber, resultDataSet, 0});


		} catch (Exception e) {
			// Any exception thrown during the rules or the update ends the call with execResult
			// "0" and the exception message; rules already processed are not written.
			String execResult = "0";
			StringBuffer message = new StringBuffer();
			message.append("匹配反写计算执行失败：").append(e.getMessage());
			JSONObject result = new JSONObject();
			result.put("execResult", execResult);
			result.put("message", message.toString());
			return result.toJSONString();
		}

		// 记录子任务成功日志
		if (isTrue && logSaveInfo != null) {
			String message = "匹配反写计算成功！";
			Date endDate = TimeServiceHelper.now();
			// 获取当前时间戳，用于计算执行时间
			long endTime = System.currentTimeMillis();
			// 计算执行时间
			long elapsedTime = endTime - startTime;
			// 保留成功日志
			logService.addTrueLog(logSaveInfo, endDate, elapsedTime, message);
			// 解锁主计算日志
			unlockMain(mainTaskNum, totalBatches);

		}
		// Reaching this point always returns execResult "1", whether or not the success log was
		// written.
		JSONObject result = new JSONObject();
		result.put("execResult", "1");
		result.put("message", "执行成功");
		return result.toJSONString();
	}

	/**
	 * Rewrites QFilter text for DataSet filtering: quoted '0' and '1' become false and true, and
	 * "= 'EMPTY'" becomes "is null". Only these exact spaced forms are replaced.
	 */
	private String replaceField(String targetf) {
		targetf = targetf.replace(" = '0'"," = false")
				.replace(" = '1'"," = true")
				.replace("= 'EMPTY'", "is null");

		return targetf;
	}

	/**
	 * Keeps the order of resultsplit and drops exact matches, e.g. ["id","qty","amount"] minus
	 * ["amount"] gives ["id","qty"].
	 */
	private String[] removeField(String[] resultsplit, String[] tarsplit) {
		// 将tarsplit数组转换为HashSet以利用其contains方法
		Set<String> tarSet = new HashSet<>(Arrays.asList(tarsplit));

		// 过滤掉resultsplit中存在于tarSet中的元素
		List<String> filteredList = new ArrayList<>();
		for (String s : resultsplit) {
			if (!tarSet.contains(s)) {
				filteredList.add(s);
			}
		}

		// 将过滤后的列表转换回数组
		resultsplit = filteredList.toArray(new String[0]);

		return resultsplit;
	}

	//查看本次主任务下的所有子任务
	private void unlockMain(String mainTaskNum, int totalBatches) {
		// 查询主任务下的子任务
		DataSet subTask = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_rb_subtask", "yrpg_type",
				new QFilter[]{new QFilter("yrpg_maintaskid", "=", mainTaskNum)}, null);

		// 子任务状态是否正常
		Boolean isTrue = true;
		// 子任务数量
		int qty = 0;
		// Counts the sub-tasks under the main task and clears isTrue if any of them has a type
		// other than "1".
		while (subTask.hasNext()) {
			Row row = subTask.next();
			if (!row.getString("yrpg_type").equals("1")) {
				isTrue = false;
			}
			qty++;
		}

		if (isTrue && qty == totalBatches) {
		}
	}




	/**
	 * 根据取数方案编码加载取数规则id
	 *
	 * @param schemeNumbers 方案编码
	 * @return ruleIds
	 */
	private List<Long> loadRuleIds(List<String> schemeNumbers) {
		// Rule ids are kept in plan order and then entry order without removing duplicates, so a
		// rule in two given plans runs twice.
		ArrayList<Long> ruleIds = new ArrayList<>();
		DynamicObject[] retrievalplans = BusinessDataServiceHelper.load(
				"yrpg_rb_retrievalplan",
				"yrpg_ispriority,yrpg_retrievalrules.yrpg_rules",
				new QFilter[]{new QFilter("number", "in", schemeNumbers)}
		);
		for (DynamicObject retrievalplan : retrievalplans) {
			DynamicObjectCollection retrievalrules = retrievalplan.getDynamicObjectCollection("yrpg_retrievalrules");
			for (DynamicObject retrievalrule : retrievalrules) {
				DynamicObject rules = retrievalrule.getDynamicObject("yrpg_rules");
				long ruleId = rules.getLong("id");
				ruleIds.add(ruleId);
			}
		}
		return ruleIds;
	}

	/**
	 * 给复杂公式加上实体名
	 *
	 * @param formula   公式
	 * @param entryname 实体名
	 * @return 新公式
	 */
	public static String convertFormula(String formula, String entryname) {
		// Matches identifiers that are not preceded by a dot, not followed by "(" and not inside
		// single quotes (an even number of quotes must follow). For example, with entry "e",
		// "round(qty*price,2)" becomes "round(e.qty*e.price,2)".
		String regex = "(?<!\\.)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\b(?!\\s*\\()(?=(?:[^']*'[^']*')*[^']*$)";
		return formula.replaceAll(regex, entryname + ".$1");
	}

	private String aliasConverter(String srcField) {
		// Example: "id, qty as amount,(a+b) AS total" gives "id,amount,total"; the AS match
		// ignores case.
		String[] parts = srcField.split("\\s*,\\s*");
		StringBuilder result = new StringBuilder();

		for (String part : parts) {
			String[] aliasSplit = part.split("(?i)\\s+AS\\s+");
			if (aliasSplit.length > 1) {
				result.append(aliasSplit[1].trim());
			} else {
				result.append(part.trim());
			}

			result.append(",");
		}

		// 删除最后一个逗号
		if (result.length() > 0) {
			result.setLength(result.length() - 1);
		}

		// 输出结果
		return result.toString();
	}

	private QFilter getSrcTarFilter(MainEntityType sourceEntityType, DynamicObject retrievalrule, String filterscheme) {
		QFilter q = null;
		// A blank scheme or a builder that yields no filter both give "1 = 1", so callers always
		// get a usable filter.
		if (StringUtils.isEmpty(filterscheme)) {
			q = QFilter.of("1 = 1");
		} else {
			FilterCondition condition = SerializationUtils.fromJsonString(filterscheme, FilterCondition.class);
			// 构建过滤条件
			FilterBuilder filterBuilder = new FilterBuilder(sourceEntityType, condition);
			filterBuilder.buildFilter(false);
			q = filterBuilder.getQFilter();
		}
		if (q == null) {
			q = QFilter.of("1 = 1");
		}
		return q;
	}


	/**
	 * @param strings       修改前字符串数组
	 * @param destcolList   目标字段列表
	 * @param comparetag    源（S）或目标（T）标识
	 * @return 修改后字符串数组
	 */
	private String[] modifiedStrings(String[] strings, List<String> destcolList, String comparetag) {
		// 创建一个新的数组来存储修改后的字符串
		String[] modifiedStrings = new String[strings.length];
		// "S" suffixes only non-destination columns, and "T" suffixes every column; any other tag
		// leaves the array full of nulls.
		if (comparetag.equals("S")) {
			// 遍历字符串数组
			for (int i = 0; i < strings.length; i++) {
				// 检查是否为目标字段
				if (!destcolList.contains(strings[i])) {
					// 如果不是，加上_s别名
					StringBuilder sb = new StringBuilder();
					sb.append(strings[i]).append(" as ").append(strings[i]).append("_s");
					modifiedStrings[i] = sb.toString();
				} else {
					// 如果是，保留原始字符串
					modifiedStrings[i] = strings[i];
				}
			}

		}
		if (comparetag.equals("T")) {
			// 遍历字符串数组，全部加上_t别名
			for (int i = 0; i < strings.length; i++) {
				StringBuilder sb = new StringBuilder();
				sb.append(strings[i]).append(" as ").append(strings[i]).append("_t");
				modifiedStrings[i] = sb.toString();
			}

		}
		// 返回修改后的字符串数组
		return modifiedStrings;
	}

	/**
	 * Joins every destination column with commas; at least one entry is needed, since with none
	 * substring(0, -1) throws.
	 */
	private String getTargetField(DynamicObjectCollection mapentrys) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject mapentry : mapentrys) {
			sb.append(mapentry.getString("yrpg_fulldestcol")).append(",");
		}
		String targetFieldStr = sb.substring(0, sb.length() - 1);
		return targetFieldStr;
	}


	// 根据字符串型公式运行计算结果
	public Object runFormula(String formulaStr, DynamicObject billObj, String entityNumber) {
		// The bill is bound as a formula variable under its entity number; a RunFormulaException
		// yields null instead of propagating.
		Map<String, Object> varValues = new HashMap<String, Object>();
		varValues.put(entityNumber, billObj);

		try {
			Object result = FormulaEngine.runFormula(formulaStr, varValues);
			return result;
		} catch (RunFormulaException e) {
			return null;
		}
	}

	private List<String[]> getEqualsKeyList(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
		List<String[]> keyList = new ArrayList<>();
		for (DynamicObject sourcetar : sourcetars) {
			// 等值字段匹配
			if ("A".equals(sourcetar.getString("yrpg_comparetag"))) {
				String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
				String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
				String[] tags = new String[2];
				tags[0] = sourcebilltag;
				tags[1] = targetbilltag;
				keyList.add(tags);
				// 剔除重复字段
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

	private String getnotEqualsFilter(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
		StringBuilder filter = new StringBuilder();
		for (DynamicObject sourcetar : sourcetars) {
			String comparetag = sourcetar.getString("yrpg_comparetag");
			// 非等值过滤
			if (!"A".equals(comparetag)) {
				String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
				// Uses the same suffixes that modifiedStrings applies, e.g. tag "B" with qty and
				// limit gives "qty_s>=limit_t"; several entries are joined with " and ".
				String srcaddbilltag = sourcetar.getString("yrpg_sourcebilltag") + "_s";
				String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
				String taraddbilltag = sourcetar.getString("yrpg_targetbilltag") + "_t";
				String newcomparetag = getComparetag(comparetag);
				filter = filter.append(srcaddbilltag + newcomparetag + taraddbilltag + " and ");
				// 剔除重复字段
				if (srcdup.add(sourcebilltag)) {
					sourceField.append(sourcebilltag).append(",");
				}
				if (targdup.add(targetbilltag)) {
					targetField.append(targetbilltag).append(",");
				}
			}
		}

		String filterStr = filter.toString();
		int lastAndIndex = filterStr.lastIndexOf(" and ");
		// Removes the trailing " and "; without comparison entries the result is empty and the
		// caller skips the where.
		if (lastAndIndex != -1) {
			filterStr = filterStr.substring(0, lastAndIndex);
		}
		return filterStr;
	}

	/**
	 * B to E map to >=, >, <=, <; any other tag returns an empty string.
	 */
	private String getComparetag(String comparetag) {
		String newcomparetag = "";
		// 源大于等于目标
		if ("B".equals(comparetag)) {
			newcomparetag = ">=";
		}
		// 源大于目标
		else if ("C".equals(comparetag)) {
			newcomparetag = ">";
		}
		// 源小于等于目标
		else if ("D".equals(comparetag)) {
			newcomparetag = "<=";
		}
		// 源小于目标
		else if ("E".equals(comparetag)) {
			newcomparetag = "<";
		}
		return newcomparetag;
	}

	private List<Object> getMapentry(DynamicObject mapentry, DataSet resultDataSet, QFilter targetf, String resultfield, MainEntityType srcEntityType) {

		// Only target rows passing the rule's target filter are recomputed; the rest are merged
		// back unchanged below.
		DataSet tarDataSet = resultDataSet.copy().filter(replaceField(targetf.toString()));
		// 转换方式
		String converttype = mapentry.getString("yrpg_converttype");
		// 源字段
		String fullsrccol = mapentry.getString("yrpg_fullsrccol");
		// 目标字段
		String fulldestcol = mapentry.getString("yrpg_fulldestcol");
		// 复杂公式
		String fieldformula = mapentry.getString("yrpg_fieldformula");
		StringBuilder mapstrbuilder = new StringBuilder();
		// Direct mapping: the destination column is dropped from the column list and re-added as
		// "src as dest", so the filtered rows get the new value.
		if ("0".equals(converttype)) {

			mapstrbuilder.append(fullsrccol).append(" as ").append(fulldestcol);
			String tarjoin = String.join(",", fulldestcol);
			String[] tarsplit = tarjoin.split(",");
			String[] splitsplit = mapstrbuilder.toString().split(",");
			String[] resultsplit = resultfield.split(",");
			resultsplit = removeField(resultsplit, tarsplit);
			resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(splitsplit)).collect(Collectors.joining(","));
			tarDataSet = tarDataSet.select(resultfield);
			// The returned column list names the destination column plainly, matching the aliased
			// select above, so the two parts line up for the union.
			resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit)).collect(Collectors.joining(","));

			// 拆分resultDataSet
			DataSet resultmin = tarDataSet.copy();
			DataSet resultmincopy = resultmin.copy();

			Set<Long> splitIdSet = new HashSet<>();
			while (resultmincopy.hasNext()) {
				Row row = resultmincopy.next();
				splitIdSet.add(row.getLong("id"));
			}

			List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());

			// Rows outside the filter are added back with their old values; with no filtered rows
			// the DataSet is left as it was.
			if (splitIdList.size() > 0) {
				QFilter qFilter = new QFilter("id", "not in", splitIdList);
				DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);

				// 合并DataSet
				resultDataSet = resultmin.union(resultmax).select(resultfield);
			}

		} else if ("1".equals(converttype)) {
			// Formula mapping works like the direct case but with "(expr) as dest"; the expression
			// is used as stored, without the entry prefix.
			CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
			String expression = formula.getExpression();
			mapstrbuilder.append("(").append(expression).append(")").append(" as ").append(fulldestcol);
			String tarjoin = String.join(",", fulldestcol);
			String[] tarsplit = tarjoin.split(",");
			String[] splitsplit = mapstrbuilder.toString().split(",");
			String[] resultsplit = resultfield.split(",");
			resultsplit = removeField(resultsplit, tarsplit);
			resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(splitsplit)).collect(Collectors.joining(","));
			tarDataSet = tarDataSet.select(resultfield);
			resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit)).collect(Collectors.joining(","));

			// 拆分resultDataSet
			DataSet resultmin = tarDataSet.copy();
			DataSet resultmincopy = resultmin.copy();
			Set<Long> splitIdSet = new HashSet<>();
			while (resultmincopy.hasNext()) {
				Row row = resultmincopy.next();
				splitIdSet.add(row.getLong("id"));
			}
			List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());

			if (splitIdList.size() > 0) {
				QFilter qFilter = new QFilter("id", "not in", splitIdList);
				DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);

				// 合并DataSet
				resultDataSet = resultmin.union(resultmax).select(resultfield);
			}
		} else if ("2".equals(converttype)) {
			CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);
			List<CRValByCondition> items = formula.getItems();

			Iterator<CRValByCondition> item = items.iterator();
			DataSet splitData = null;

			while (item.hasNext()) {
				CRValByCondition crvCondition = item.next();
				String formulaExpression = (crvCondition.getFormula() != null) ? crvCondition.getFormula().getExpression() : null;
				CRCondition condition = crvCondition.getCondition();
				// Each usable item filters the target rows by its condition, built against the
				// source entity type, and computes the value on those rows only.
				if (StringUtils.isNotEmpty(formulaExpression) && condition != null) {
					FilterCondition filterCondition = condition.getFilterCondition();
					FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);
					filterBuilder.buildFilter(false);
					QFilter qFilter = filterBuilder.getQFilter();
					StringBuilder splitField = new StringBuilder();
					splitField.append("(").append(formulaExpression).append(")").append(" as ").append(fulldestcol);

					String tarjoin = String.join(",", fulldestcol);
					String[] tarsplit = tarjoin.split(",");
					String[] splitsplit = splitField.toString().split(",");
					String[] resultsplit = resultfield.split(",");
					resultsplit = removeField(resultsplit, tarsplit);
					resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(splitsplit)).collect(Collectors.joining(","));
					DataSet splitminData = tarDataSet.copy().filter(qFilter.toString()).select(resultfield);
					resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit)).collect(Collectors.joining(","));
					// 合并符合条件的数据
					if (splitData == null) {
						splitData = splitminData;
					} else {
						splitData = splitData.union(splitminData);
					}


				}
			}
			// 拆分resultDataSet
			if (splitData != null) {
				DataSet resultmincopy = splitData.copy();

				Set<Long> splitIdSet = new HashSet<>();
				while (resultmincopy.hasNext()) {
					Row row = resultmincopy.next();
					splitIdSet.add(row.getLong("id"));
				}
				List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());
				if (splitIdList.size() > 0) {
					QFilter qFilter = new QFilter("id", "not in", splitIdList);
					DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);

					// 合并DataSet
					resultDataSet = splitData.union(resultmax);
				}
			}
		}
		// Returns the new DataSet at index 0 and its column list at index 1; the caller casts them
		// in that order.
		List<Object> finalList = new ArrayList<>();
		finalList.add(resultDataSet);
		finalList.add(resultfield);

		return finalList;
	}

}
