package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import standin.DataStore;
import standin.form.Host;

/** The org differences tree list: the tree from root 100000; clicking a node, searching and clicking a row. */
class OrgDiffTreeListTest {
    private DynamicObject view;

    @BeforeEach
    void seed() {
        DataStore.reset();
        view = DataStore.insert("bos_org_viewschema", "id", 1L, "number", "01");
        platformOrg(100000L, "Group", "G01", 0L, 1, false);
        platformOrg(2L, "Sales", "S01", 100000L, 2, false);
        platformOrg(3L, "Sales East", "S02", 2L, 3, true);
        platformOrg(4L, "Finance", "F01", 100000L, 2, true);
        // the difference rows come from the sync a person runs on the same page
        ListView first = openTreeList();
        first.invokeOperation("tblsyn");
        first.answerConfirm("tblsyn", MessageBoxResult.Yes);
    }

    private void platformOrg(long id, String name, String number, long parent, int level, boolean leaf) {
        DynamicObject org = DataStore.insert("bos_adminorg", "id", id, "name", new LocaleString(name), "number", number,
                "status", "C", "modifytime", new Date());
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        org.getDynamicObjectCollection("structure").get(0).set("isfreeze", "0");
        DataStore.save(org);
        DataStore.insert("bos_adminorg_structure", "id", 100L + id, "org", org, "view", view, "isfreeze", "0",
                "parent", parent == 0L ? null : DataStore.find("bos_adminorg", parent), "level", level, "isleaf", leaf);
    }

    private static ListView openTreeList() {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("homs_orgdifftreelist");
        list.setBillFormId("homs_orgdifftemp");
        return (ListView) Host.open(list, null);
    }

    private static Set<Long> shown(ListView list) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static Object focus(ListView list) {
        return list.<TreeView>getControl("treeview").getTreeState().getFocusNode().get("id");
    }

    @Test
    void treeFromTheRootAndNodeClickSearchAndRowClickFollowTheOrgs() {
        ListView list = openTreeList();
        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("100000", root.getId());
        Set<String> children = new HashSet<>();
        for (TreeNode child : root.getChildren()) {
            children.add(child.getId());
        }
        assertEquals(new HashSet<>(Arrays.asList("2", "4")), children);
        // the root is focused when the page opens: its direct subordinates not yet in HR are listed
        assertEquals(new HashSet<>(Arrays.asList(2L, 4L)), shown(list));

        // Sales East is not in the tree yet: the search loads the path to it, focuses and clicks it
        assertEquals(null, tree.find("3"));
        list.search("East");
        assertEquals("3", focus(list));
        assertEquals("2", tree.find("3").getParentid());
        assertEquals(new HashSet<>(Arrays.asList(3L)), shown(list));

        // the search reaches only the rows the tree may show (not yet in HR): the root is not found
        list.search("Group");
        assertEquals("3", focus(list));

        list.clickNode("2");
        assertEquals("2", focus(list));
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), shown(list));

        // a row clicked in the list is focused in the tree; the list stays
        list.clickRow(3L);
        assertEquals("3", focus(list));
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), shown(list));
    }
}
