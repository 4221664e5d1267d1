/*
 * Computes, for one field-mapping entry of a retrieval rule, a value for a target column from
 * source-bill data and merges it into a running result data set. execute reads the source and
 * target bills and their filter schemes from the rule. It queries the source bill with the mapped
 * value aliased to the destination column, which is a plain field, one formula, or several
 * condition-guarded formulas. It joins source rows to target rows on id, then replaces the
 * matching rows of the incoming resultDataSet with the new value and re-reads the other target
 * rows. The new data set and the updated field list are returned as a two-element list.
 */
package yrpg.slm.rb.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 精确匹配 等式/不等式
 *
 */
public class EqualsMatchCalculPlugin {

    /*
    algoKey:算法标识
    yrpg_entryname：来源单位录时因为是需要查询所有单录，故需要明细名称
    sourcebill：源单编码
    sourceNumber：源单实体编码
    srcEntityType:源单元数据
    targetbill：目标单编码
    targetNumber：目标单实体编码
    tarEntityType:目标单元数据
    filterscheme：源单过滤条件
    filterschemetar：目标单过滤条件
     */
    public static List<Object>  execute(QFilter idf, DynamicObject retrievalrule, DynamicObject mapentry,
                                         DataSet resultDataSet, String resultfield){
        // The class name is passed as the algorithm key to every queryDataSet call in this method.
        String algoKey = EqualsMatchCalculPlugin.class.getName();
        // Must not be null when converttype is 1 or 2, because isEmpty is called on it there; a
        // non-empty value makes formula fields entry-qualified.
        String yrpg_entryname = retrievalrule.getString("yrpg_entryname");
        //来源单明细名称
        DynamicObject sourcebill = retrievalrule.getDynamicObject("yrpg_sourcebill");
        String sourceNumber = sourcebill.getString("number");
        // Entity metadata is needed by FilterBuilder to resolve the fields named in filter schemes
        // and conditions.
        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
        DynamicObject targetbill = retrievalrule.getDynamicObject("yrpg_targetbill");
        String targetNumber = targetbill.getString("number");
        MainEntityType tarEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);
        //源单过滤条件
        String filterscheme = retrievalrule.getString("yrpg_filterscheme");
        String filterschemetar = retrievalrule.getString("yrpg_filterschemetar");
        // An empty or unbuildable scheme yields 1 = 1, so both filters can always go straight into
        // the QFilter arrays below.
        QFilter sourcef = getSrcTarFilter(srcEntityType,retrievalrule,filterscheme);
        QFilter targetf = getSrcTarFilter(tarEntityType,retrievalrule,filterschemetar);
        //一个规则中的一个字段匹配方案
        //转换方式converttype
        String converttype = mapentry.getString("yrpg_converttype");
        //来源 单字段
        String fullsrccol = mapentry.getString("yrpg_fullsrccol");
        //目标 单字段
        String fulldestcol = mapentry.getString("yrpg_fulldestcol");
        //来源公式
        String fieldformula = mapentry.getString("yrpg_fieldformula");
        Set<String> srcdup = new HashSet<>();//源单去重
        Set<String> targdup = new HashSet<>();//目标去重
        List<String[]> keyList = new ArrayList<>();//需要筛选的关键字key,value

        // Holds the destination column; modifiedStrings leaves it unsuffixed and removeField drops
        // it from the incoming result fields so the new value replaces it.
        List<String> destcolList = new ArrayList<>();//存储目标字段，如果源字段在目标中存在，则进行修改字段名称而来区分
        StringBuilder sourceField = new StringBuilder();
        StringBuilder targetField  = new StringBuilder();
        //需要进行判断字段是否在目标字段里出现，如果在目标字段里出现，需要重新取名


