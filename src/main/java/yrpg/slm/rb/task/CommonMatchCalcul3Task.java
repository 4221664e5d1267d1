/*
 * Recomputes mapped fields on a batch of target bill rows by running the retrieval rules of the
 * given schemes, then writes the updated rows back through a dispatched service. For each rule it
 * queries the source bill, optionally groups and sums it, and builds mapped columns as a direct
 * field, a formula or a conditional value. It joins the source rows to the target rows on the
 * rule's equality pairs, filters them by its comparison pairs, keeps one source row per target and
 * swaps the mapped columns into a shared in-memory result DataSet. When source and target are the
 * same bill and the rule has no match pairs, getMapentry evaluates the mappings on the target rows
 * themselves. The result DataSet and its column list carry over from rule to rule, so later rules
 * see earlier results. When a main task number is given, start, error and success are logged, and
 * unlockMain releases the main task once every batch has reported.
 */
package yrpg.slm.rb.task;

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
import kd.bos.exception.KDException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.rb.common.util.CommonUtils;
import yrpg.slm.rb.common.util.LogService;

/**
 * 支持同一个单据匹配
 */

public class CommonMatchCalcul3Task extends AbstractTask implements Plugin {
    /**
     * Passed as the algo key to every QueryServiceHelper.queryDataSet call in this class.
     */
    private final String algoKey = this.getClass().getName();
    public static final Log log = LogFactory.getLog(CommonMatchCalcul3Task.class);
    /**
     * Writes the calculation, error and success records for this run; it is used only when a main
     * task number is supplied.
     */
    private LogService logService = new LogService();

