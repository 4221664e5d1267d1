/*
 * Maps service numbers to validator class names and returns the instance that TypesContainer
 * supplies for that class name. Three services are registered in the static block, and any unknown
 * number throws a localized RuntimeException.
 */
package yrpg.slm.rb.monitor.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

import yrpg.slm.rb.common.TriggerBaseValidator;

/**
 * 触发传输校验服务工厂类
 *
 */
public class TriggerBaseValidatorFactory {

    /**
     * The values are fully qualified names held as strings, so renaming or moving an
     * implementation class breaks the lookup only at run time.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // serviceNumber-servicePath
        serviceMap.put("yrpg_rb_triggerbase_exp", "yrpg.slm.rb.monitor.iml.ExpTriggerBaseValidatorImpl");
        serviceMap.put("yrpg_rb_triggerbase_pc", "yrpg.slm.rb.monitor.iml.PcTriggerBaseValidatorImpl");
        serviceMap.put("yrpg_rb_triggerbase_rc", "yrpg.slm.rb.monitor.iml.RcTriggerBaseValidatorImpl");
    }

    /**
     * 生成服务类的单例
     */
    public static TriggerBaseValidator getInstance(String serviceNumber) {
        String className = serviceMap.get(serviceNumber);
        // A null result means the service number has no entry, and the message names that number.
        if (className == null) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "retailbase", new Object[0]), serviceNumber));
        } else {
            // The class is chosen by name, so callers receive it only as a TriggerBaseValidator.
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
