package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import standin.DataStore;

/** The org differences tree list: the tree from root 100000; clicking a node, searching and clicking a row. */
class OrgDiffTreeListTest {
    @BeforeEach
    void seed() {
        DataStore.reset();
        // the difference rows come from the sync a person runs on the same page
        OrgDiffPages.syncFourOrgs();
    }

    /**
     * These are the ids of the rows the list currently shows.
     */
    private static Set<Long> shown(ListView list) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * This is the id of the node that has focus in the tree.
     */
    private static Object focus(ListView list) {
        return list.<TreeView>getControl("treeview").getTreeState().getFocusNode().get("id");
    }

    @Test
    void treeFromTheRootAndNodeClickSearchAndRowClickFollowTheOrgs() {
        ListView list = OrgDiffPages.openTreeList();
        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getNodes().get(0);
        // Node ids are the org ids written as strings.
        assertEquals("100000", root.getId());
        Set<String> children = new HashSet<>();
        for (TreeNode child : root.getChildren()) {
            children.add(child.getId());
        }
        // At first only the root's direct children are loaded. Sales East (3) is loaded later.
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
        // A search that finds nothing leaves the focus where it was.
        assertEquals("3", focus(list));

        list.clickNode("2");
        assertEquals("2", focus(list));
        // Clicking Sales lists Sales and the row below it.
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), shown(list));

        // a row clicked in the list is focused in the tree; the list stays
        list.clickRow(3L);
        assertEquals("3", focus(list));
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), shown(list));
    }
}
