/*
 * Maps a short service name to the class name of its implementation and hands back one shared
 * instance of that class, which the platform's type container creates or fetches. The static block
 * fills the map once, when the class loads.
 */
package yrpg.slm.rb;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    private static Map<String,String> serviceMap = new HashMap<>();
    
    //在这里注册服务名字和类路径
    static {
        serviceMap.put("TruncateTableService", "yrpg.slm.rb.mservice.TruncateTableServiceImpl");
        serviceMap.put("DataSet2SqlService", "yrpg.slm.rb.mservice.DataSet2SqlServiceImpl");
        serviceMap.put("UnLockByMainTaskService", "yrpg.slm.rb.monitor.iml.UnLockByMainTaskServiceIml");
        serviceMap.put("CommonMatchService", "yrpg.slm.rb.mservice.CommonMatchServiceImpl");
    }

    /**
     * An unregistered name throws a RuntimeException whose message includes the requested name. A
     * registered name returns the container's singleton for its class, so repeated calls share one
     * object.
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
                "truncateTable", "retailbase", new Object[0]), serviceName));
        } else {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }

}
