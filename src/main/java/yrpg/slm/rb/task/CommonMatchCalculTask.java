/*
 * Matches target bills to source bills and copies values across. For each rule in the named
 * retrieval schemes, it queries source rows through the rule's filter and can group and sum them.
 * It then joins them to the target bills given in `billIds` on the rule's equality pairs and
 * narrows the result with the rule's inequality pairs. Each matched target then receives values
 * from its source through the rule's map entries. `tarIdDynMap` carries each edited target across
 * rules, so later rules build on earlier changes, and all targets are saved in one call at the
 * end.
 */
package yrpg.slm.rb.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class CommonMatchCalculTask extends AbstractTask implements Plugin {

    /**
     * Passed as the algorithm key to every `queryDataSet` call below.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> para) throws KDException {
        //传入的单据Id
        List<Long> billIds = (List<Long>) para.get("billIds");
        //传入的梳理方案编码
        List<String> schemenumbers = (List<String>) para.get("schemenumbers");

        //获取梳理方案中的梳理规则Id

        ArrayList<Long> ruleIds = new ArrayList<>();
        // Rule ids are collected in plan order into a list, not a set, so a rule listed under two
        // plans is processed twice.
        DynamicObject[] retrievalplans = BusinessDataServiceHelper.load("yrpg_rb_retrievalplan", "yrpg_ispriority,yrpg_retrievalrules.yrpg_rules", new QFilter[]{new QFilter("number","in",schemenumbers)});
        for (DynamicObject retrievalplan : retrievalplans){
            DynamicObjectCollection retrievalrules = retrievalplan.getDynamicObjectCollection("yrpg_retrievalrules");
            for (DynamicObject retrievalrule : retrievalrules) {
                DynamicObject rules = retrievalrule.getDynamicObject("yrpg_rules");
                long ruleId = rules.getLong("id");
                ruleIds.add(ruleId);
            }
        }
        //保存最终梳理的对象
        Set<DynamicObject> saveInfos = new HashSet<>();
        // Holds the in-memory target objects by target id across all rules; this is what gets
        // saved at the end.
        HashMap<Long, DynamicObject> tarIdDynMap =new HashMap<>();
        for (Long ruleId : ruleIds){

            //规则
            DynamicObject retrievalrule = BusinessDataServiceHelper.loadSingleFromCache("yrpg_rb_retrievalrule",
                    new QFilter[]{new QFilter("id", "=", ruleId)});
            DynamicObject sourcebill = retrievalrule.getDynamicObject("yrpg_sourcebill");
            String sourceNumber = sourcebill.getString("number");
            // `srcEntityType` and `sourceEntityType` both describe the source bill; the first
            // feeds the field mapping, the second the filter builder.
            MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
            DynamicObject targetbill = retrievalrule.getDynamicObject("yrpg_targetbill");
            String targetNumber = targetbill.getString("number");
            MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);

            //源单过滤方案
            String filterscheme = retrievalrule.getString("yrpg_filterscheme");

            //源单过滤条件qFilter
            QFilter sourcef = null;
            // With no saved filter scheme, the source query falls back to `1 = 1`, which matches
            // every source row.
            if (StringUtils.isEmpty(filterscheme)){
                sourcef = QFilter.of("1 = 1");
            }else {
                FilterCondition condition = SerializationUtils.fromJsonString(filterscheme, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(sourceEntityType, condition);
                filterBuilder.buildFilter(false);
                sourcef = filterBuilder.getQFilter();
            }

            //无条件时使用 1 = 1
            if (sourcef == null) {
                // `buildFilter` may still produce no QFilter, for example for a scheme with no
                // conditions, so this second fallback is needed.
                sourcef = QFilter.of("1 = 1");
            }

            //获取源单分组字段和分组汇总字段
            DynamicObjectCollection groupbys = retrievalrule.getDynamicObjectCollection("yrpg_groupby");
            DynamicObjectCollection groupsums = retrievalrule.getDynamicObjectCollection("yrpg_groupsum");
            Set<String> srcdup = new HashSet<>();
            Set<String> targdup = new HashSet<>();
            ArrayList<String> grouptags = new ArrayList<>();
            ArrayList<String> srcsumtags = new ArrayList<>();

            // Both field lists start with `id` so the join can report the source and target ids;
            // every name is followed by a comma that is trimmed later.
            StringBuilder sourceField = new StringBuilder("id,");
            StringBuilder targetField = new StringBuilder("id,");
            // Group and sum fields are queried only when there is at least one group-by field.
            // `srcdup` keeps each column from being selected twice.
            if (groupbys.size() > 0){
                for (DynamicObject groupby : groupbys) {
                    String sourcetag = groupby.getString("yrpg_sourcetag");
                    if (srcdup.add(sourcetag))
                        sourceField.append(sourcetag).append(",");
                    grouptags.add(sourcetag);
                }
                for (DynamicObject groupsum : groupsums) {
                    String srcsumtag = groupsum.getString("yrpg_srcsumtag");
                    if (srcdup.add(srcsumtag))
                        sourceField.append(srcsumtag).append(",");
                    srcsumtags.add(srcsumtag);
                }
            }

            //获取源单和目标单条件并填充
            DynamicObjectCollection sourcetars = retrievalrule.getDynamicObjectCollection("yrpg_sourcetar");
            // These two calls append the join and compare columns to the field builders, so they
            // must run before the builders are trimmed and split below.
            List<String[]> KeyList = getEqualsKeyList(sourcetars, sourceField, targetField, srcdup, targdup);
            String filterStr = getnotEqualsFilter(sourcetars, sourceField, targetField, srcdup, targdup);
            //获取源单数据与目标单数据

            String sourceFieldStr = sourceField.substring(0, sourceField.length() - 1);
            String targetFieldStr = targetField.substring(0, targetField.length() - 1);

            String[] srcFieldLists = sourceFieldStr.split(",");
            String[] tarFieldLists = targetFieldStr.split(",");
            DataSet srcDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, sourceFieldStr, sourcef.toArray(), null);
            // The target side is limited to the bill ids passed in, while the source side is
            // limited only by the rule's filter.
            DataSet destDataSet = QueryServiceHelper.queryDataSet(algoKey, targetNumber, targetFieldStr, new QFilter[]{new QFilter("id", "in", billIds)}, null);
            String[] groupbyStr = grouptags.toArray(new String[0]);
            //源单数据根据分组键填充
            srcDataSet = srcDataSet.select(srcFieldLists);
            if (groupbyStr.length > 0) {
                GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(groupbyStr);
                for (int i =0 ;i <srcsumtags.size();i++){
                    groupbyDataSet.sum(srcsumtags.get(i));
                }
                // Each group keeps its key fields and the summed fields, plus the largest source
                // id as its id. That single id is the one later loaded as the group's source bill.
                srcDataSet = groupbyDataSet.max("id").finish();
            }

            //进行join数据集
            JoinDataSet joinDataSet = srcDataSet.join(destDataSet);
            // Each equality pair becomes one join key, source field first and target field second.
            for (String[] key:KeyList) {
                joinDataSet.on(key[0],key[1]);
            }
            // Aliases every column with a side suffix: `qty` becomes `qty as qty_s` and, on the
            // target side, `qty as qty_t`. This gives the `id_s` and `id_t` columns read below and
            // the names used in the compare filter.
            String[] newsrcFieldLists = modifiedStrings(srcFieldLists,"S");
            String[] newtarFieldLists = modifiedStrings(tarFieldLists,"T");
            joinDataSet = joinDataSet.select(newsrcFieldLists, newtarFieldLists);

            DataSet finalDatas = null;
            if (StringUtils.isEmpty(filterStr)){
                finalDatas = joinDataSet.finish();
            }else {
                // The inequality filter runs after the join, on the suffixed column names.
                finalDatas = joinDataSet.finish().where(filterStr);
            }

            //获取每行源单数据Id、目标单数据Id并存入idMap
            HashMap<Long,Long> idMap = new HashMap<>();

            ArrayList<Long> targetIdList = new ArrayList<>();
            while (finalDatas.hasNext()) {
                Row row = finalDatas.next();
                Long sourceId = row.getLong("id_s");
                Long targetId = row.getLong("id_t");
                // Rows with a zero id on either side are skipped. The map is keyed by target id,
                // so if one target matches several sources, the last row read wins.
                if (sourceId != 0 && targetId != 0 ){
                    idMap.put(targetId,sourceId);
                    targetIdList.add(targetId);
                }
            }
            finalDatas.close();
            srcDataSet.close();

            //获取映射表行字段
            DynamicObjectCollection mapentrys = retrievalrule.getDynamicObjectCollection("yrpg_mapentry");
            // Only the mapped destination fields are loaded on the targets, besides the id the
            // loader includes.
            String targetFields = getTargetField(mapentrys);
            DynamicObject[] targetInfos = BusinessDataServiceHelper.load(targetNumber, targetFields, new QFilter[]{new QFilter("id", "in", targetIdList)});

            for (DynamicObject targetInfo : targetInfos){
                // A target already edited by an earlier rule is swapped for that edited instance,
                // so its earlier changes are not lost.
                if (tarIdDynMap.containsKey(targetInfo.getLong("id"))) {
                    targetInfo = tarIdDynMap.get(targetInfo.getLong("id"));
                }
                //加载源单数据
                DynamicObject sourceInfo = BusinessDataServiceHelper.loadSingle(idMap.get(targetInfo.getLong("id")), sourceNumber);
                if (tarIdDynMap.containsKey(idMap.get(targetInfo.getLong("id")))) {
                    sourceInfo = tarIdDynMap.get(idMap.get(targetInfo.getLong("id")));
                }
                // Map entries apply in order, so a later entry that writes the same destination
                // field overwrites an earlier one.
                for (DynamicObject mapentry : mapentrys) {
                    //获取转化类型，源单字段，目标字段，分复制、公式、条件、主键四种
                    getMapentry(mapentry, sourceInfo, targetInfo,srcEntityType);
                }
                // Stores the edited target so later rules and the final save use this same
                // instance.
                tarIdDynMap.put(targetInfo.getLong("id"),targetInfo);
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : tarIdDynMap.entrySet()) {
            saveInfos.add(entry.getValue());
        }
        // Saves every target that matched under any rule in one batch; with no matches an empty
        // array is passed.
        SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
    }

    /**
     * Builds alias expressions for the join select. Only the tags `S` and `T` fill the array; any
     * other tag returns an array of nulls of the same length.
     */
    private String[] modifiedStrings(String[] strings,String comparetag) {
        String[] modifiedStrings = new String[strings.length];
        if (comparetag.equals("S")) {
            for (int i = 0; i < strings.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(strings[i]).append(" as ").append(strings[i]).append("_s");
                modifiedStrings[i] = sb.toString();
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
     * Joins the destination field names with commas, for example `f1,f2`; an empty collection
     * gives an empty string.
     */
    private String getTargetField(DynamicObjectCollection mapentrys) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mapentry : mapentrys) {
            sb.append(mapentry.getString("yrpg_fulldestcol")).append(",");
        }
        String targetFieldStr = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        return targetFieldStr;
    }

    /**
     * Writes one destination field from the source bill according to the convert type: 0 copies, 1
     * evaluates a formula, 2 evaluates conditional formulas, 3 sets a reference by id. Any other
     * type leaves the target unchanged.
     */
    private void getMapentry(DynamicObject mapentry,DynamicObject sourceInfo, DynamicObject targetInfo, MainEntityType srcEntityType){
        String converttype = mapentry.getString("yrpg_converttype");
        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
        String fieldformula = mapentry.getString("yrpg_fieldformula");
        if ("0".equals(converttype)){
            targetInfo.set(fulldestcol, sourceInfo.get(fullsrccol));
        }else if("1".equals(converttype)){
            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);

            String expression = formula.getExpression();
            // The expression is evaluated with the source bill as the row context, so variables in
            // it resolve to source fields.
            RowDataModel rowDataModel = new RowDataModel(srcEntityType.getName(),srcEntityType);
            rowDataModel.setRowContext(sourceInfo);
            BOSExpressionContext bosExpressionContext = new BOSExpressionContext(rowDataModel);
            Object expressionValue = CalcExprParser.getExpressionValue(expression, bosExpressionContext, FunctionManage.get());
            targetInfo.set(fulldestcol, expressionValue);
        }else if("2".equals(converttype)){
            CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);

            List<CRValByCondition> items = formula.getItems();
            Iterator<CRValByCondition> item = items.iterator();
            // Every item whose condition holds writes the field and the loop does not stop, so the
            // last matching item decides the value.
            while (item.hasNext()){
                CRValByCondition crvCondition = item.next();
                String formulaExpression = crvCondition.getFormula()!=null?crvCondition.getFormula().getExpression():null;
                CRCondition condition = crvCondition.getCondition();
                if (StringUtils.isNotEmpty(formulaExpression) && condition != null){
                    FilterCondition filterCondition = condition.getFilterCondition();
                    FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);
                    filterBuilder.buildFilter(false);
                    QFilter qFilter = filterBuilder.getQFilter();
                    long sourceId = sourceInfo.getLong("id");
                    QFilter idFilter = new QFilter("id", "=", sourceId);
                    // The condition is checked by querying the stored source record by its id, not
                    // by testing the in-memory object.
                    DynamicObjectCollection srcInfo = QueryServiceHelper.query(srcEntityType.getName(), "id", new QFilter[]{qFilter, idFilter});
                    if (srcInfo.size() > 0){
                        RowDataModel rowDataModel = new RowDataModel(srcEntityType.getName(), srcEntityType);
                        rowDataModel.setRowContext(sourceInfo);
                        BOSExpressionContext bosExpressionContext = new BOSExpressionContext(rowDataModel);
                        Object expressionValue = CalcExprParser.getExpressionValue(formulaExpression, bosExpressionContext, FunctionManage.get());
                        targetInfo.set(fulldestcol, expressionValue);
                    }
                }
            }
        }else if("3".equals(converttype)){
            // The source value is written to the destination field's `_id` property, for example
            // `yrpg_org` becomes `yrpg_org_id`.
            targetInfo.set(fulldestcol + "_id", sourceInfo.get(fullsrccol));
        }
    }

    /**
     * Binds the bill under its entity number as the formula's only variable. A
     * `RunFormulaException` yields null instead of propagating.
     */
    public Object runFormula(String formulaStr, DynamicObject billObj, String entityNumber) { // 运行公式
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
     * Compare tag `A` marks an equality pair: each one becomes a `{sourceField, targetField}` join
     * key, and both columns are added to the query lists once.
     */
    private List<String[]> getEqualsKeyList(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        List<String[]> keyList = new ArrayList<>();
        for (DynamicObject sourcetar : sourcetars) {
            if ("A".equals(sourcetar.getString("yrpg_comparetag"))){
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String[] tags = new String[2];
                tags[0] = sourcebilltag;
                tags[1] = targetbilltag;
                keyList.add(tags);
                if (srcdup.add(sourcebilltag))
                    sourceField.append(sourcebilltag).append(",");
                if (targdup.add(targetbilltag))
                    targetField.append(targetbilltag).append(",");
            }
        }
        return keyList;
    }

    /**
     * Turns every non-`A` pair into a comparison on the suffixed columns. For example, `B` on
     * `qty`/`amount` followed by `E` on `price`/`cost` gives `qty_s>=amount_t and price_s<cost_t`.
     * When there are no such pairs the result is an empty string, and the join result is then left
     * unfiltered.
     */
    private String getnotEqualsFilter(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        StringBuilder filter = new StringBuilder();
        for (DynamicObject sourcetar : sourcetars) {
            String comparetag = sourcetar.getString("yrpg_comparetag");
            if (!"A".equals(comparetag)) {
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String srcaddbilltag = sourcetar.getString("yrpg_sourcebilltag") + "_s";
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String taraddbilltag = sourcetar.getString("yrpg_targetbilltag") + "_t";
                String newcomparetag = getComparetag(comparetag);
                filter = filter.append(srcaddbilltag + newcomparetag + taraddbilltag + " and ");
                if (srcdup.add(sourcebilltag))
                    sourceField.append(sourcebilltag).append(",");
                if (targdup.add(targetbilltag))
                    targetField.append(targetbilltag).append(",");
            }
        }

        String filterStr = filter.toString();
        // Removes the trailing ` and ` that every appended comparison leaves behind.
        int lastAndIndex = filterStr.lastIndexOf(" and ");
        if (lastAndIndex != -1) {
            filterStr = filterStr.substring(0, lastAndIndex);
        }
        return filterStr;
    }

    /**
     * Maps `B`, `C`, `D` and `E` to `>=`, `>`, `<=` and `<`; any other tag yields an empty string.
     */
    private String getComparetag(String comparetag) {
        String newcomparetag = "";
        if ("B".equals(comparetag)){
            newcomparetag = ">=";
        }else if ("C".equals(comparetag)){
            newcomparetag = ">";
        }else if ("D".equals(comparetag)){
            newcomparetag = "<=";
        }else if ("E".equals(comparetag)){
            newcomparetag = "<";
        }
        return newcomparetag;
    }
}