    /**
     * Runs every rule of the requested schemes over one batch of target bills and persists the
     * result. Failures raised as KDException are caught here and not rethrown, so the task ends
     * normally after logging and unlocking.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // billIds are ids of the target entity named by targetNumber, and schemenumbers are
        // numbers of retrieval plans whose rules are applied.
        List<Long> billIds = (List<Long>) map.get("billIds");
        List<String> schemenumbers = (List<String>) map.get("schemenumbers");
        String tarNumber = (String) map.get("targetNumber");
        // A missing main task number becomes an empty string, which turns off all log records and
        // the unlock step below.
        String mainTaskNum = (String) map.get("mainTaskNum")==null?"":(String) map.get("mainTaskNum");
        // Unboxed straight to int, so the map must contain totalBatches or this cast throws before
        // any work starts.
        int totalBatches = (int) map.get("totalBatches");
        // Stays true unless an error record is written; it is later combined with logSaveInfo to
        // decide whether the success record is written.
        Boolean isTrue=true;
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date now = TimeServiceHelper.now();
        // Taken once for the whole run, so every elapsed time reported below is counted from the
        // start of the task, not from the start of a rule.
        long startTime = System.currentTimeMillis();//程序开始时间
        // Subtask id is the fixed prefix plus the current time to the second, for example prefix
        // plus 20240131-093005 style text.
        String subtaskid = "slm_rb_MarchcCalcul_job"+sf.format(now);
        DynamicObject logSaveInfo=null;
        if(!mainTaskNum.isEmpty()){
            logSaveInfo = logService.addCalculLog(mainTaskNum, subtaskid, tarNumber,now,billIds);
        }
        // Rule ids come out in plan order, then in each plan's entry order, and are applied in
        // that order.
        List<Long> ruleIds = loadRuleIds(schemenumbers);
        // resultfield is the comma-separated column list of the target entity and is kept in step
        // with resultDataSet through all rules.
        String resultfield = CommonUtils.getAllFields4DataSet(tarNumber);
        QFilter idf = new QFilter("id", "in", billIds);
        // Holds every target row of the batch, and each rule replaces the rows it changes.
        DataSet resultDataSet = QueryServiceHelper.queryDataSet(algoKey, tarNumber, resultfield, new QFilter[]{idf}, null);
        try {
            for (Long ruleId : ruleIds) {
                // Loads the rule definition: source and target bill, optional filter schemes,
                // match pairs, group/sum settings and field mappings.
                DynamicObject retrievalrule = BusinessDataServiceHelper.loadSingleFromCache("yrpg_rb_retrievalrule",new QFilter[]{new QFilter("id","=",ruleId)});
                // When set, yrpg_entryname is used as a prefix for bare field names in formulas
                // (see convertFormula).
                String yrpg_entryname = retrievalrule.getString("yrpg_entryname");
                DynamicObject sourcebill = retrievalrule.getDynamicObject("yrpg_sourcebill");
                String sourceNumber = sourcebill.getString("number");
                MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
                DynamicObject targetbill = retrievalrule.getDynamicObject("yrpg_targetbill");
                String targetNumber = targetbill.getString("number");
                MainEntityType tarEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);
                String filterscheme = retrievalrule.getString("yrpg_filterscheme");
                String filterschemetar = retrievalrule.getString("yrpg_filterschemetar");
                // getSrcTarFilter never returns null, so toArray and toString on these filters
                // below are always safe to call.
                QFilter sourcef = getSrcTarFilter(srcEntityType, retrievalrule, filterscheme);
                QFilter targetf = getSrcTarFilter(tarEntityType, retrievalrule, filterschemetar);
                DynamicObjectCollection sourcetars = retrievalrule.getDynamicObjectCollection("yrpg_sourcetar");
                DynamicObjectCollection mapentrys = retrievalrule.getDynamicObjectCollection("yrpg_mapentry");
                //如果是源单和目标单是同一个单据且没有匹配项时
                if(sourceNumber.equals(targetNumber)&&sourcetars.isEmpty()){
                    for (DynamicObject mapentry : mapentrys){
                        // getMapentry returns a two-element list: the updated DataSet at index 0
                        // and the new column list at index 1, both fed into the next mapping.
                        List<Object> mapResult = getMapentry(mapentry, resultDataSet, targetf, resultfield,srcEntityType);
                        resultDataSet = (DataSet) mapResult.get(0);
                        resultfield = (String) mapResult.get(1);
                    }
                    continue;
                }
                DynamicObjectCollection groupbys = retrievalrule.getDynamicObjectCollection("yrpg_groupby");
                DynamicObjectCollection groupsums = retrievalrule.getDynamicObjectCollection("yrpg_groupsum");
                // srcdup and targdup stop a field from being selected twice when it appears as id,
                // group key, sum field, match field or mapping target.
                Set<String> srcdup = new HashSet<>();
                Set<String> targdup = new HashSet<>();
                ArrayList<String> grouptags = new ArrayList<>();
                ArrayList<String> srcsumtags = new ArrayList<>();
                StringBuilder sourceField = new StringBuilder();
                StringBuilder targetField = new StringBuilder();
                List<String> destcolList = new ArrayList<>();
                // id is always the first selected column on both sides; the join, the
                // conditional-value merge and the final merge all key on it.
                sourceField.append("id,");
                srcdup.add("id");
                targetField.append("id,");
                targdup.add("id");
                // Sum fields are collected only inside this branch, so grouping and summing happen
                // only when at least one group-by row exists.
                if (groupbys.size() > 0) {
                    for (DynamicObject groupby : groupbys) {
                        String sourcetag = groupby.getString("yrpg_sourcetag");
                        if (srcdup.add(sourcetag)) {
                            sourceField.append(sourcetag).append(",");
                        }
                        grouptags.add(sourcetag);//分组字段
                    }
                    for (DynamicObject groupsum : groupsums) {
                        String srcsumtag = groupsum.getString("yrpg_srcsumtag");
                        if (srcdup.add(srcsumtag)) {
                            sourceField.append(srcsumtag).append(",");
                        }
                        srcsumtags.add(srcsumtag);//求和字段
                    }
                }
                // Both helpers append their match fields to sourceField and targetField as a side
                // effect, so they must run before srcField is cut from sourceField.
                List<String[]> KeyList = getEqualsKeyList(sourcetars, sourceField, targetField, srcdup, targdup);
                String filterStr = getnotEqualsFilter(sourcetars, sourceField, targetField, srcdup, targdup);
                // srcField is sourceField without its trailing comma.
                String srcField = "";
                if(sourceField.length()>0){
                    srcField = sourceField.substring(0, sourceField.length() - 1);
                }
                //判断是否需要分组求和
                DataSet srcDataSet = null;
                // Sum path: query the raw source rows, collapse them per group key, then project
                // the mapping columns from the grouped rows.
                if (srcsumtags.size() > 0) {
                    srcDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, srcField, sourcef.toArray(), null);
                    String[] groupbyStr = grouptags.toArray(new String[0]);
                    if (groupbyStr.length > 0) {
                        GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(groupbyStr);
                        for (int i = 0; i < srcsumtags.size(); i++) {
                            groupbyDataSet.sum(srcsumtags.get(i));
                        }
                        // Each group keeps the largest source id as its id, so later joins and the
                        // one-source-per-target step treat the group as that single source row.
                        srcDataSet = groupbyDataSet.max("id").finish();
                    }
                    for (DynamicObject mapentry : mapentrys) {
                        String converttype = mapentry.getString("yrpg_converttype");
                        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
                        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
                        String fieldformula = mapentry.getString("yrpg_fieldformula");
                        if ("0".equals(converttype)) {
                            String tarjoin=fulldestcol;
                            String[] tarsplit = tarjoin.split(",");
                            String[] sourceFieldsplit = sourceField.toString().split(",");
                            // Drops any earlier column that has the mapping's target name, then
                            // re-adds the trailing comma so the alias below does not produce a
                            // duplicate column.
                            sourceField = new StringBuilder(String.join(",", removeField(sourceFieldsplit, tarsplit))+ ",");
                            // Direct mapping: the source column is renamed to the target column,
                            // for example qty as yrpg_qty.
                            sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
                        } else if ("1".equals(converttype)) {
                            String tarjoin=fulldestcol;
                            String[] tarsplit = tarjoin.split(",");
                            String[] sourceFieldsplit = sourceField.toString().split(",");
                            sourceField = new StringBuilder(String.join(",", removeField(sourceFieldsplit, tarsplit))+ ",");
                            // The formula is stored as serialized CRFormula JSON; only its
                            // expression text is used, wrapped in parentheses and aliased to the
                            // target column.
                            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
                            String expression = formula.getExpression();
                            if (!yrpg_entryname.isEmpty()) {
                                // Prefixes bare field names with the entry name so the expression
                                // refers to the entry's fields.
                                expression = convertFormula(expression,  yrpg_entryname);
                            }
                            sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
                        }
                        // Every mapping target is recorded, including conditional ones (type 2)
                        // that get no column here; modifiedStrings later leaves all of these names
                        // unsuffixed.
                        destcolList.add(fulldestcol);
                        srcdup.add(fulldestcol);
                        targdup.add(fulldestcol);
                    }
                    srcField = sourceField.substring(0, sourceField.length() - 1);
                    srcDataSet = srcDataSet.select(srcField);
                } else {
                    // Plain path: mapping columns are added straight to the source query, so each
                    // source row yields its own mapped values.
                    for (DynamicObject mapentry : mapentrys) {
                        String converttype = mapentry.getString("yrpg_converttype");
                        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
                        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
                        String fieldformula = mapentry.getString("yrpg_fieldformula");
                        if ("0".equals(converttype)) {
                            sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
                        } else if ("1".equals(converttype)) {
                            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
                            String expression = formula.getExpression();
                            if (!yrpg_entryname.isEmpty()) {
                                expression = convertFormula(expression,  yrpg_entryname);
                            }
                            sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
                        }
                        destcolList.add(fulldestcol);
                        srcdup.add(fulldestcol);
                        targdup.add(fulldestcol);
                    }
                    if(sourceField.length() > 0){
                        srcField = sourceField.substring(0, sourceField.length() - 1);
                        try {
                            // A query failure writes an error record when logging is on and is
                            // then rethrown.
                            srcDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, srcField, sourcef.toArray(), null);
                        } catch (Exception e) {
                            if(logSaveInfo!=null){
                                String message = e.getMessage();
                                Date endDate= TimeServiceHelper.now();
                                long endTime = System.currentTimeMillis(); // 获取方法结束时间
                                long elapsedTime = endTime - startTime; // 计算执行时间，单位毫秒
                                logService.addErrorLog(logSaveInfo,endDate,elapsedTime,message);
                                isTrue=false;
                            }
                            throw e;
                        }
                    }
                }
                //将srcField中的别名变为与mapentry中一样。
                srcField=aliasConverter(srcField);
                //对取取数策略进行逻辑处理
                for (DynamicObject mapentry : mapentrys) {
                    String converttype = mapentry.getString("yrpg_converttype");
                    String fulldestcol = mapentry.getString("yrpg_fulldestcol");
                    String fieldformula = mapentry.getString("yrpg_fieldformula");
                    //条件取值处理方法
                    //满足条件1取值1，满足条件2取取值2，以此类推……
                    if ("2".equals(converttype)) {
                        CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);
                        List<CRValByCondition> items = formula.getItems();
                        Iterator<CRValByCondition> item = items.iterator();
                        DataSet splitData = null;
                        ArrayList<Long> splitIdList = new ArrayList<Long>();
                        while (item.hasNext()) {
                            CRValByCondition crvCondition = item.next();
                            String formulaExpression = crvCondition.getFormula() != null ? crvCondition.getFormula().getExpression() : null;
                            CRCondition condition = crvCondition.getCondition();
                            // Items without a formula expression or without a condition are
                            // skipped.
                            if (StringUtils.isNotEmpty(formulaExpression) && condition != null) {
                                FilterCondition filterCondition = condition.getFilterCondition();
                                FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);
                                filterBuilder.buildFilter(false);
                                QFilter qFilter = filterBuilder.getQFilter();
                                StringBuilder splitField = new StringBuilder();
                                if (!yrpg_entryname.isEmpty()) {
                                    formulaExpression = convertFormula(formulaExpression,  yrpg_entryname);
                                }
                                splitField.append("(").append(formulaExpression).append(")").append(" as ").append(fulldestcol).append(",id");
                                // Each item runs its own source query limited by both the rule's
                                // source filter and the item's condition, returning only the
                                // computed value and id.
                                DataSet splitminData = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, splitField.toString(), new QFilter[]{sourcef,qFilter}, null);
                                if (splitData == null) {
                                    splitData = splitminData;
                                } else {
                                    splitData=splitData.union(splitminData);
                                }
                            }
                        }
                        //没有可用的条件项：所有行取空值
                        if (splitData == null) {
                            // With no usable item, the column is still added as null so the column
                            // list stays the same for every row.
                            srcDataSet = srcDataSet.select(srcField + ",null as " + fulldestcol);
                            srcField = srcField + "," + fulldestcol;
                            continue;
                        }
                        //获取每种情况中的最大值
                        List<Long> disIdList = new ArrayList<>();
                        // A row can match several items; grouping by id and taking the max keeps
                        // one value per id. For example, id 7 with values 10 and 25 keeps 25.
                        DataSet disDatas = splitData.copy().select(new String[]{"id",fulldestcol}).groupBy(new String[]{"id"}).max(fulldestcol).finish();
                        while (disDatas.hasNext()) {
                            Row row = disDatas.next();
                            disIdList.add(row.getLong("id"));
                        }
                        if (disIdList.size() > 0) {
                            // Only runs when there is at least one id, so an empty splitData is
                            // joined as it stands.
                            splitData = splitData.select(new String[]{"id",fulldestcol}).groupBy(new String[]{"id"}).max(fulldestcol).finish();
                        }
                        String[] srcFields=srcField.split(",");
                        String[] fulldestcols=fulldestcol.split(",");
                        // The copy is taken first because the join below consumes srcDataSet.
                        DataSet srcMaxDataSet = srcDataSet.copy();
                        // Inner join: only source rows that got a conditional value, with all
                        // current columns plus the new one.
                        DataSet srcMinDataSet = srcDataSet.join(splitData).on("id","id").select(srcFields,fulldestcols).finish();
                        // Rows without a conditional value get the same column under a null value,
                        // so both parts line up for the union.
                        String srcMaxField = srcField + ",null as " + fulldestcol;
                        srcField=srcField+","+fulldestcol;
                        DataSet srcMinDataSetCp=srcMinDataSet.copy();
                        while (srcMinDataSetCp.hasNext()) {
                            Row row = srcMinDataSetCp.next();
                            Long billId = row.getLong("id");
                            splitIdList.add(billId);
                        }
                        srcDataSet = srcMaxDataSet.select(srcMaxField);
                        if (splitIdList.size() > 0) {
                            String splitIdListStr = splitIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
                            // Source rows that got a conditional value are dropped from the
                            // null-filled set and replaced by their joined version.
                            srcDataSet = srcDataSet.filter("id not in (" + splitIdListStr + ")").union(srcMinDataSet);
                            srcMinDataSetCp.close();
                            splitData.close();
                        }
                    }
                }
                // Rebuilds sourceField from the converted names, so it now holds bare column names
                // that match the DataSet, including any conditional columns added above.
                sourceField = new StringBuilder(srcField+",");
                String sourceFieldStr=sourceField.substring(0, sourceField.length() - 1);
                String targetFieldStr=targetField.substring(0, targetField.length() - 1);
                String[] srcFieldLists= sourceFieldStr.split(",");
                String[] tarFieldLists= targetFieldStr.split(",");
                //将目标单数据直接取出来
                DataSet destDataSet = resultDataSet.copy().filter(replaceField(targetf.toString()));
                //关联两个DataSet生成joinDataSet
                JoinDataSet joinDataSet = srcDataSet.join(destDataSet);
                //遍历匹配元素并给joinDataSet赋值
                for (String[] key : KeyList) {
                    // Each equality pair adds one join key (source field, target field), and all
                    // keys must match.
                    joinDataSet.on(key[0], key[1]);
                }
                //源字段（赋值字段除外）加上_s后缀，目标字段加上_t后缀，举例：yrpg_secrate as yrpg_secrate_t
                String[] newsrcFieldLists = modifiedStrings(srcFieldLists, destcolList, "S");
                String[] newtarFieldLists = modifiedStrings(tarFieldLists, destcolList, "T");
                //给连接出来的新表赋字段
                joinDataSet = joinDataSet.select(newsrcFieldLists, newtarFieldLists);
                DataSet finalDatas = null;
                //按非相等的比较条件过滤关联结果
                if (StringUtils.isEmpty(filterStr)) {
                    finalDatas = joinDataSet.finish();
                } else {
                    // filterStr uses the _s and _t names, for example amount_s>=limit_t, so it can
                    // only be applied after the select above.
                    finalDatas = joinDataSet.finish().where(filterStr);
                }
                //每个目标单只保留ID最大的源单
                List<String> disIdList = new ArrayList<>();
                // When several source rows match one target, only the largest source id is kept.
                // For example, target 100 matched by sources 5 and 9 keeps the pair (100, 9).
                DataSet disDatas = finalDatas.copy().select(new String[]{"id_s","id_t"}).groupBy(new String[]{"id_t"}).max("id_s").finish();
                while (disDatas.hasNext()) {
                    Row row = disDatas.next();
                    disIdList.add("id_t = " + row.getLong("id_t") + " and id_s = " + row.getLong("id_s"));
                }
                if (disIdList.size() > 0) {
                    // Builds one filter of the form (id_t = 100 and id_s = 9) or (...) and applies
                    // it to the joined rows.
                    finalDatas = finalDatas.filter("(" + String.join(") or (", disIdList) + ")");
                }
                DataSet finalcopy=finalDatas.copy();
                String tarjoin = String.join(",", destcolList);
                String[] tarsplit = tarjoin.split(",");
                String[] resultsplit = resultfield.split(",");
                //将赋值字段剔除resultfield，为下面的Concat做准备
                resultsplit = removeField(resultsplit, tarsplit);
                Set<Long> splitIdSet = new HashSet<>();
                // When nothing matched, resultDataSet and resultfield stay as they were for this
                // rule.
                if(!finalcopy.isEmpty()){
                    // Each matched target row keeps its own non-mapped columns and takes the
                    // mapping columns from its matched source row.
                    DataSet resultmin = resultDataSet.copy().join(finalDatas).on("id", "id_t").select(resultsplit, tarsplit).finish();
                    DataSet resultmincopy = resultmin.copy();
                    while (resultmincopy.hasNext()) {
                        Row row = resultmincopy.next();
                        splitIdSet.add(row.getLong("id"));
                    }
                    List<Long> splitIdList =splitIdSet.stream().collect(Collectors.toList());
                    // The new column order is the non-mapped fields followed by the mapping
                    // targets; resultmax below is selected in the same order so the union lines
                    // up.
                    resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit))
                            .collect(Collectors.joining(","));
                    if (splitIdList.size() > 0) {
                        QFilter qFilter = new QFilter("id", "not in", splitIdList);
                        // Unmatched target rows keep their existing values and are reordered to
                        // the new column list.
                        DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);
                        resultDataSet = resultmin.union(resultmax);
                    }
                }
                // Releases the two DataSets consumed for this rule; resultDataSet stays open for
                // the next rule.
                finalDatas.close();
                srcDataSet.close();
                long endTime = System.currentTimeMillis(); // 获取方法结束时间
                long elapsedTime = endTime - startTime; // 计算执行时间，单位毫秒
                log.info("=================结束处理规则："+retrievalrule.getString("name")+"=================");
                log.info("取数规则程序执行时间: " + elapsedTime + "毫秒");
            }
            //将DataSet存入数据库表
            DispatchServiceHelper.invokeService("yrpg.slm.rb","yrpg_rb","DataSet2SqlService","exeUpdate",new Object[]{tarNumber,resultDataSet,0});
        } catch (KDException e) {
            // Error record and unlock happen only when a main task was given; without one the
            // exception is swallowed here.
            if(logSaveInfo!=null){
                String message = e.getMessage();
                Date endDate= TimeServiceHelper.now();
                long endTime = System.currentTimeMillis(); // 获取方法结束时间
                long elapsedTime = endTime - startTime; // 计算执行时间，单位毫秒
                logService.addErrorLog(logSaveInfo,endDate,elapsedTime,message);
                isTrue=false;
                // Passing the batch count lets unlockMain decide whether this was the last batch
                // to report.
                unlockMain(mainTaskNum,totalBatches);
            }
        }
        // Success is recorded only when no error record was written for this run.
        if(isTrue&&logSaveInfo!=null){
            String message = "匹配反写计算成功！";
            Date endDate= TimeServiceHelper.now();
            long endTime = System.currentTimeMillis(); // 获取方法结束时间
            long elapsedTime = endTime - startTime; // 计算执行时间，单位毫秒
            logService.addTrueLog(logSaveInfo,endDate,elapsedTime,message);
            unlockMain(mainTaskNum,totalBatches);
        }
    }

    /**
     * Rewrites the text of a QFilter so it can be used as an in-memory DataSet filter expression:
     * '0' and '1' become false and true, and 'EMPTY' becomes is null. The rewrite applies to every
     * comparison with those literals, whatever the column type.
     */
    private String replaceField(String targetf) {
        targetf=targetf.replace(" = '0'"," = false").replace(" = '1'"," = true").replace("= 'EMPTY'","is null");
        return targetf;
    }

