/*
 * Tests the admin org message queries against seeded DataStore data. Org boid 10 has two versions
 * under parent detail 2: id 11, with a cooperation of type 1010, and a later id 12, with belong
 * company 5. Bill 31 holds entry 21, which points at version 11. The entry carries the changed
 * name and duty, an extra cooperation 1020/99, and the after-change ids 12 and 41.
 */
package kd.odc.homs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.odc.homs.mservice.api.IHAOSAdminOrgMsgQueryService;
import standin.DataStore;

class AdminOrgMsgQueryServiceTest {
    private final IHAOSAdminOrgMsgQueryService service = ServiceFactory.getService(IHAOSAdminOrgMsgQueryService.class);
    private static final Date BSED = java.sql.Date.valueOf("2024-03-01");
    private static final Date END = java.sql.Date.valueOf("2999-12-31");

    /**
     * Reset and reseed before each test, so rows added by one test are never seen by another.
     */
    @BeforeEach
    void seed() {
        DataStore.reset();
        DynamicObject parent = DataStore.insert("haos_adminorgdetail", "id", 2L, "boid", 1L, "name", "Head office");
        DynamicObject org = DataStore.insert("haos_adminorgdetail", "id", 11L, "boid", 10L, "number", "A01",
                "name", "Sales", "parentorg", parent, "positioning", "sells", "bsed", BSED, "bsled", END, "enable", "1");
        DataStore.insert("haos_adminorgdetail", "id", 12L, "boid", 10L, "number", "A01", "name", "Sales East",
                "parentorg", parent, "belongcompany", 5L, "bsed", java.sql.Date.valueOf("2024-06-01"), "bsled", END);
        DataStore.insert("haos_orgteamcooprel", "org", 10L, "coopreltype", 1010L, "cooporgteam", 1L, "iscurrentversion", "0",
                "enable", "1", "datastatus", "1", "bsed", BSED, "bsled", END);
        DataStore.insert("homs_batchorgentity", "id", 21L, "billid", 31L, "adminorg", org, "name", "Sales East",
                "parentorg", parent, "mainduty", "sell more", "afterbaseinfoid", 12L, "afterstructid", 41L);
        DataStore.insert("homs_batchentrycoop", "entryid", 21L, "coopreltyp", 1020L, "cooporgteam", 99L);
        // There are two struct rows for org 10. The first has dates and statuses and is reported
        // as the before state. The second, id 41, is the one named by afterstructid.
        DataStore.insert("haos_adminorgstruct", "adminorg", 10L, "structlongnumber", "1!10", "bsed", BSED, "bsled", END,
                "datastatus", "1", "enable", "1");
        DataStore.insert("haos_adminorgstruct", "id", 41L, "adminorg", 10L, "structlongnumber", "3!10");
    }

    @Test
    @SuppressWarnings("unchecked")
    void disableQueriesDescribeTheVersion() {
        Map<String, Object> detail = service.orgDisableMsgQueryDetail(11L);
        // orgid is the boid 10, not the version id 11, while parentorgid is the parent's detail id
        // 2, not its boid 1.
        assertEquals(10L, detail.get("orgid"));
        assertEquals("Sales", detail.get("name"));
        assertEquals(2L, detail.get("parentorgid"));
        assertEquals("sells", detail.get("positioning"));
        List<Map<String, Object>> rels = (List<Map<String, Object>>) detail.get("teamCoopRelModelList");
        assertEquals(1, rels.size());
        assertEquals(1010L, rels.get(0).get("coopTypeId"));

        assertEquals("1", service.orgDisableEffectMsgQueryDetail(11L).get("enable"));
        // An unknown version id gives an empty map instead of an error.
        assertTrue(service.orgDisableEffectMsgQueryDetail(404L).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void changeQueriesPutTheVersionBeforeTheBillRow() {
        Map<String, Map<String, Object>> info = service.orgInfoChgQueryDetail(31L, 21L);
        // The before info is version 11 as stored. The after info takes its name and duty from
        // bill row 21.
        assertEquals("Sales", info.get("beforeChgInfo").get("name"));
        assertEquals(11L, info.get("beforeChgInfo").get("fid"));
        assertEquals("Sales East", info.get("afterChgInfo").get("name"));
        assertEquals("sell more", info.get("afterChgInfo").get("mainduty"));
        List<Map<String, Object>> after = (List<Map<String, Object>>) info.get("afterChgInfo").get("teamCoopRelModelList");
        // The after-change cooperations hold both the org's existing 1010/1 and entry 21's
        // 1020/99, so the list has 2 entries.
        assertEquals(2, after.size());
        assertTrue(after.stream().anyMatch(m -> m.get("coopTypeId").equals(1010L) && m.get("coopTeamId").equals(1L)));
        assertTrue(after.stream().anyMatch(m -> m.get("coopTypeId").equals(1020L) && m.get("coopTeamId").equals(99L)));

        // The effect query takes the org boid 10, not the entry id. Its after info is version 12,
        // named by afterbaseinfoid, and org 0 gives an empty map.
        Map<String, Map<String, Object>> infoEffect = service.orgInfoChgEffectQueryDetail(31L, 10L);
        assertEquals(12L, infoEffect.get("afterChgInfo").get("fid"));
        assertTrue(service.orgInfoChgEffectQueryDetail(31L, 0L).isEmpty());

        assertEquals("Sales East", service.orgParentChgQueryDetail(31L, 21L).get("afterChgInfo").get("name"));

        Map<String, Map<String, Object>> parentEffect = service.orgParentChgEffectQueryDetail(31L, 10L);
        // The before value comes from the dated struct row and the after value from struct 41.
        // belongcompanyid 5 comes from version 12, and bill 0 gives an empty map.
        assertEquals("1!10", parentEffect.get("beforeChgInfo").get("structlongnumber"));
        assertEquals("3!10", parentEffect.get("afterChgInfo").get("structlongnumber"));
        assertEquals(5L, parentEffect.get("afterChgInfo").get("belongcompanyid"));
        assertTrue(service.orgParentChgEffectQueryDetail(0L, 10L).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void anOrgWithoutCooperationsHasAnEmptyRelationList() {
        DynamicObject parent = DataStore.find("haos_adminorgdetail", 2L);
        DynamicObject org = DataStore.insert("haos_adminorgdetail", "id", 51L, "boid", 50L, "number", "A02", "name", "Service",
                "parentorg", parent, "bsed", BSED, "bsled", END, "enable", "1");
        DataStore.insert("homs_batchorgentity", "id", 22L, "billid", 31L, "adminorg", org, "name", "Service Desk", "parentorg", parent);

        // An org with no cooperation rows gets an empty list rather than a missing key. This holds
        // both in the disable detail and in the before info of its bill row 22.
        Map<String, Object> detail = service.orgDisableMsgQueryDetail(51L);
        assertTrue(((List<Map<String, Object>>) detail.get("teamCoopRelModelList")).isEmpty());
        Map<String, Object> before = service.orgInfoChgQueryDetail(31L, 22L).get("beforeChgInfo");
        assertTrue(((List<Map<String, Object>>) before.get("teamCoopRelModelList")).isEmpty());
    }
}
