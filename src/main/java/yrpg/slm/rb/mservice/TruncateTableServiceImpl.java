/*
 * Truncates the physical table of a registered entity and returns a JSON string holding execResult
 * ("1" on success, "0" otherwise) and an accumulated message. The entity must be registered and
 * enabled in yrpg_entity4truncate. When bos_cbs_shard_config has a matching record, the target
 * becomes one shard table. The sharding field values from queryParams are joined with the
 * configured delimiter into a key, and the key is looked up in the table's $map table to get the
 * shard index that is appended to the table name.
 */
package yrpg.slm.rb.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class TruncateTableServiceImpl {
    private static Log log = LogFactory.getLog(TruncateTableServiceImpl.class);

    /**
     * entityFlag is the entity number, and the message always starts with it. The same
     * StringBuilder is passed down the shard helpers, so text appended there ends up in the
     * returned message.
     */
    public String truncateTable(String entityFlag, Map<String, String> queryParams) {

        StringBuilder message = new StringBuilder(entityFlag);
        // This is set to "1" only after the truncate statement has run, so a skip or a failure can
        // be told apart from a success by this flag alone.
        String execResult = "0";
        QFilter entityFlagFilter = new QFilter("yrpg_bosentity.number", "=", entityFlag);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject entity4truncate = BusinessDataServiceHelper.loadSingle("yrpg_entity4truncate", new QFilter[]{entityFlagFilter, enableFilter});

        // 查询数据库中能够被truncate的表单
        if (entity4truncate == null) {
            message.append("没有在yrpg_entity4truncate表单中注册或者注册信息被禁用");
        } else {

            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityFlag);
            String tableName = mainEntityType.getAlias();
            String dbRouteKey = mainEntityType.getDBRouteKey();// 数据路由,用于执行数据库sql

            if (StringUtil.isEmpty(tableName)) {
                message = message.append("实体没有在元数据中设置对应的物理表");
                log.info(message.toString());
            } else {

                // Exceptions from shard resolution (an empty key value, a bad delimiter, no map
                // row) and from the database calls are caught here and reported through message,
                // with execResult left at "0".
                try {
                    // 如果是分表的话需要替换分表的表名，如果不是分表直接返回表名
                    tableName = getShardTable(dbRouteKey, entityFlag, tableName, queryParams, message);
                    // The existence check uses the resolved name, so for a sharded entity it is
                    // the shard table, such as alias$3, that must exist.
                    boolean isTableExits = DB.exitsTable(DBRoute.of(dbRouteKey), tableName);
                    // 判断当前实体对应的表是否存在
                    if (isTableExits) {

                        DB.execute(DBRoute.of(dbRouteKey), "truncate table " + tableName);
                        execResult = "1";
                        message = message.append("执行表清除任务成功，被清除的表为：").append(tableName);
                        log.info(message.toString());
                    } else {
                        message = message.append("的物理表不存在");
                    }

                } catch (Exception e) {
                    message = message.append("执行失败了：").append(e.getMessage());
                    log.error(message.toString());
                }
            }

        }

        JSONObject result = new JSONObject();
        result.put("execResult", execResult);
        result.put("message", message.toString());
        return result.toJSONString();
    }

    /**
     * Returns tableName unchanged when no shard config matches the entity number with configstatus
     * "2". Otherwise it returns the single shard table selected by the values in queryParams.
     */
    private String getShardTable(String dbRouteKey, String entityFlag, String tableName,
                                 Map<String, String> queryParams, StringBuilder message) {

        QFilter entityFlagFilter = new QFilter("number", "=", entityFlag);
        QFilter enableFilter = new QFilter("configstatus", "=", "2");
        // 从bos_cbs_shard_config表单中查询分片的注册表单
        DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config",
                new QFilter[]{entityFlagFilter, enableFilter});

        // 没查到注册信息直接返回表名
        if (shardConfig == null) {
            return tableName;
        }

        String shardingfields = shardConfig.getString("shardingfields"); //分区字段
        String strategyparams = shardConfig.getString("strategyparams");

        // 得到分隔符
        String delim = getDelim(strategyparams);

        String shardKey = getShardKey(shardingfields, message, delim, queryParams);

        // 获取表名
        tableName = getShardTableName(shardKey, tableName, dbRouteKey);

        return tableName;
    }

    /**
     * Two names are derived from tableName. The index lookup always uses tableName + "$map", while
     * the returned base name is replaced by alias_name when bos_cbs_shard_name_map has a row whose
     * original_name is tableName and whose type is "0".
     */
    private String getShardTableName(String shardKey, String tableName, String dbRouteKey) {

        // 得到分表对应的映射表名
        String shardTableMap = tableName + "$map";

        String shardTable = tableName;
        // 分表策略获取的表名可能会与原表名不一致
        QFilter originalName = new QFilter("original_name", "=", tableName);
        QFilter type = new QFilter("type", "=", "0");

        // 从bos_cbs_shard_name_map表单中查询出实际的分片表名
        DynamicObject shardNameMap = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_name_map",
                new QFilter[]{originalName, type});
        if (shardNameMap != null) {
            shardTable = shardNameMap.getString("alias_name");
        }

        // 直接查询分表的中间表得到索引位置
        SqlBuilder queryShardIndex = new SqlBuilder().append("select findex from " + shardTableMap + " where fkey = ?", shardKey);
        // Only the first row is read, and no row yields -1.
        int index = DB.query(DBRoute.of(dbRouteKey), queryShardIndex, rs -> {
            if (rs.next()) {
                return rs.getInt("findex");
            }
            return -1; // 未找到时返回默认值
        });
        // Example: key "100_7" found with findex 3 and no alias row gives tableName$3; if no row
        // is found, this throws, and truncateTable catches it.
        if (index < 0) {
            throw new RuntimeException(String.format("根据分片条件%s在分片表%s中找不到记录", shardKey, shardTableMap));
        }
        return shardTable + "$" + index;

    }

    /**
     * Reads the comma-separated field names in their configured order and joins their values from
     * queryParams. Example: fields "org,period" with values "100" and "7" and delimiter "_" give
     * "100_7". The first missing or empty value throws an exception that names that field.
     */
    private String getShardKey(String shardingfields, StringBuilder message, String delim, Map<String, String> queryParams) {

        String[] shardingfieldsArray = shardingfields.split(",");
        int size = shardingfieldsArray.length;
        StringBuilder shardKey = new StringBuilder();
        String value = "";

        for (int i = 0; i < size; i++) {
            value = queryParams.get(shardingfieldsArray[i]);
            // shardingfieldsArray[i]属性值为空的时候抛出异常并提示
            if (StringUtil.isEmpty(value)) {
                StringBuilder error = new StringBuilder();
                error.append("传入的查询条件不满足水平分表中配置的属性过滤，配置的属性字段为：");
                error.append(shardingfields).append(",属性");
                error.append(shardingfieldsArray[i]);
                error.append("的值为空，请检查。");
                throw new RuntimeException(error.toString());
            }
            // 从第二个分片键开始添加分隔符
            if (i > 0) {
                shardKey = shardKey.append(delim);
            }
            shardKey.append(value);
        }

        return shardKey.toString();
    }

    private String getDelim(String strategyparams) {
        // Takes the single character right after the first "delim=". Example: for "delim=_",
        // delimIndex is 0 and the length 7 passes the check, so substring(6, 7) gives "_". A
        // string that ends in "delim=", or lacks the marker, throws.
        int delimIndex = strategyparams.indexOf("delim=");

        if (delimIndex != -1 && strategyparams.length() >= delimIndex + 7) {
            // 提取"delim="后的1个字符
            return strategyparams.substring(delimIndex + 6, delimIndex + 7);
        } else {
            // 处理分隔符不存在或格式不正确的情况
            throw new IllegalArgumentException("分片策略参数格式错误");
        }
    }

}