    /**
     * Returns the entries of resultsplit that are not in tarsplit, keeping their order and any
     * duplicates. For example, {id,a,b} minus {b} gives {id,a}.
     */
    private String[] removeField(String[] resultsplit, String[] tarsplit) {
        Set<String> tarSet = new HashSet<>(Arrays.asList(tarsplit));
        // 使用列表存储过滤后的元素
        List<String> filteredList = new ArrayList<>();
        for (String s : resultsplit) {
            if (!tarSet.contains(s)) {
                filteredList.add(s);
            }
        }
        // 将列表转换回字符串数组
        resultsplit = filteredList.toArray(new String[0]);
        return resultsplit;
    }

    /**
     * Counts the subtask records of the main task and unlocks it only when their count equals
     * totalBatches. All of type 1 gives status complete; any other type gives status error. With
     * fewer records, for example 2 of 3, nothing is called, so a later batch does the unlock.
     */
    private void unlockMain(String mainTaskNum,int totalBatches) {
        DataSet subTask = QueryServiceHelper.queryDataSet(algoKey, "yrpg_rb_subtask", "yrpg_type",
                new QFilter[]{new QFilter("yrpg_maintaskid", "=", mainTaskNum)}, null);
        Boolean isTrue=true;
        int qty=0;
        while(subTask.hasNext()){
            Row row = subTask.next();
            if(!row.getString("yrpg_type").equals("1")){
                isTrue=false;
            }
            qty+=1;
        }
        if(isTrue&&qty==totalBatches){
            Map<String, String> params = new HashMap<>();
            params.put("mainTaskNum", mainTaskNum);
            params.put("status","complete");
            DispatchServiceHelper.invokeService("yrpg.slm.rb","yrpg_rb","UnLockByMainTaskService","unLock",new Object[]{params});
        }else if(!isTrue&&qty==totalBatches){
            Map<String, String> params = new HashMap<>();
            params.put("mainTaskNum", mainTaskNum);
            params.put("status","error");
            DispatchServiceHelper.invokeService("yrpg.slm.rb","yrpg_rb","UnLockByMainTaskService","unLock",new Object[]{params});
        }
    }

