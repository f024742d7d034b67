/*
 * Checks the task that builds one change record per admin org, filled with entries for creation,
 * disabling and effective change bills. The seed gives org 10 a current row, a creation version 11
 * and a renamed version 12, and gives org 20 a disabled creation. It also adds two bills whose
 * entries both point at version 11 and name version 12 as the result. Type "1" is run twice to
 * show that a repeated run adds nothing. A run with no type adds the bill entries together with
 * their field-level details.
 */
package kd.hr.homs.business.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import standin.DataStore;

class InitOrgChgRecordTaskTest {

    @BeforeEach
    void seed() {
        DataStore.reset();
        // org 10: current row, its creation version 11 and an info change version 12
        version(10L, "Sales", "1", "2024-01-01", "1");
        // Kept so that both bill entries can point at the creation version as their admin org.
        DynamicObject created = version(11L, "Sales", "0", "2024-01-01", "1");
        version(12L, "Sales East", "0", "2024-06-01", "1");
        // org 20: created, and disabled by the initial data
        version(20L, "Legal", "1", "2024-02-01", "0");
        version(21L, "Legal", "0", "2024-02-01", "0");
        // Bill 31 has status C and an effective date; bill 32 has status B, and the full run must
        // skip its entry.
        DataStore.insert("homs_orgbatchchgbill", "id", 31L, "billstatus", "C", "billtype", "1",
                "effdt", Date.valueOf("2024-06-01"), "creator", 1L, "createtime", Date.valueOf("2024-05-30"));
        DataStore.insert("homs_orgbatchchgbill", "id", 32L, "billstatus", "B", "billtype", "1");
        DataStore.insert("homs_batchorgentity", "id", 41L, "billid", 31L, "adminorg", created, "afterbaseinfoid", 12L,
                "changetype", DataStore.find("haos_orgchangetype", 1030L), "changescene", DataStore.find("haos_changescene", 1030L));
        DataStore.insert("homs_batchorgentity", "id", 42L, "billid", 32L, "adminorg", created, "afterbaseinfoid", 12L,
                "changetype", DataStore.find("haos_orgchangetype", 1030L), "changescene", DataStore.find("haos_changescene", 1030L));
    }

    private static DynamicObject version(long id, String name, String current, String bsed, String enable) {
        // Integer division drops the last digit, so ids 10, 11 and 12 share boid 10, ids 20 and 21
        // share boid 20, and the number field reads "N10" or "N20".
        long boid = id / 10 * 10;
        return DataStore.insert("haos_adminorgdetail", "id", id, "boid", boid, "name", new LocaleString(name),
                "number", "N" + boid, "iscurrentversion", current, "initstatus", "2", "datastatus", "1",
                "initdatasource", "1", "enable", enable, "bsed", Date.valueOf(bsed),
                "establishmentdate", Date.valueOf(boid == 10L ? "2024-01-01" : "2024-02-01"), "creator", 1L);
    }

    private static DynamicObjectCollection entries(long boid) {
        // Matches records through their admin org's boid; the size check fails the test if a run
        // created a second record for the same org.
        List<DynamicObject> records = DataStore.all("homs_orgchgrecord").stream()
                .filter(r -> r.getLong("adminorg.boid") == boid).collect(Collectors.toList());
        assertEquals(1, records.size());
        return records.get(0).getDynamicObjectCollection("orgchgentry");
    }

    private static void run(Object type) {
        // Collections.singletonMap accepts a null value, so run(null) passes a "type" key mapped
        // to null, and the copy gives the task a mutable map.
        Map<String, Object> params = new HashMap<>(Collections.singletonMap("type", type));
        new InitOrgChgRecordTask().execute(RequestContext.get(), params);
    }

    @Test
    void typeOneRecordsTheCreationAndDisableScenesOnce() {
        run("1");
        // After this second run with the same type, org 10 must still have one entry, so repeated
        // runs do not duplicate creation entries.
        run("1");
        DynamicObjectCollection sales = entries(10L);
        assertEquals(1, sales.size());
        assertEquals(1050L, sales.get(0).getLong("changescene.id"));
        // The creation entry points at version 11, not at the current row 10.
        assertEquals(11L, sales.get(0).getLong("afterchgorg"));
        DynamicObjectCollection legal = entries(20L);
        assertEquals(1, legal.size());
        assertEquals(1060L, legal.get(0).getLong("changescene.id"));
    }

    @Test
    void theFullRunAlsoRecordsEffectiveBillsWithTheChangedFields() {
        run(null);
        DynamicObjectCollection sales = entries(10L);
        assertEquals(2, sales.size());
        // Picks the entry built from bill entry 41; the other of the two entries is not examined
        // here.
        DynamicObject change = sales.stream().filter(e -> e.getLong("orgentry") == 41L).findFirst().get();
        assertEquals(1030L, change.getLong("changetype.id"));
        assertEquals(31L, change.getLong("chgbill"));
        assertEquals(12L, change.getLong("afterchgorg"));
        DynamicObjectCollection details = change.getDynamicObjectCollection("subentryentity");
        assertEquals(1, details.size());
        // Versions 11 and 12 differ in name ("Sales" vs "Sales East"), and that field is the
        // single detail row recorded, with before and after pointing at those versions.
        assertEquals("name", details.get(0).getString("chgpageelement"));
        assertEquals(11L, details.get(0).getLong("beforechgentity"));
        assertEquals(12L, details.get(0).getLong("afterchgentity"));
        // No entry comes from bill entry 42, whose bill has status B.
        assertTrue(sales.stream().noneMatch(e -> e.getLong("orgentry") == 42L));
    }
}
