// Stand-in for the platform's service locator: the platform services the code asks for by interface.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import standin.AppLogs;

public class ServiceFactory {
    private static final AppLogs LOG_SERVICE = new AppLogs();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ILogService.class) {
            return (T) LOG_SERVICE;
        }
        throw new IllegalArgumentException("service " + serviceClass.getName() + " not known to the stand-in");
    }
}