    /**
     * Flattens the rule references of all matching plans into one list; a rule used by two plans
     * appears twice and runs twice.
     */
    private List<Long> loadRuleIds(List<String> schemeNumbers) {
        ArrayList<Long> ruleIds = new ArrayList<>();
        DynamicObject[] retrievalplans = BusinessDataServiceHelper.load("yrpg_rb_retrievalplan", "yrpg_ispriority,yrpg_retrievalrules.yrpg_rules"
                , new QFilter[]{new QFilter("number", "in", schemeNumbers)});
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
     * Prefixes each bare identifier with the entry name. The regex skips names right after a dot,
     * names followed by an opening parenthesis (function calls), and text inside single quotes.
     * For example, with entryname e, round(qty*price,2) becomes round(e.qty*e.price,2).
     */
    public static String convertFormula(String formula, String entryname) {
        String regex = "(?<!\\.)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\b(?!\\s*\\()(?=(?:[^']*'[^']*')*[^']*$)";
        return formula.replaceAll(regex, entryname + ".$1");
    }

    /**
     * 将srcField中的别名变为与mapentry中一样。
     */
    private String aliasConverter(String srcField) {
        // Splits on commas, so an item whose expression itself contains a comma is split into
        // pieces; the trailing comma is removed at the end.
        String[] parts = srcField.split("\\s*,\\s*");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // AS is matched case-insensitively, and the text after it becomes the column name.
            String[] aliasSplit = part.split("(?i)\\s+AS\\s+");
            if (aliasSplit.length > 1) {
                result.append(aliasSplit[1].trim());
            } else {
                result.append(part.trim());
            }
            result.append(",");
        }
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Returns the rule's stored filter scheme as a QFilter for the given entity, or 1 = 1 when the
     * scheme is empty or builds to nothing, so callers always get a usable filter.
     */
    private QFilter getSrcTarFilter(MainEntityType sourceEntityType, DynamicObject retrievalrule, String filterscheme) {
        QFilter q = null;
        if (StringUtils.isEmpty(filterscheme)) {
            q = QFilter.of("1 = 1");
        } else {
            FilterCondition condition = SerializationUtils.fromJsonString(filterscheme, FilterCondition.class);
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
     * With S, names not in destcolList become name as name_s and mapping targets stay as they are.
     * With T, every name becomes name as name_t. For example, S on {id,qty,yrpg_rate} with target
     * yrpg_rate gives {id as id_s, qty as qty_s, yrpg_rate}.
     */
    private String[] modifiedStrings(String[] strings, List<String> destcolList, String comparetag) {
        String[] modifiedStrings = new String[strings.length];
        if (comparetag.equals("S")) {
            for (int i = 0; i < strings.length; i++) {
                if (!destcolList.contains(strings[i])) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(strings[i]).append(" as ").append(strings[i]).append("_s");
                    modifiedStrings[i] = sb.toString();
                } else {
                    modifiedStrings[i] = strings[i];
                }
            }
        }
        if (comparetag.equals("T")) {
            for (int i = 0; i < strings.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(strings[i]).append(" as ").append(strings[i]).append("_t");
                modifiedStrings[i] = sb.toString();
            }
        }
        return modifiedStrings;
    }

    /**
     * Joins the target columns of all mappings with commas. It assumes at least one mapping, since
     * the trim uses the length minus one.
     */
    private String getTargetField(DynamicObjectCollection mapentrys) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mapentry : mapentrys) {
            sb.append(mapentry.getString("yrpg_fulldestcol")).append(",");
        }
        String targetFieldStr = sb.substring(0, sb.length() - 1);
        return targetFieldStr;
    }

