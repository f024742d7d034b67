package kd.hr.homs.formplugin.web.orgbatch;

import java.util.Date;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/**
 * What a person does before and around the batch change bill, as steps the bill's tests share:
 * orgs made through the fast add bill, the bill opened from its page, orgs picked in its pick lists.
 */
final class BatchBillPages {
    private BatchBillPages() {
    }

    /** A person adds a department under the parent through the fast add bill; returns the org's current version id. */
    static long fastAddOrg(String name, long parentId) {
        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        BaseView listView = Host.open(orgList, null);
        BillShowParameter addBill = new BillShowParameter();
        addBill.setFormId("homs_orgfastchgadd");
        addBill.setCustomParam("adminOrgTypeId", "1040");
        addBill.setCustomParam("parentorg", String.valueOf(parentId));
        addBill.setCustomParam("master_org", "100000");
        BaseView bill = Host.open(addBill, listView);
        bill.getModel().setValue("name", name);
        bill.getModel().setValue("establishmentdate", today());
        OperationResult result = bill.invokeOperation("save");
        if (!result.isSuccess()) {
            throw new IllegalStateException("fast add of " + name + " failed: " + result.getAllErrorOrValidateInfo());
        }
        return currentOrg(name).getLong("id");
    }

    static DynamicObject currentOrg(String name) {
        List<DynamicObject> orgs = DataStore.select("haos_adminorgdetail", new QFilter("name", "=", name),
                new QFilter("iscurrentversion", "=", "1"));
        return orgs.get(0);
    }

    static Date today() {
        return HRDateTimeUtils.truncateDate(new Date());
    }

    /** A person opens a new batch change bill and fills its org and effective date. */
    static BaseView newBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        BaseView bill = Host.open(parameter, null);
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today());
        return bill;
    }

    /** A person opens a stored bill. */
    static BaseView openBill(long billId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        parameter.setPkId(billId);
        return Host.open(parameter, null);
    }

    /** A person runs the bill's operation that opens a pick list, picks the orgs and returns them. */
    static void pick(BaseView bill, String operationKey, Object... orgIds) {
        bill.invokeOperation(operationKey);
        ListView list = (ListView) lastChild(bill);
        list.selectRows(orgIds);
        list.invokeOperation("returndata");
    }

    static BaseView lastChild(BaseView view) {
        return (BaseView) view.childViews.get(view.childViews.size() - 1);
    }

    static List<DynamicObject> storedRows(long billId) {
        return DataStore.select("homs_batchorgentity", new QFilter("billid", "=", billId));
    }
}
