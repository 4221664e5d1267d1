// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.operation.OperationServiceHelper: runs the operation
// plug-ins that the app settings bind to (entity, operation), through their life cycle; the operation itself adds
// nothing to what its plug-ins do.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
        for (AbstractValidator validator : validators) {
            Host.set(validator, "dataEntities", extended);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
            }
            errors.addAll(Host.<List<String>>get(validator, "errors"));
        }
        if (errors.isEmpty()) {
            try (TXHandle tx = TX.required()) {
                try {
                    plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(objects)));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    errors.add(e.getMessage());
                }
            }
        }
        if (errors.isEmpty()) {
            try {
                plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(objects)));
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
            }
        }
        return new OperationResult(errors);
    }
}
