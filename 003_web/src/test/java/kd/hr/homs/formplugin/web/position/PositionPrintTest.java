/*
 * Prints a saved child position from its bill and checks the single "position" data row. The row
 * holds the name, the bill number, the admin org's name, the parent shown as org name and parent
 * name joined by " | ", and the leader flag.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import standin.DataStore;

class PositionPrintTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * The current version of the named position; it must already be saved.
     */
    private static DynamicObject current(String name) {
        return DataStore.select("hbpm_positionhr", new QFilter("name", "=", name), new QFilter("iscurrentversion", "=", "1")).get(0);
    }

    private static String text(DataRowSet row, String field) {
        return String.valueOf(row.get(field));
    }

    @Test
    void theBillPrintsItsPositionWithTheParentsOrgAndTheLeaderFlag() {
        ListView tree = Positions.openTree();
        Positions.add(tree, "100000", "Head", Positions.day(-10), 0L);
        Positions.add(tree, "100000", "Clerk", Positions.day(-10), current("Head").getLong("id"));
        tree.refresh();
        tree.clickLink("name", current("Clerk").getPkValue());
        BaseView bill = Positions.last(tree);
        // Printing fills bill.printed with one map per print job, keyed by data source.
        bill.invokeOperation("printbill");

        Map<String, List<DataRowSet>> printed = bill.printed.get(0);
        assertEquals(1, printed.get("position").size());
        DataRowSet row = printed.get("position").get(0);
        assertEquals("Clerk", text(row, "name"));
        // Head's bill is saved first and Clerk's second, so Clerk's number ends in 000002.
        assertEquals("POSITIONBILL-000002", text(row, "number"));
        assertEquals("集团", text(row, "adminorg.name"));
        assertEquals("集团 | Head", text(row, "parent.name"));
        assertEquals("否", text(row, "isleader"));
        // the page keeps its own data after printing the position
        assertEquals(0L, bill.getModel().getDataEntity().getLong("id"));
    }
}
