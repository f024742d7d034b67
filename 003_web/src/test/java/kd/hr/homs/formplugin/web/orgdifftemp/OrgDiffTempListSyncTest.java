/*
 * Tests the sync operation on the org difference lists, which copies the platform's admin orgs
 * into difference rows and structure rows. Before each test, the setup clears the shared static
 * DataStore and seeds three platform orgs: a root with two children. Each test opens a list,
 * invokes "tblsyn" and then answers its confirm with Yes. Only that answer writes anything. A
 * later sync updates existing rows in place after the platform orgs are edited.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** A person syncs the platform's admin orgs into the org differences from their list. */
class OrgDiffTempListSyncTest {
    /**
     * Platform view the seeded orgs are attached to; rebuilt before every test.
     */
    private DynamicObject view;

    @BeforeEach
    void seed() {
        // Without this reset, rows from an earlier test would remain, and the exact counts of 3
        // below would fail.
        DataStore.reset();
        view = OrgDiffPages.platformView();
        // Root org with id 100000, parent 0 and level 1; the two children below name it as parent
        // at level 2.
        OrgDiffPages.platformOrg(view, 100000L, "Group", "G01", 0L, 1, false);
        OrgDiffPages.platformOrg(view, 2L, "Sales", "S01", 100000L, 2, true);
        OrgDiffPages.platformOrg(view, 3L, "Finance", "F01", 100000L, 2, true);
    }

    @Test
    void syncAfterTheConfirmMakesDifferenceRowsTheListShows() {
        ListView list = OrgDiffPages.openTreeList();
        // The tree list starts empty because nothing has been synced yet.
        assertTrue(list.getRows().isEmpty());

        // Invoking the operation only raises a confirm whose callback id is the operation key; the
        // store stays untouched until it is answered.
        list.invokeOperation("tblsyn");
        assertEquals("tblsyn", list.confirms.get(0).get("callBackId"));
        assertTrue(DataStore.all("homs_orgdifftemp").isEmpty(), "nothing is synced before the person agrees");

        list.answerConfirm("tblsyn", MessageBoxResult.Yes);

        // One difference row per seeded platform org, keyed by the platform org id.
        assertEquals(3, DataStore.all("homs_orgdifftemp").size());
        DynamicObject sales = DataStore.find("homs_orgdifftemp", 2L);
        assertEquals("Sales", sales.getString("name"));
        assertEquals(100000L, sales.getLong("parentorg.id"));
        assertEquals("0", sales.getString("enable"));
        String group = DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", 100000L)).get(0).getString("structlongnumber");
        String salesLong = DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", 2L)).get(0).getString("structlongnumber");
        // A child's long number is its parent's long number, then "!", then its own part. So if
        // the root's long number were "G", Sales' would be "G!" followed by its part.
        assertTrue(salesLong.startsWith(group + "!"), salesLong);

        // the root is already an HR admin org: it is marked existing and enabled, and the list leaves it out
        assertEquals("E", DataStore.find("homs_orgdifftemp", 100000L).getString("status"));
        assertEquals("1", DataStore.find("homs_orgdifftemp", 100000L).getString("enable"));
        // Collects the ids the tree list shows; the root is expected to be missing.
        Set<Long> shown = new HashSet<>();
        for (DynamicObject row : list.getRows()) {
            shown.add(row.getLong("id"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(2L, 3L)), shown);
        // Matches the success message by substring and prints all notifications if none matches.
        assertTrue(list.notifications.stream().anyMatch(n -> String.valueOf(n).contains("\u540c\u6b65\u6210\u529f")), list.notifications.toString());

        // on the platform Sales is renamed and moved under Finance; the next sync updates its row and moves its structure
        String salesNumber = DataStore.find("homs_orgdifftemp", 2L).getString("structnumber");
        DynamicObject renamed = DataStore.find("bos_adminorg", 2L);
        renamed.set("name", new LocaleString("Sales North"));
        renamed.set("modifytime", new Date());
        DataStore.save(renamed);
        // Structure record 102 is the one this test edits to re-parent Sales.
        DynamicObject structure = DataStore.find("bos_adminorg_structure", 102L);
        structure.set("parent", DataStore.find("bos_adminorg", 3L));
        // Level 3 because the new parent, Finance, sits at level 2.
        structure.set("level", 3);
        DataStore.save(structure);
        list.invokeOperation("tblsyn");
        list.answerConfirm("tblsyn", MessageBoxResult.Yes);
        // The re-sync updates rows in place, so the count stays at 3 with no duplicates.
        assertEquals(3, DataStore.all("homs_orgdifftemp").size());
        assertEquals("Sales North", DataStore.find("homs_orgdifftemp", 2L).getString("name"));
        assertEquals(3L, DataStore.find("homs_orgdifftemp", 2L).getLong("parentorg.id"));
        String finance = DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", 3L)).get(0).getString("structlongnumber");
        DynamicObject moved = DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", 2L)).get(0);
        assertEquals(3L, moved.getLong("parentorg.id"));
        // The long number is rebuilt from Finance's long number plus Sales' structnumber, which
        // was captured before the move and does not change.
        assertEquals(finance + "!" + salesNumber, moved.getString("structlongnumber"));
    }

    @Test
    void anOrgMovedToTheTopLevelBecomesARootOfItsOwn() {
        ListView list = OrgDiffPages.openTreeList();
        list.invokeOperation("tblsyn");
        list.answerConfirm("tblsyn", MessageBoxResult.Yes);
        // Captured before the move so the re-rooted long number can be checked against it.
        String salesNumber = DataStore.find("homs_orgdifftemp", 2L).getString("structnumber");

        // on the platform Sales leaves the group and stands at the top level
        DynamicObject structure = DataStore.find("bos_adminorg_structure", 102L);
        // A null parent with level 1 puts Sales at the top level.
        structure.set("parent", null);
        structure.set("level", 1);
        DataStore.save(structure);
        list.invokeOperation("tblsyn");
        list.answerConfirm("tblsyn", MessageBoxResult.Yes);

        // Having no parent reads as id 0, the same value the seeded root uses.
        assertEquals(0L, DataStore.find("homs_orgdifftemp", 2L).getLong("parentorg.id"));
        DynamicObject moved = DataStore.select("homs_orgdiffstruct", new QFilter("adminorg", "=", 2L)).get(0);
        // As a root, its long number is only its own structnumber, with no "!" prefix.
        assertEquals(salesNumber, moved.getString("structlongnumber"));
        assertEquals(1, moved.getInt("level"));
    }

    @Test
    void thePlainListSyncsAndRefreshesToo() {
        // Opens the list without the tree.
        ListView list = OrgDiffPages.openList();
        list.invokeOperation("tblsyn");
        list.answerConfirm("tblsyn", MessageBoxResult.Yes);

        assertEquals(3, DataStore.all("homs_orgdifftemp").size());
        assertTrue(list.notifications.stream().anyMatch(n -> String.valueOf(n).contains("\u540c\u6b65\u6210\u529f")), list.notifications.toString());
        // without a tree, the list shows the synced rows whether enabled or not
        Set<Long> shown = new HashSet<>();
        for (DynamicObject row : list.getRows()) {
            shown.add(row.getLong("id"));
        }
        // Unlike the tree list, this list includes the root, whose enable value is "1".
        assertEquals(new HashSet<>(java.util.Arrays.asList(100000L, 2L, 3L)), shown);
    }
}
