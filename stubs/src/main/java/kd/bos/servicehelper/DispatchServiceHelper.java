// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.DispatchServiceHelper: calls a micro-service of the app's
// ServiceFactory in process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    /**
     * appId is ignored and the service runs in process; the platform routes the call to that app
     * by it.
     */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName, Object... args) {
        try {
            Object service = Class.forName(factoryPackage + ".ServiceFactory").getMethod("getService", String.class).invoke(null, serviceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
            throw new KDException(serviceName + " 没有方法 " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }
}
