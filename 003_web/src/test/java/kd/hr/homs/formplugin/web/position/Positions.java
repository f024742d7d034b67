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
    static final long DAY = 24L * 3600 * 1000;

    private Positions() {
    }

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
        return (BaseView) view.childViews.get(view.childViews.size() - 1);
    }

    /** A position saved from a new bill of the org: its name, start date and (0: none) parent. */
    static OperationResult add(ListView tree, String adminOrgId, String name, Date bsed, long parent) {
        BaseView bill = newBill(tree, adminOrgId);
        bill.getModel().setValue("name", name);
        bill.getModel().setValue("bsed", bsed);
        if (parent != 0L) {
            bill.getModel().setValue("parent", parent);
        }
        return bill.invokeOperation("save");
    }

    /** A department saved under the root org from the fast add org bill, as a person makes one; its id. */
    static long addDepartment(String name) {
        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        BaseView listView = Host.open(orgList, null);
        kd.bos.bill.BillShowParameter addBill = new kd.bos.bill.BillShowParameter();
        addBill.setFormId("homs_orgfastchgadd");
        addBill.setCustomParam("adminOrgTypeId", "1040");
        addBill.setCustomParam("parentorg", "100000");
        addBill.setCustomParam("master_org", "100000");
        BaseView bill = Host.open(addBill, listView);
        bill.getModel().setValue("name", name);
        bill.getModel().setValue("establishmentdate", day(-30));
        if (!bill.invokeOperation("save").isSuccess()) {
            throw new IllegalStateException("department " + name + " not saved");
        }
        return standin.DataStore.select("haos_adminorgdetail", new kd.bos.orm.query.QFilter("name", "=", name),
                new kd.bos.orm.query.QFilter("iscurrentversion", "=", "1")).get(0).getLong("id");
    }
}
