/*
 * Writes the rows of a DataSet straight into the table behind a form entity, as inserts or as
 * updates, through parameterized batch SQL. Both public methods read the entity metadata for
 * table, database route and primary key. They keep only DataSet columns whose names are entity
 * fields not marked dbIgnore, mapped to each field's column alias. Rows go out through
 * DB.executeBatch in groups of batchSize, where 0 means 2000. Updates also match on shard fields
 * found by getShardField, and both methods report the outcome as a JSON string with execResult "1"
 * or "0" and message.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @Description: DataSet转sql
 */

public class DataSet2SqlServiceImpl {

    private static Log log = LogFactory.getLog(DataSet2SqlServiceImpl.class);

    /**
     * Dataset 转插入sql功能，字段别名支持
     * @param entityFlag
     * @param dataSet
     * @param batchSize
     * @return
     */
    public String exeInsert(String entityFlag, DataSet dataSet,int batchSize) {
        // Returns execResult "1" with an empty message on success; any exception is caught, so the
        // caller sees execResult "0" and 执行失败： plus the exception text. No step here undoes
        // batches already sent before a failure.
        String execResult = "0";
        StringBuffer message = new StringBuffer();
        // Only 0 is replaced; a negative size never equals the running count, so every row then
        // goes out in the final flush.
        batchSize = batchSize == 0 ? 2000 : batchSize;
        try {
            // 1.从实体缓存中取数
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityFlag);
            String tableName = mainEntityType.getAlias();
            // The route key selects the database that DB.executeBatch writes to.
            String dbRouteKey = mainEntityType.getDBRouteKey();
            String pkAlias = mainEntityType.getPrimaryKey().getAlias();
            // 2. 获取实体字段信息
            Map<String, IDataEntityProperty> EntityFields =  mainEntityType.getFields();

            // 3.获取DataSet 字段信息
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] fields= rowMeta.getFields();
            int countDsField = fields.length;

            // 4.拼接SQL语句
            // a.插入语句
            // 先拼前部分，再拼?
            StringBuilder insertSql = new StringBuilder("insert into ");
            insertSql.append(tableName).append(" ");

            insertSql.append("(");
            // Starts at 1 because the last placeholder is kept for the generated key: two matching
            // fields give sqlParamCount 3 and "(a , b,pk) values(?,?,?)".
            int sqlParamCount = 1;
            String separator = "";
            // 拼接字段，末尾添加insert主键id
            for (int i = 0; i < countDsField; i++) {
                Field field = fields[i];
                String rowFieldName = field.getName();
                // A column is written only when its name is an entity field key and that field is
                // not dbIgnore; other columns are skipped. The same test is repeated per row below
                // so values line up with the column list.
                if( (EntityFields.get(field.getName()) != null) &&
                        (!EntityFields.get(rowFieldName).isDbIgnore())) {
                    String fieldName = EntityFields.get(rowFieldName).getAlias();
                    insertSql.append(separator).append(fieldName);
                    separator = " , ";
                    sqlParamCount++;
                }
            }
            // 拼接主键id以及字段最后的括号
            insertSql.append(",").append(pkAlias).append(") values(");
            for (int i = 0; i < sqlParamCount; i++) {
                if(i + 1 < sqlParamCount) {
                    insertSql.append("?,");
                } else {
                    insertSql.append("?)");
                }
            }

