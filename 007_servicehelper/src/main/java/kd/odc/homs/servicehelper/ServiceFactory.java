/*
 * Resolves a service name to an implementation class name through a fixed lookup table, then asks
 * TypesContainer for an instance of that class; the typed overload reduces a class to its simple
 * name and delegates to the string lookup.
 */
package kd.odc.homs.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Maps a service name to a fully qualified implementation class name; it is filled once in the
     * static block and only read afterwards.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IHOMSService", "kd.odc.homs.mservice.HOMSService");
        serviceMap.put("IJobMessageConsumerService", "kd.hr.hbpm.mservice.JobMessageConsumerServiceImpl");
        serviceMap.put("IOrgMsgService", "kd.odc.homs.mservice.OrgMsgService");
        serviceMap.put("IHAOSAdminOrgMsgQueryService", "kd.odc.homs.mservice.IHAOSAdminOrgMsgQueryServiceImpl");
        serviceMap.put("IPositionConsumerService", "kd.odc.homs.mservice.PositionConsumerServiceImpl");
        serviceMap.put("IHOMSAdminChgDetailService", "kd.odc.homs.mservice.HOMSAdminChgDetailServiceImpl");
        serviceMap.put("HomsUpgradeService", "kd.odc.homs.mservice.HomsUpgradeService");
    }

    // Services are registered under the simple name of their interface
    public static <T> T getService(Class<T> clazz) {
        // The cast is unchecked, and interfaces sharing a simple name across packages resolve to
        // the same entry.
        return (T)getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // Unregistered names fail at once, with the requested name inserted into the localized
            // message.
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "odc-homs-servicehelper", new Object[0]), serviceName));
        } else {
            // No instance is cached in this class; each call delegates to the container.
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