    /**
     * Evaluates a formula with the bill object bound under the entity number; a
     * RunFormulaException yields null instead of propagating.
     */
    public Object runFormula(String formulaStr, DynamicObject billObj, String entityNumber) {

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
     * 将相等的内容组组成数组
     */
    private List<String[]> getEqualsKeyList(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        // Only match rows tagged A (equal) become join keys as [source field, target field]; both
        // fields are also added to the select lists unless already present.
        List<String[]> keyList = new ArrayList<>();
        for (DynamicObject sourcetar : sourcetars) {
            if ("A".equals(sourcetar.getString("yrpg_comparetag"))) {
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String tags[] = new String[2];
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
     * 拼装不等于内容
     */
    private String getnotEqualsFilter(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        // Every match row not tagged A becomes one comparison between the suffixed source and
        // target fields, and the comparisons are joined with and.
        StringBuilder filter = new StringBuilder();
        for (DynamicObject sourcetar : sourcetars) {
            String comparetag = sourcetar.getString("yrpg_comparetag");
            if (!"A".equals(comparetag)) {
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String srcaddbilltag = sourcetar.getString("yrpg_sourcebilltag") + "_s";
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String taraddbilltag = sourcetar.getString("yrpg_targetbilltag") + "_t";
                // The operator is placed with no spaces, giving text such as amount_s>=limit_t.
                String newcomparetag = getComparetag(comparetag);
                filter = filter.append((srcaddbilltag + newcomparetag + taraddbilltag) + " and ");
                if (srcdup.add(sourcebilltag)) {
                    sourceField.append(sourcebilltag).append(",");
                }
                if (targdup.add(targetbilltag)) {
                    targetField.append(targetbilltag).append(",");
                }
            }
        }
        String filterStr = filter.toString();
        // Cuts the trailing and; with no comparison rows the result is an empty string, which
        // execute treats as no filter.
        int lastAndIndex = filterStr.lastIndexOf(" and ");
        if (lastAndIndex != -1) {
            filterStr = filterStr.substring(0, lastAndIndex);
        }
        return filterStr;
    }

    /**
     * 将抽象转变为标记
     */
    private String getComparetag(String comparetag) {
        // Maps B, C, D and E to >=, >, <= and <; any other code yields an empty string.
        String newcomparetag = "";
        if ("B".equals(comparetag)) {
            newcomparetag = ">=";
        } else if ("C".equals(comparetag)) {
            newcomparetag = ">";
        } else if ("D".equals(comparetag)) {
            newcomparetag = "<=";
        } else if ("E".equals(comparetag)) {
            newcomparetag = "<";
        }
        return newcomparetag;
    }

    /**
     * 多字段赋值模块
     */
    private List<Object> getMapentry(DynamicObject mapentry, DataSet resultDataSet, QFilter targetf, String resultfield, MainEntityType srcEntityType) {
        // Only target rows that pass the rule's target filter are recomputed; the rest of
        // resultDataSet is left unchanged.
        DataSet tarDataSet = resultDataSet.copy().filter(replaceField(targetf.toString()));
        String converttype = mapentry.getString("yrpg_converttype");
        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
        String fieldformula = mapentry.getString("yrpg_fieldformula");
        StringBuilder mapstrbuilder = new StringBuilder();
        // Direct mapping within one bill: the target column is recomputed from another column of
        // the same row.
        if ("0".equals(converttype)) {
            mapstrbuilder.append(fullsrccol).append(" as ").append(fulldestcol);
            String tarjoin = String.join(",", fulldestcol);
            String[] tarsplit = tarjoin.split(",");
            String[] splitsplit = mapstrbuilder.toString().split(",");
            String[] resultsplit = resultfield.split(",");
            resultsplit = removeField(resultsplit, tarsplit);
            // The select list is the current columns minus the mapping target, plus the src as
            // dest expression. For example, id,a,b with b mapped from a gives id,a,a as b.
            resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(splitsplit))
                    .collect(Collectors.joining(","));
            tarDataSet = tarDataSet.select(resultfield);
            // After the select, the column list goes back to plain names in the same order, so the
            // unchanged rows can be projected to match for the union.
            resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit))
                    .collect(Collectors.joining(","));
            DataSet resultmin = tarDataSet.copy();
                DataSet resultmincopy = resultmin.copy();
                Set<Long> splitIdSet = new HashSet<>();
                while (resultmincopy.hasNext()) {
                    Row row = resultmincopy.next();
                    splitIdSet.add(row.getLong("id"));
                }
                List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());
                // Recomputed rows replace their originals by id; untouched rows are appended after
                // them.
                if (splitIdList.size()>0){
                    QFilter qFilter = new QFilter("id", "not in", splitIdList);
                    DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);
                    resultDataSet = resultmin.union(resultmax).select(resultfield);
                }
        } else if ("1".equals(converttype)) {
            // Same as the direct case but with the formula expression, which here is not prefixed
            // with an entry name.
            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
            String expression = formula.getExpression();
            mapstrbuilder.append("(").append(expression).append(")").append(" as ").append(fulldestcol);
            String tarjoin = String.join(",", fulldestcol);
            String[] tarsplit = tarjoin.split(",");
            String[] splitsplit = mapstrbuilder.toString().split(",");
            String[] resultsplit = resultfield.split(",");
            resultsplit = removeField(resultsplit, tarsplit);
            resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(splitsplit))
                    .collect(Collectors.joining(","));
            tarDataSet = tarDataSet.select(resultfield);
            resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit))
                    .collect(Collectors.joining(","));
            DataSet resultmin = tarDataSet.copy();
                DataSet resultmincopy = resultmin.copy();
                Set<Long> splitIdSet = new HashSet<>();
                while (resultmincopy.hasNext()) {
                    Row row = resultmincopy.next();
                    splitIdSet.add(row.getLong("id"));
                }
                List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());
                if(splitIdList.size()>0){
                    QFilter qFilter = new QFilter("id", "not in", splitIdList);
                    DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);
                    resultDataSet = resultmin.union(resultmax).select(resultfield);
                }
        } else if ("2".equals(converttype)) {
            // Conditional mapping within one bill: each usable item filters the target rows by its
            // condition and computes its formula for them.
            CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);
            List<CRValByCondition> items = formula.getItems();
            Iterator<CRValByCondition> item = items.iterator();
            DataSet splitData = null;
            while (item.hasNext()) {
                CRValByCondition crvCondition = item.next();
                String formulaExpression = crvCondition.getFormula() != null ? crvCondition.getFormula().getExpression() : null;
                CRCondition condition = crvCondition.getCondition();
                // Items missing either a formula expression or a condition are skipped, as in
                // execute.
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
                    resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(splitsplit))
                            .collect(Collectors.joining(","));
                    // The condition is applied to the already filtered target rows, and the
                    // formula column replaces the existing target column.
                    DataSet splitminData = tarDataSet.copy().filter(qFilter.toString()).select(resultfield);
                    resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit))
                            .collect(Collectors.joining(","));
                    if (splitData == null) {
                        splitData = splitminData;
                    } else {
                        splitData = splitData.union(splitminData);
                    }
                }
            }
            // When no item was usable, resultDataSet is returned unchanged, but resultfield is
            // also unchanged, so the pair stays consistent.
            if (splitData != null) {
                DataSet resultmincopy = splitData.copy();
                Set<Long> splitIdSet = new HashSet<>();
                while (resultmincopy.hasNext()) {
                    Row row = resultmincopy.next();
                    splitIdSet.add(row.getLong("id"));
                }
                List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());
                if(splitIdList.size()>0){
                    QFilter qFilter = new QFilter("id", "not in", splitIdList);
                    DataSet resultmax = resultDataSet.copy().filter(qFilter.toString()).select(resultfield);
                    resultDataSet = splitData.union(resultmax);
                }
            }
        }
        // Packs the DataSet and its column list together because both change and the caller needs
        // both for the next mapping.
        List<Object> finalList = new ArrayList<>();
        finalList.add(resultDataSet);
        finalList.add(resultfield);
        return finalList;
    }
}
