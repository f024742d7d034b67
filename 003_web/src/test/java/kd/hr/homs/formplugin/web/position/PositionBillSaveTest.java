/*
 * Checks how saving a position bill added from the tree is stored. The result is a dated version
 * in hbpm_positionhr, a current row pointing at that version, and a bill row linked to the version
 * with a work role made for it. The tests also check the refusals for a start date after today, a
 * number already taken and a disabled parent. Refused saves leave no rows behind.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

class PositionBillSaveTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    private static DynamicObject version(String name) {
        List<DynamicObject> rows = DataStore.select("hbpm_positionhr", new QFilter("name", "=", name), new QFilter("iscurrentversion", "=", "0"));
        // Exactly one versioned row must carry the name; the name becomes the failure message when
        // it does not.
        assertEquals(1, rows.size(), name);
        return rows.get(0);
    }

    /** A version from its start date, the current row showing it, and the bill pointing at it with the work role made for it. */
    private static void assertStored(String name, int fromToday) {
        DynamicObject version = version(name);
        assertEquals(Positions.day(fromToday), version.getDate("bsed"));
        // The current row is found by the version's boid, so its id equals that boid.
        DynamicObject current = DataStore.find("hbpm_positionhr", version.getLong("boid"));
        assertEquals(version.getLong("id"), current.getLong("sourcevid"));
        assertTrue(current.getBoolean("iscurrentversion"));
        assertEquals("100000", current.getString("org.id"));
        // The bill row is also keyed by the boid.
        DynamicObject bill = DataStore.find("homs_positionbill", version.getLong("boid"));
        assertEquals(version.getLong("id"), bill.getLong("hisnewversion"));
        assertEquals(version.getLong("workrole.id"), bill.getLong("workrole.id"));
        // The work role made on save must have a nonzero id.
        assertTrue(bill.getLong("workrole.id") != 0L);
    }

    @Test
    void positionsAreStoredAsVersionsFromTheirStartDate() {
        ListView tree = Positions.openTree();
        // Start dates ten days back and today are both accepted.
        assertTrue(Positions.add(tree, "100000", "Clerk", Positions.day(-10), 0L).isSuccess());
        assertTrue(Positions.add(tree, "100000", "Engineer", Positions.day(0), 0L).isSuccess());
        assertStored("Clerk", -10);
        assertStored("Engineer", 0);
        // a start after today is later than the date positions are assigned from
        OperationResult future = Positions.add(tree, "100000", "Planner", Positions.day(5), 0L);
        assertFalse(future.isSuccess());
        // Only the start of the message is compared.
        assertTrue(future.getAllErrorOrValidateInfo().get(0).getMessage().startsWith("生效日期不能晚于"));
        // The refused save writes no row at all under that name.
        assertTrue(DataStore.select("hbpm_positionhr", new QFilter("name", "=", "Planner")).isEmpty());
    }

    @Test
    void aTakenNumberOrADisabledParentIsRefused() {
        // positions made earlier: one holding the number the rule gives next, one disabled
        DataStore.insert("hbpm_positionhr", "id", 501L, "boid", 501L, "iscurrentversion", true, "number", "POSITIONBILL-000001",
                "name", "Old", "enable", "1");
        // Row 502 is disabled (enable 0) and is used as the parent for the second add.
        DataStore.insert("hbpm_positionhr", "id", 502L, "boid", 502L, "iscurrentversion", true, "number", "P502",
                "name", "Closed", "enable", "0");
        ListView tree = Positions.openTree();
        // The number rule gives POSITIONBILL-000001 next, which row 501 already holds, so this add
        // is refused.
        OperationResult taken = Positions.add(tree, "100000", "Clerk", Positions.day(0), 0L);
        OperationResult underDisabled = Positions.add(tree, "100000", "Helper", Positions.day(0), 502L);
        assertFalse(taken.isSuccess());
        assertEquals("POSITIONBILL-000001:编码已存在，请修改。", taken.getAllErrorOrValidateInfo().get(0).getMessage());
        assertFalse(underDisabled.isSuccess());
        assertEquals("Helper：上级岗位[Closed]不可用，请修改。", underDisabled.getAllErrorOrValidateInfo().get(0).getMessage());
        // Only the two seeded rows remain, and no bill is stored.
        assertEquals(2, DataStore.all("hbpm_positionhr").size());
        assertTrue(DataStore.all("homs_positionbill").isEmpty());
    }
}
