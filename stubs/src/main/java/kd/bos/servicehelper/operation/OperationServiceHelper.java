// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.operation.OperationServiceHelper: runs the operation
// plug-ins that the app settings bind to (entity, operation), through their life cycle, on the rows no validator
// refused; the operation itself adds nothing to what its plug-ins do.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import standin.Db;
import standin.Host;

public class OperationServiceHelper {

    /**
     * The option is ignored here; the platform reads operation settings from it.
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        List<String> errors = new ArrayList<>();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONObject bound = Db.settings.getJSONObject("operations").getJSONObject(entity);
        JSONArray classes = bound == null ? null : bound.getJSONArray(operationKey);
        for (Object className : classes == null ? new JSONArray() : classes) {
            AbstractOperationServicePlugIn plugin = Host.create((String) className);
            Host.set(plugin, "billEntityType", Db.type(entity));
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugins.add(plugin);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        plugins.forEach(p -> p.onAddValidators(new AddValidatorsEventArgs(validators)));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        Set<DynamicObject> refused = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            Host.set(validator, "dataEntities", extended);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
                refused.addAll(Arrays.asList(objects));
            }
            for (Map.Entry<ExtendedDataEntity, String> error : Host.<List<Map.Entry<ExtendedDataEntity, String>>>get(validator, "errors")) {
                errors.add(error.getValue());
                refused.add(error.getKey().getDataEntity());
            }
        }
        DynamicObject[] rows = Arrays.stream(objects).filter(o -> !refused.contains(o)).toArray(DynamicObject[]::new);
        boolean done = rows.length > 0;
        // Only beginOperationTransaction and afterExecuteOperationTransaction run here after
        // validation; the platform also raises events such as beforeExecuteOperationTransaction
        // and endOperationTransaction, which plug-ins will not see here.
        if (done) {
            try (TXHandle tx = TX.required()) {
                try {
                    plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(rows)));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    errors.add(e.getMessage());
                    done = false;
                }
            }
        }
        if (done) {
            try {
                plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(rows)));
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
            }
        }
        return new OperationResult(errors);
    }
}
