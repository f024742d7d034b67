package kd.hr.homs.formplugin.web.position;

import java.util.Date;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.form.Host;

/** What a person does in the tests of this package: opens the position tree and adds positions from it. */
final class Positions {
    /**
     * One day in milliseconds. It is a long, so fromToday * DAY does not overflow int.
     */
    static final long DAY = 24L * 3600 * 1000;

    private Positions() {
    }

    /**
     * The date fromToday days from now, cut to the start of its day. For example, day(-10) is
     * midnight ten days ago.
     */
    static Date day(int fromToday) {
        return HRDateTimeUtils.truncateDate(new Date(System.currentTimeMillis() + fromToday * DAY));
    }

    static ListView openTree() {
        ListShowParameter tree = new ListShowParameter();
        tree.setFormId("homs_position");
        tree.setBillFormId("hbpm_positionhr");
        return (ListView) Host.open(tree, null);
    }

    /** Clicks the org in the tree, clicks new and gets the bill page that opened. */
    static BaseView newBill(ListView tree, String adminOrgId) {
        tree.clickNode(adminOrgId);
        tree.invokeOperation("new");
        return last(tree);
    }

    static BaseView last(BaseView view) {
        // The page opened last is the last child view.
        return (BaseView) view.childViews.get(view.childViews.size() - 1);
    }

    /** A position saved from a new bill of the org: its name, start date and (0: none) parent. */
    static OperationResult add(ListView tree, String adminOrgId, String name, Date bsed, long parent) {
        BaseView bill = newBill(tree, adminOrgId);
        bill.getModel().setValue("name", name);
        bill.getModel().setValue("bsed", bsed);
        // Zero means no parent, so the field is left untouched.
        if (parent != 0L) {
            bill.getModel().setValue("parent", parent);
        }
        return bill.invokeOperation("save");
    }

    /** A department under the root org as the org module stores one (its rows and its place in the tree); its id. */
    static long addDepartment(long id, String name) {
        Date from = day(-30);
        Date to = HRDateTimeUtils.truncateDate(new Date(32503593600000L));
        // Two rows each are inserted under boid id: id itself is the current version and id + 1 a
        // past one. The structure rows take id + 10, so addDepartment(800) inserts 800, 801, 810
        // and 811.
        for (long row : new long[]{id, id + 1}) {
            standin.DataStore.insert("haos_adminorgdetail", "id", row, "boid", id, "iscurrentversion", row == id, "datastatus", "1",
                    "number", "D" + id, "name", name, "enable", "1", "initstatus", "2", "bsed", from, "bsled", to,
                    "establishmentdate", from, "parentorg", 100000L, "org", 100000L, "adminorgtype", 1040L);
            standin.DataStore.insert("haos_adminorgstruct", "id", row + 10, "boid", id + 10, "iscurrentversion", row == id,
                    "datastatus", "1", "enable", "1", "initstatus", "2", "bsed", from, "bsled", to, "adminorg", id,
                    "parentorg", 100000L, "structlongnumber", "100000000000!" + id, "level", 2);
        }
        return id;
    }
}
