package kd.hr.homs.formplugin.web.orgdifftemp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import standin.DataStore;
import standin.form.Host;

/** What the org difference tests share: the platform's orgs a person made, and the org differences tree list. */
final class OrgDiffPages {
    /**
     * Only static helpers are held here, so nothing creates an instance.
     */
    private OrgDiffPages() {
    }

    /** The platform's org view 01, which the sync reads. */
    static DynamicObject platformView() {
        // The view gets id 1. platformOrg stores it both on the org's own structure entry and on
        // the separate structure row.
        return DataStore.insert("bos_org_viewschema", "id", 1L, "number", "01");
    }

    /** An admin org made on the platform, with its structure row in the view. */
    static void platformOrg(DynamicObject view, long id, String name, String number, long parent, int level, boolean leaf) {
        // Every org made here gets status C and a modifytime of now.
        DynamicObject org = DataStore.insert("bos_adminorg", "id", id, "name", new LocaleString(name), "number", number,
                "status", "C", "modifytime", new Date());
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        // get(0) is the entry added just above, because the org is new and has only that one
        // entry.
        org.getDynamicObjectCollection("structure").get(0).set("isfreeze", "0");
        DataStore.save(org);
        // Structure row ids are 100 plus the org id, so org 2 gets row 102. A parent of 0 marks a
        // root and stores no parent. Any other parent must already be saved, because it is looked
        // up by id.
        DataStore.insert("bos_adminorg_structure", "id", 100L + id, "org", org, "view", view, "isfreeze", "0",
                "parent", parent == 0L ? null : DataStore.find("bos_adminorg", parent), "level", level, "isleaf", leaf);
    }

    /**
     * This is the tree list over the same bill form that openList uses.
     */
    static ListView openTreeList() {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("homs_orgdifftreelist");
        list.setBillFormId("homs_orgdifftemp");
        return (ListView) Host.open(list, null);
    }

    /** The org differences' plain list (no tree), as a person opens it from the menu. */
    static ListView openList() {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("homs_orgdifftemp_list");
        list.setBillFormId("homs_orgdifftemp");
        return (ListView) Host.open(list, null);
    }

    /** The group 100000 with Sales (and Sales East below it) and Finance, synced from the tree list as a person does. */
    static ListView syncFourOrgs() {
        DynamicObject view = platformView();
        // Parents are made before their children, because platformOrg finds the parent by its id.
        platformOrg(view, 100000L, "Group", "G01", 0L, 1, false);
        platformOrg(view, 2L, "Sales", "S01", 100000L, 2, false);
        platformOrg(view, 3L, "Sales East", "S02", 2L, 3, true);
        platformOrg(view, 4L, "Finance", "F01", 100000L, 2, true);
        ListView list = openTreeList();
        list.invokeOperation("tblsyn");
        // Nothing is synced until the confirm is answered Yes.
        list.answerConfirm("tblsyn", MessageBoxResult.Yes);
        return list;
    }

    /** The operation's messages, one a line. */
    static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder();
        // Errors and validation infos are joined so that a failed assert shows why it failed.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(info.getMessage()).append('\n');
        }
        return text.toString();
    }
}