        sourceField.append("id,");
        // Both select lists start with id because source and target rows are later joined on it;
        // trailing commas are trimmed afterwards.
        srcdup.add("id");
        targetField.append("id,");
        targdup.add("id");
        // 取值
        //单字段取值
        if ("0".equals(converttype)) {
            // Converttype 0 copies one source field under the destination name, e.g. "id,amount as
            // yrpg_amt,".
            sourceField.append(fullsrccol).append(" as ").append(fulldestcol).append(",");
        } else if ("1".equals(converttype)) {
            // Converttype 1 reads a CRFormula from JSON and selects its parenthesised expression
            // under the destination name.
            CRFormula formula = SerializationUtils.fromJsonString(fieldformula, CRFormula.class);
            String expression = formula.getExpression();
            if(!yrpg_entryname.isEmpty()){
                expression = convertFormula(expression, yrpg_entryname);
            }
            //sourceField 查询sql语句
            sourceField.append("(").append(expression).append(")").append(" as ").append(fulldestcol).append(",");
        }
        destcolList.add(fulldestcol);
        srcdup.add(fulldestcol);
        targdup.add(fulldestcol);
        //如果field不为空，则查询
        String srcField = "";
        DataSet srcDataSet = null;
        if(sourceField.length() > 0){
            // The length check always passes because "id," was appended; the substring drops the
            // trailing comma, e.g. "id,(a+b) as yrpg_x".
            srcField = sourceField.substring(0, sourceField.length() - 1);
            srcDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, srcField, new QFilter[]{idf, sourcef}, null);
        }
        //别名转换
        srcField = aliasConverter(srcField);
        // Converttype 2: each item pairs a condition with a formula; rows passing an item's
        // condition are queried with that formula as the destination column, and the per-item
        // results are unioned into splitData.
        if ("2".equals(converttype)) {
            //条件与公式关联
            CRValByConditions formula = SerializationUtils.fromJsonString(fieldformula, CRValByConditions.class);
            List<CRValByCondition> items = formula.getItems();
            Iterator<CRValByCondition> item = items.iterator();
            DataSet  splitData = null;//存储公式最小值的id
            //取最小值的集合,取最大值的集合
            ArrayList<Long> splitIdList = new ArrayList<>();
            while(item.hasNext()){
                CRValByCondition crvCondition = item.next();
                //拆分表达式与过滤条件
                String formulaExpression = crvCondition.getFormula() != null ? crvCondition.getFormula().getExpression():null;
                //查询条件和取值方式如果没有的话,跳过当前公式
                CRCondition condition = crvCondition.getCondition();
                // An item without a formula expression or without a condition is skipped.
                if(!StringUtils.isNotEmpty(formulaExpression) || condition == null){
                    continue;
                }
                FilterCondition filterCondition = condition.getFilterCondition();
                // 使用 FilterBuilder 构建 QFilter 表达式
                FilterBuilder filterBuilder = new FilterBuilder(srcEntityType, filterCondition);
                // 1) build filter
                //boolean applyUserPermissionFilter 这个为是否按照查询权限进行过滤，设置为false，不进行过滤
                filterBuilder.buildFilter(false);
                // 2) get QFilter
                // 获取 QFilter 对象
                QFilter qFilter = filterBuilder.getQFilter();
                //传递过滤条件,通过表达式筛选符合条件的值
                StringBuilder splitField = new StringBuilder();
                if(!yrpg_entryname.isEmpty()){
                    formulaExpression = convertFormula(formulaExpression, yrpg_entryname);
                }
                // The select is "(expr) as dest,id", so the value comes before id here, unlike the
                // main source select.
                splitField.append("(").append(formulaExpression).append(")").append(" as ").append(fulldestcol).append(",").append("id");
                // idf, the rule's source filter and this item's condition all apply; a row that
                // matches several items appears once per item after the union.
                DataSet splitminData = QueryServiceHelper.queryDataSet(algoKey, sourceNumber, splitField.toString(), new QFilter[]{idf, sourcef, qFilter}, null);
                //取最小值到集合
                if(splitData == null){
                    splitData = splitminData;
                }else {
                    //合并集合
                    splitData = splitData.union(splitminData);
                }
            }

            //没有可用的条件项：所有行取空值
            if (splitData == null) {
                // No usable item: every source row gets a null destination column, and srcField
                // gains the destination name to match.
                srcDataSet = srcDataSet.select(srcField + ",null as " + fulldestcol);
                srcField = srcField + "," + fulldestcol;
            } else {
                String[] srcFields = srcField.split(",");
                String[] fulldestcols = fulldestcol.split(",");
                //取最小值的集合合并数据
                DataSet srcMaxDataSet = srcDataSet.copy();
                // Inner join on id takes id from the source side and the destination value from
                // splitData, so only rows with a conditional value remain.
                DataSet srcMinDataSet = srcDataSet.join(splitData).on("id", "id").select(srcFields, fulldestcols).finish();
                //select 数据方式需要之前无id
                String srcMaxField = srcField + ",null as " + fulldestcol;
                srcField = srcField + "," + fulldestcol;
                //获取只有最大字段的id查询
                DataSet srcMinDataSetCp = srcMinDataSet.copy();
                // Reads a copy so srcMinDataSet is still unread when it is unioned below; the
                // collected ids mark rows that already have a value.
                while (srcMinDataSetCp.hasNext()) {
                    Row row = srcMinDataSetCp.next();
                    Long billId = row.getLong("id");
                    splitIdList.add(billId);
                }
                // Every source row first gets a null destination column.
                srcDataSet = srcMaxDataSet.select(srcMaxField);
                if(splitIdList.size()>0){
                    String splitIdListStr = splitIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
                    // Rows that received a conditional value are removed from the null-valued set
                    // and their valued rows are unioned back; with no such ids, all rows keep
                    // null.
                    srcMaxDataSet = srcDataSet.filter("id not in (" + splitIdListStr + ")");
                    //求集合与srcMinDataSet合并数据
                    srcDataSet = srcMaxDataSet.union(srcMinDataSet);
                    srcMinDataSetCp.close();
                    splitData.close();
                }
            }
        }
        //等号查询，设置对应关系
        //构建查询字段返回sourceDatasets,与当前等号
        sourceField = new StringBuilder(srcField).append(",");

        String sourceFieldStr = sourceField.substring(0, sourceField.length() - 1);
        // The target select holds only "id", so the join below pairs source and target rows that
        // share an id.
        String targetFieldStr = targetField.substring(0, targetField.length() - 1);

        String[] srcFieldLists = sourceFieldStr.split(",");
        String[] tarFieldLists = targetFieldStr.split(",");
        DataSet destDataSet = QueryServiceHelper.queryDataSet(algoKey, targetNumber, targetFieldStr, new QFilter[]{idf,targetf}, null);
        JoinDataSet joinDataSet = srcDataSet.join(destDataSet).on("id","id");

        //将tar全部字段进行展开
        String[] newsrcFieldLists = modifiedStrings(srcFieldLists,destcolList,"S");
        String[] newtarFieldLists = modifiedStrings(tarFieldLists,destcolList,"T");
        joinDataSet = joinDataSet.select(newsrcFieldLists,newtarFieldLists);
        DataSet finalDatas = joinDataSet.finish();
        // The copy is used for the emptiness check and next call so that finalDatas is left unread
        // for the join below.
        DataSet finalcopy = finalDatas.copy();
        Map<String, Long> values = new HashMap<>();

        // The destination list as an array, e.g. ["yrpg_x"], used as the right-hand select of the
        // result join.
        String tarjoin = String.join(",", destcolList);
        String[] tarsplit = tarjoin.split(",");
        String[] resultsplit = resultfield.split(",");
        // Removes the destination column from the incoming result fields, e.g. [id,name,yrpg_x]
        // becomes [id,name], so the joined value is not duplicated.
        resultsplit = removeField(resultsplit,tarsplit);
        Set<Long> splitIdSet = new HashSet<>();
        if(!finalcopy.isEmpty()){
            finalcopy.next();//不为空需要先执行next才可以读取到信息
            //通过第一次查询的id进行区分
            DataSet resultmin = resultDataSet.join(finalDatas).on("id","id_t").select(resultsplit,tarsplit).finish();
            DataSet resultmincopy = resultmin.copy();
            // Ids of result rows that received a new value; the set removes repeats from
            // multi-matched rows.
            while (resultmincopy.hasNext()){
                Row row = resultmincopy.next();
                Long billId = row.getLong("id");
                splitIdSet.add(billId);
            }
            //查询收第二次没有查询的
            List<Long> splitIdList = splitIdSet.stream().collect(Collectors.toList());
            // Becomes the result fields followed by the destination column, e.g. "id,name,yrpg_x",
            // and is returned as the second element.
            resultfield = Stream.concat(Arrays.stream(resultsplit), Arrays.stream(tarsplit))
                    .collect(Collectors.joining(","));
            // Target rows outside the joined set are read straight from the target bill, including
            // its stored destination column, so they keep their current value.
            DataSet resultmax = QueryServiceHelper.queryDataSet(algoKey, targetNumber, resultfield,
                    new QFilter[]{idf,new QFilter("id", "not in", splitIdList)}, null);
            // The union needs both sides in the same column order; both take resultsplit first and
            // the destination column last.
            resultDataSet = resultmin.union(resultmax);
            resultmincopy.close();
        }
        // When finalcopy is empty, resultDataSet and resultfield are returned unchanged.
        finalcopy.close();
        finalDatas.close();
        srcDataSet.close();
        List<Object> finalList = new ArrayList<>();
        // Index 0 is the DataSet and index 1 is the comma-separated field list.
        finalList.add(resultDataSet);
        finalList.add(resultfield);
        return finalList;
    }

    /**
     * 过滤数组与字段
     * @param resultsplit
     * @param tarsplit
     * @return
     */
    private static String[] removeField(String[] resultsplit, String[] tarsplit) {

        // Returns resultsplit in its original order without any entry that also appears in
        // tarsplit.
        Set<String> tarSet = new HashSet<>(Arrays.asList(tarsplit));

        List<String> filteredList = new ArrayList<>();
        for (String s : resultsplit) {
            if (!tarSet.contains(s)) {
                filteredList.add(s);
            }
        }
        resultsplit = filteredList.toArray(new String[0]);
        return resultsplit;
    }

    /**
     * Loads retrieval plans whose number is in schemeNumbers and returns the id of the rule on
     * each of their rule entries, in plan then entry order, with duplicates kept.
     */
    private List<Long> loadRuleIds(List<String> schemeNumbers) {
        ArrayList<Long> ruleIds = new ArrayList<>();
        DynamicObject[] retrievalplans = BusinessDataServiceHelper.load("yrpg_rb_retrievalplan","yrpg_ispriority,yrpg_retrievalrules.yrpg_rules",
                new QFilter[]{new QFilter("number","in",schemeNumbers)});
        for(DynamicObject retrievalplan:retrievalplans){
            DynamicObjectCollection retrievalrules = retrievalplan.getDynamicObjectCollection("yrpg_retrievalrules");
            for(DynamicObject retrievalrule:retrievalrules){
                DynamicObject rules = retrievalrule.getDynamicObject("yrpg_rules");
                long ruleId = rules.getLong("id");
                ruleIds.add(ruleId);
            }
        }
        return ruleIds;
    }

    /**
     *
     * @param formula  公式
     * @param entryname 明细名称
     * @return 返回公式
     */
    public static String convertFormula(String formula, String entryname) {
        // 正则表达式匹配字段名,排除方法调用、运算符、点号后的属性和字符串常量
        String regex = "(?<!\\.)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\b(?!\\s*\\()(?=(?:[^']*'[^']*')*[^']*$)";
        // 替换字段名
        return formula.replaceAll(regex, entryname + ".$1");
    }

    /**
     * For each comma-separated item, keeps the text after a case-insensitive AS, or the item
     * itself; e.g. "id,(a+b) as x" gives "id,x".
     */
    private static String aliasConverter(String srcField){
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
        // Drops the trailing comma; an empty input ends as "".
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * 获取源单或者目标单过滤条件
     *
     * @param sourceEntityType
     * @param retrievalrule
     * @param filterscheme
     * @return
     */
    private static QFilter getSrcTarFilter(MainEntityType sourceEntityType, DynamicObject retrievalrule, String filterscheme) {
        QFilter q = null;
        if (StringUtils.isEmpty(filterscheme)) {
           q = QFilter.of("1 = 1");
        }else{
            FilterCondition condition = SerializationUtils.fromJsonString(filterscheme, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(sourceEntityType, condition);
            filterBuilder.buildFilter(false);
            q = filterBuilder.getQFilter();
        }
        // A null QFilter from the builder is also replaced by 1 = 1, so callers never receive
        // null.
        if(q == null){
            q = QFilter.of("1 = 1");
        }
        return q;
    }

    
    /**
     * Tag S suffixes all but destination columns with _s, tag T suffixes every column with _t; any
     * other tag returns an array of nulls.
     */
    private static String[] modifiedStrings(String[] strings,List<String> destcolList,String comparetag){
        //将数据处理成切片模式
        String[] modifiedStrings = new String[strings.length];
        if(comparetag.equals("S")){
            for(int i=0;i<strings.length;i++){
                if(!destcolList.contains(strings[i])){
                    StringBuilder sb = new StringBuilder();
                    sb.append(strings[i]).append(" as ").append(strings[i]).append("_s");
                    modifiedStrings[i] = sb.toString();
                }else {
                    modifiedStrings[i] = strings[i];
                }
            }
        }
        if(comparetag.equals("T")) {
            for (int i = 0; i < strings.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(strings[i]).append(" as ").append(strings[i]).append("_t");
                modifiedStrings[i]= sb.toString();
            }
        }
        return modifiedStrings;
    }

    /**
     * Joins each entry's yrpg_fulldestcol with commas; at least one entry is required, since with
     * none the substring end is -1 and throws StringIndexOutOfBoundsException.
     */
    private String getTargetField(DynamicObjectCollection mapentrys) {
        StringBuilder sb = new StringBuilder();
        for(DynamicObject mapentry:mapentrys){
            sb.append(mapentry.getString("yrpg_fulldestcol")).append(",");
        }
        String targetFieldStr = sb.substring(0, sb.length() - 1);
        return targetFieldStr;
    }

    /**
     * Evaluates the formula with the bill object bound to the variable named entityNumber; a
     * RunFormulaException yields null instead of propagating.
     */
    public  Object runFormula(String formulaStr,DynamicObject billObj,String entityNumber){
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
     * 获取相同公式，且列出所有公式对应字段，形成判断集合
     * @param sourcetars
     * @param sourceField
     * @param targetField
     * @param srcdup
     * @param targdup
     * @return
     */
    private List<String[]> getEqualsKeyList(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        // Each entry with compare tag A becomes a [source field, target field] pair; a field is
        // appended to its select list only on its first add to the matching dup set.
        List<String[]> keyList = new ArrayList<>();//需要筛选的关键字key,value
        for(DynamicObject sourcetar:sourcetars){
            if("A".equals(sourcetar.getString("yrpg_comparetag"))){
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String[] tags = new String[2];
                tags[0] = sourcebilltag;
                tags[1] = targetbilltag;
                keyList.add(tags);
                //源去重
                if(srcdup.add(sourcebilltag)){
                    sourceField.append(sourcebilltag).append(",");
                }
                //目标去重
                if(targdup.add(targetbilltag)){
                    targetField.append(targetbilltag).append(",");
                }
            }
        }
        return keyList;
    }

    /**
     * 将不等号拼接成过滤对象
     * @param sourcetars
     * @param sourceField
     * @param targetField
     * @param srcdup
     * @param targdup
     * @return
     */
    private String getnotEqualsFilter(DynamicObjectCollection sourcetars, StringBuilder sourceField, StringBuilder targetField, Set<String> srcdup, Set<String> targdup) {
        // Each entry not tagged A adds "source_s op target_t and ", e.g. tag B on amount and qty
        // gives "amount_s>=qty_t"; the suffixes match the names modifiedStrings produces.
        StringBuilder filter = new StringBuilder();//用于过滤的备用
        for(DynamicObject sourcetar:sourcetars){
            String comparetag = sourcetar.getString("yrpg_comparetag");
            if (!"A".equals(comparetag)) {
                String sourcebilltag = sourcetar.getString("yrpg_sourcebilltag");
                String srcaddbilltag = sourcetar.getString("yrpg_sourcebilltag")+"_s";
                String targetbilltag = sourcetar.getString("yrpg_targetbilltag");
                String taraddbilltag = sourcetar.getString("yrpg_targetbilltag")+"_t";
                String newcomparetag = getComparetag(comparetag);
                filter = filter.append(srcaddbilltag+newcomparetag+taraddbilltag+" and ");
                //源去重
                if(srcdup.add(sourcebilltag)){
                    sourceField.append(sourcebilltag).append(",");
                }
                //目标去重
                if(targdup.add(targetbilltag)){
                    targetField.append(targetbilltag).append(",");
                }
            }
        }
        String filterStr = filter.toString();
        // Only the final " and " is cut; with no such entries the result is the empty string.
        int lastAndIndex = filterStr.lastIndexOf(" and ");
        if(lastAndIndex != -1) {
            filterStr = filterStr.substring(0, lastAndIndex);
        }
        return filterStr;
    }

    /**
     * Maps B, C, D and E to >=, >, <= and <; any other tag yields an empty operator.
     */
    private String getComparetag(String comparetag) {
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
}
