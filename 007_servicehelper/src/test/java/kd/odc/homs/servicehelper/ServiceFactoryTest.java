/*
 * Tests ServiceFactory lookups. Each service interface given by class resolves to an instance of
 * that interface, and IHOMSService resolves to HOMSService in particular. The upgrade service
 * resolves by the plain name HomsUpgradeService. Two lookups of the same interface give the
 * identical object. A name with no service throws a RuntimeException whose message is that name
 * followed by fixed Chinese text meaning that no implementing service was found.
 */
package kd.odc.homs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.odc.homs.mservice.HOMSService;
import kd.odc.homs.mservice.HomsUpgradeService;
import kd.odc.homs.mservice.api.IHAOSAdminOrgMsgQueryService;
import kd.odc.homs.mservice.api.IHOMSAdminChgDetailService;
import kd.odc.homs.mservice.api.IHOMSService;
import kd.odc.homs.mservice.api.IOrgMsgService;
import kd.odc.homs.mservice.api.IPositionConsumerService;

class ServiceFactoryTest {

    @Test
    void findsEveryServiceByItsInterfaceName() {
        assertTrue(ServiceFactory.getService(IHOMSService.class) instanceof HOMSService);
        assertTrue(ServiceFactory.getService(IOrgMsgService.class) instanceof IOrgMsgService);
        assertTrue(ServiceFactory.getService(IHAOSAdminOrgMsgQueryService.class) instanceof IHAOSAdminOrgMsgQueryService);
        assertTrue(ServiceFactory.getService(IPositionConsumerService.class) instanceof IPositionConsumerService);
        assertTrue(ServiceFactory.getService(IHOMSAdminChgDetailService.class) instanceof IHOMSAdminChgDetailService);
        assertTrue(ServiceFactory.getService("HomsUpgradeService") instanceof HomsUpgradeService);
        // assertSame requires the very same instance, not just an equal one, from repeated
        // lookups.
        assertSame(ServiceFactory.getService(IOrgMsgService.class), ServiceFactory.getService(IOrgMsgService.class));
    }

    @Test
    void unknownNameFails() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        // The message is compared exactly, so any change to its wording or to the position of the
        // name breaks this test.
        assertEquals("INoSuchService对应的服务实现未找到", e.getMessage());
    }
}
