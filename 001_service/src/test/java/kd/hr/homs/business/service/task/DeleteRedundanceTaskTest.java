/*
 * Seeds bill entries with the admin-org rows each one created, runs the cleanup task once, and
 * checks which entries and orgs remain. Only bill 70 is stored, so bill 60 has no row. Compared
 * with entry 11, each of the other three entries changes one factor: entry 12 its age, entry 13
 * its bill and entry 14 its change type. Together they show that only the old 1010 entry of the
 * absent bill is removed, along with its org.
 */
package kd.hr.homs.business.service.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import standin.DataStore;

class DeleteRedundanceTaskTest {
    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000; twice this puts the "old" timestamp
     * two days back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** A bill entry of change type 1010 that created admin org (its id) with its version rows. */
    private static void entry(long entryId, long billId, long changeType, long adminOrg, Date created) {
        DataStore.insert("homs_batchorgentity", "id", entryId, "billid", billId, "adminorg", adminOrg,
                "changetype", changeType, "createtime", created);
        // The detail row uses the org id as its own boid, so one id names both the version and the
        // business object.
        DataStore.insert("haos_adminorgdetail", "id", adminOrg, "boid", adminOrg);
        for (String entity : new String[]{"haos_adminorgcompany", "haos_orgsortcode", "haos_adminorgdepartment",
                "haos_adminorggroup", "haos_adminorgstruct"}) {
            // Adds one row per related entity, so after the task each entity should hold exactly
            // one row for every org that survives.
            DataStore.insert(entity, "adminorg", adminOrg);
        }
    }

    @Test
    void oldEntriesOfGoneBillsGoWithTheOrgsTheyCreated() {
        // Clears the shared store so that rows from other tests do not change the counts checked
        // below.
        DataStore.reset();
        Date old = new Date(System.currentTimeMillis() - 2 * DAY);
        DataStore.insert("homs_orgbatchchgbill", "id", 70L, "billstatus", "A");
        entry(11L, 60L, 1010L, 501L, old);
        entry(12L, 60L, 1010L, 502L, new Date());
        entry(13L, 70L, 1010L, 503L, old);
        entry(14L, 60L, 1020L, 504L, old);

        new DeleteRedundanceTask().execute(RequestContext.get(), new HashMap<>());

        assertFalse(DataStore.exists("homs_batchorgentity", 11L));
        assertFalse(DataStore.exists("haos_adminorgdetail", 501L));
        for (String entity : new String[]{"haos_adminorgcompany", "haos_orgsortcode", "haos_adminorgdepartment",
                "haos_adminorggroup", "haos_adminorgstruct"}) {
            assertTrue(DataStore.select(entity, new kd.bos.orm.query.QFilter("adminorg", "=", 501L)).isEmpty(), entity);
            // Org 502's rows stay at exactly one each, which shows the delete is limited to the
            // removed org and does not sweep every org of bill 60.
            assertTrue(DataStore.select(entity, new kd.bos.orm.query.QFilter("adminorg", "=", 502L)).size() == 1, entity);
        }
        assertTrue(DataStore.exists("homs_batchorgentity", 12L));
        assertTrue(DataStore.exists("haos_adminorgdetail", 502L));
        assertTrue(DataStore.exists("haos_adminorgdetail", 503L));
        assertTrue(DataStore.exists("haos_adminorgdetail", 504L));
    }
}
