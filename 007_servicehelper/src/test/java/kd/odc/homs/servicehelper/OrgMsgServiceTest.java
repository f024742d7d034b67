/*
 * Tests the org message service against a seeded store holding one admin org version and four
 * cooperation relations. The version has id 11, boid 10 and an effective date of 2024-03-01. Both
 * getOrgInfoByOrgVid and getOrgInfoByOrgVidForAdd are called with the version id. A found version
 * must give a map with code, ErrMsg and data, where data holds the org row and its matching
 * relations. A version id with no row must give an empty map.
 */
package kd.odc.homs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.odc.homs.mservice.api.IOrgMsgService;
import standin.DataStore;

class OrgMsgServiceTest {
    private final IOrgMsgService service = ServiceFactory.getService(IOrgMsgService.class);

    @BeforeEach
    void seed() {
        // The reset runs before every test, so each test sees only these five rows.
        DataStore.reset();
        // The service is called with id 11, while boid 10 is the value the relation rows carry in
        // their org field.
        DataStore.insert("haos_adminorgdetail", "id", 11L, "boid", 10L, "number", "A01", "name", "Sales",
                "bsed", java.sql.Date.valueOf("2024-03-01"), "enable", "1");
        relation(10L, 1010L, 1L, "2", "2024-01-01", "2999-12-31");
        relation(10L, 1020L, 2L, "1", "2024-01-01", "2999-12-31");
        relation(10L, 1030L, 3L, "2", "2024-04-01", "2999-12-31");
        relation(99L, 1010L, 4L, "2", "2024-01-01", "2999-12-31");
    }

    /**
     * Every relation is stored with iscurrentversion "0", enable "1" and datastatus "1". Only the
     * org, the relation type, the team, initstatus and the date range vary between rows.
     */
    private static void relation(long org, long type, long team, String initStatus, String bsed, String bsled) {
        DataStore.insert("haos_orgteamcooprel", "org", org, "coopreltype", type, "cooporgteam", team,
                "iscurrentversion", "0", "enable", "1", "datastatus", "1", "initstatus", initStatus,
                "bsed", java.sql.Date.valueOf(bsed), "bsled", java.sql.Date.valueOf(bsled));
    }

    @Test
    @SuppressWarnings("unchecked")
    void returnsTheVersionAndItsRelationsOnItsEffectiveDay() {
        Map<String, Object> result = service.getOrgInfoByOrgVid(11L);
        assertEquals(200, result.get("code"));
        assertEquals("", result.get("ErrMsg"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        assertEquals("Sales", ((DynamicObject) data.get("org")).getString("name"));
        DynamicObjectCollection relations = (DynamicObjectCollection) data.get("relation");
        // Of the four seeded relations, only the first is expected. The second has initstatus "1",
        // the third starts on 2024-04-01 (after the version's 2024-03-01), and the fourth belongs
        // to org 99.
        assertEquals(1, relations.size());
        assertEquals(1010L, relations.get(0).getLong("coopreltype.id"));
        assertEquals(1L, relations.get(0).getLong("cooporgteam.id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void forAddAlsoReadsEnable() {
        // The ForAdd variant is expected to load the enable field of the org row as well as its
        // name.
        Map<String, Object> data = (Map<String, Object>) service.getOrgInfoByOrgVidForAdd(11L).get("data");
        assertEquals("1", ((DynamicObject) data.get("org")).getString("enable"));
    }

    @Test
    void unknownVersionGivesTheEmptyMap() {
        // No detail row has id 12, so both variants must return a map with no keys at all, not
        // even code or ErrMsg.
        assertTrue(service.getOrgInfoByOrgVid(12L).isEmpty());
        assertTrue(service.getOrgInfoByOrgVidForAdd(12L).isEmpty());
    }
}