            // 5.往DBRoute 批量执行
            List<Object[]> sqlParams = new ArrayList<>();
            int countSqlParamsSize = 0;
            for (Row row : dataSet) {
                //为每一行insert构造参数对象
                Object[] sqlParam = new Object[sqlParamCount];
                int paramCount = 0;
                // Row values fill the first slots in column order, and a new id from
                // ID.genLongId() fills the last slot.
                for (int i = 0; i < countDsField; i++) {
                    Field field = fields[i];
                    String rowFieldName = field.getName();
                    if((EntityFields.get(rowFieldName) != null) &&
                            (!EntityFields.get(rowFieldName).isDbIgnore())){
                        sqlParam[paramCount] = row.get(rowFieldName);
                        paramCount++;
                    }
                }
                //添加插入的主键id
                sqlParam[sqlParamCount - 1] = ID.genLongId();
                //参数值列表添加到列表中
                sqlParams.add(sqlParam);
                // 记录组装sqlParams成功的数据条数
                countSqlParamsSize++;
                // Flushes every batchSize rows and clears the list for reuse: 4500 rows with
                // batchSize 2000 go out as 2000, 2000 and, after the loop, 500.
                if(countSqlParamsSize == batchSize) {
                    DB.executeBatch(DBRoute.of(dbRouteKey), insertSql.toString(), sqlParams);
                    countSqlParamsSize = 0;
                    sqlParams.clear();
                }
            }
            // Sends the leftover partial batch; an empty DataSet executes nothing and still
            // reports "1".
            if(sqlParams.size() != 0) {
                DB.executeBatch(DBRoute.of(dbRouteKey), insertSql.toString(), sqlParams);
            }
            execResult = "1";
        } catch (Exception e) {
            execResult = "0";
            message.append("执行失败：").append(e.getMessage());
        }
        JSONObject result = new JSONObject();
        result.put("execResult", execResult);
        result.put("message", message.toString());
        return result.toJSONString();
    }

    /**
     * dataset 转upsql功能，字段别名支持
     * @param entityFlag
     * @param dataSet
     * @param batchSize
     * @return
     */
    public String exeUpdate(String entityFlag, DataSet dataSet,int batchSize) {
        // Same result contract and batching as exeInsert, except that this method closes the
        // DataSet before returning, on success or failure.
        String execResult = "0";
        StringBuffer message = new StringBuffer();
        batchSize = batchSize == 0 ? 2000 : batchSize;
        try {
            //1.从实体缓存中取数
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityFlag);
            String tableName = mainEntityType.getAlias();
            String dbRouteKey = mainEntityType.getDBRouteKey();
            // The key's name reads the row value, while its alias is the column named in the where
            // clause.
            String pkName = mainEntityType.getPrimaryKey().getName();
            String pkAlias = mainEntityType.getPrimaryKey().getAlias();
            // 2. 获取实体字段信息
            Map<String, IDataEntityProperty> EntityFields =  mainEntityType.getFields();

            // 3.获取DataSet 字段信息
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] fields= rowMeta.getFields();
            int countDsField = fields.length;

            // 4.获取动态参数
            //a.获取分表字段
            String[] shardFields = getShardField(entityFlag);
            // getShardField returns an empty array when no config exists, giving a count of 0.
            int shardFieldCount = shardFields == null ? 0 : shardFields.length;

            // 5.拼接SQL语句
            // a.更新语句
            StringBuilder updateSql = new StringBuilder("update ");
            updateSql.append(tableName).append(" ");

            updateSql.append("set ");
            String separator = "";
            for (int i = 0; i < countDsField; i++) {
                Field field = fields[i];
                String rowFieldName = field.getName();
                // 根据DATASET 的字段，从实体字段信息，转换出数据表字段名
                if( (EntityFields.get(field.getName()) != null) &&
                        (!EntityFields.get(rowFieldName).isDbIgnore())) {
                    String fieldName = EntityFields.get(rowFieldName).getAlias();
                    updateSql.append(separator).append(fieldName).append(" = ? ");
                    separator = " , ";
                }
            }
            // 拼接分表字段
            updateSql.append(" where ");
            // Each shard field adds "col = ? and " before the key test, e.g. "update t set a = ? ,
            // b = ? where s = ? and id=? ".
            if(shardFieldCount>0) {
                for (int j = 0; j < shardFieldCount; j++) {
                    // Shard field names from the config are turned into column aliases through the
                    // entity's field map.
                    String fieldName = EntityFields.get(shardFields[j]).getAlias();
                    updateSql.append(fieldName).append(" = ? ").append("and ");
                }
            }
            updateSql.append(pkAlias).append("=? ");
            // 参数个数即sql中?的个数
            int sqlParamCount = updateSql.toString().length() - updateSql.toString().replace("?","").length();
            // sqlParamCount counts the '?' characters in the finished statement, so the example
            // above needs 4 slots.
            log.info("DataSet2SqlServiceImpl_updateSql:"+updateSql.toString());

            // 6.往DBRoute 批量执行
            List<Object[]> sqlParams = new ArrayList<>();
            int countSqlParamsSize = 0;
            for (Row row : dataSet) {
                //为每一行update构造参数对象
                Object[] sqlParam = new Object[sqlParamCount];
                // Slots follow placeholder order: set values first, then shard values read from
                // the row by shard field name, then the key read as a Long in the last slot.
                int paramCount = 0;//用于字段参数赋值部分的的参数数组索引确定
                for (int i = 0; i < countDsField; i++) {
                    Field field = fields[i];
                    String rowFieldName = field.getName();
                    if((EntityFields.get(rowFieldName) != null) &&
                            (!EntityFields.get(rowFieldName).isDbIgnore())){
                        sqlParam[paramCount] = row.get(rowFieldName);
                        paramCount++;
                    }
                }
                //赋值分表字段
                if(shardFieldCount>0) {
                    for (int j = 0; j < shardFieldCount; j++) {
                        sqlParam[paramCount] = row.get(shardFields[j]);
                        paramCount++;
                    }
                }
                // update需要where为主键id，单独处理
                sqlParam[paramCount] = row.getLong(pkName);
                //参数值列表添加到列表中
                sqlParams.add(sqlParam);
                // 记录组装sqlParams成功的数据条数
                countSqlParamsSize++;
                if(countSqlParamsSize == batchSize) {
                    DB.executeBatch(DBRoute.of(dbRouteKey), updateSql.toString(), sqlParams);
                    countSqlParamsSize = 0;
                    sqlParams.clear();
                }
            }
            if(sqlParams.size() != 0) {
                DB.executeBatch(DBRoute.of(dbRouteKey), updateSql.toString(), sqlParams);
            }
            execResult = "1";
        } catch (Exception e) {
            execResult = "0";
            message.append("执行失败：").append(e.getMessage());
        }
        dataSet.close();
        JSONObject result = new JSONObject();
        result.put("execResult", execResult);
        result.put("message", message.toString());
        return result.toJSONString();
    }

    /**
     * 获取分表字段配置信息
     * @param entityFlag
     * @return
     */
    private String[] getShardField(String entityFlag) {
        // Loads the bos_cbs_shard_config record whose number equals the entity key and whose
        // configstatus is "2". Its comma-separated shardingfields become the names; with no such
        // record an empty array comes back and updates match on the key alone.
        QFilter entityFlagFilter = new QFilter("number", "=", entityFlag);
        QFilter enableFilter = new QFilter("configstatus", "=", "2");
        DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle(
                "bos_cbs_shard_config", new QFilter[]{entityFlagFilter, enableFilter});
        if(shardConfig == null) {
            return new String[0];
        }
        String shardingfields = shardConfig.getString("shardingfields");
        // String.split keeps surrounding spaces, so stored names must match entity field keys
        // exactly.
        return shardingfields.split(",");
    }


}
