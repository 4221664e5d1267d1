/*
 * Form plugin that keeps the yrpg_shard_config, name and number fields in step with the entity
 * chosen in yrpg_bosentity. After data binding, and whenever that field changes, it looks up the
 * matching bos_cbs_shard_config record with configstatus "2" and copies the record, its name and
 * its number into the model.
 */
package yrpg.slm.rb.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class Entity4TruncateEdit extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查询分片的配置信息
        getShardConfig();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change to the entity field triggers a new lookup, and edits to other fields leave
        // the shard fields as they are.
        if (e.getProperty().getName().equals("yrpg_bosentity")) {
            // 查询分片的配置信息
            getShardConfig();
        }
    }

    /**
     * When no entity is selected, the entity has no number, or no config matches, all three fields
     * are set to null, so no values from a previously chosen entity remain.
     */
    private void getShardConfig() {
        // 从当前页面模型中取出数据
        DynamicObject bosentity = (DynamicObject) this.getModel().getValue("yrpg_bosentity");
        if (bosentity != null && !StringUtil.isEmpty(bosentity.getString("number"))) {
            String entityFlag = bosentity.getString("number");
            QFilter entityFlagFilter = new QFilter("number", "=", entityFlag);
            QFilter enableFilter = new QFilter("configstatus", "=", "2");
            // 从bos_cbs_shard_config表单中查询分片的注册表单
            DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config",
                    new QFilter[]{entityFlagFilter, enableFilter});
            // 往表单的字段中设置值
            this.getModel().setValue("yrpg_shard_config", shardConfig);
            // 回填基础字段
            this.getModel().setValue("name", shardConfig == null ? null : shardConfig.getLocaleString("name"));
            this.getModel().setValue("number", shardConfig == null ? null : shardConfig.getString("number"));
        } else {
            this.getModel().setValue("yrpg_shard_config", null);
            // 清空基础字段
            this.getModel().setValue("name", null);
            this.getModel().setValue("number", null);
        }
    }
}
