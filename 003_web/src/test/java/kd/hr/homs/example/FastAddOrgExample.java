/*
 * Runnable walk-through that resets DataStore, opens the admin org list, and then opens the fast
 * add bill under org 100000 with type 1040, using the list as parent. It names the org from the
 * first argument, or Sales if there is none, sets today as the establishment date, saves, and
 * prints the result. It then reads the admin org version rows with iscurrentversion 0 other than
 * boid 100000, and prints each one as IOrgMsgService returns it.
 */
package kd.hr.homs.example;

import java.util.Date;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.odc.homs.mservice.api.IOrgMsgService;
import kd.odc.homs.servicehelper.ServiceFactory;
import standin.DataStore;
import standin.form.Host;

/**
 * The example: the stand-in host opens the admin org list and, from it, the fast add org bill;
 * a person fills in a department and saves it; the new org is printed as IOrgMsgService returns it.
 */
public class FastAddOrgExample {

    public static void main(String[] args) {
        DataStore.reset();

        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        // The list view is passed as parent when the bill is opened, so the bill runs as a child
        // of the list.
        BaseView listView = Host.open(orgList, null);

        BillShowParameter addBill = new BillShowParameter();
        addBill.setFormId("homs_orgfastchgadd");
        addBill.setCustomParam("adminOrgTypeId", "1040");
        addBill.setCustomParam("parentorg", "100000");
        addBill.setCustomParam("master_org", "100000");
        BaseView bill = Host.open(addBill, listView);

        bill.getModel().setValue("name", args.length > 0 ? args[0] : "Sales");
        // truncateDate drops the time of day, so the establishment date is the start of today.
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.truncateDate(new Date()));
        OperationResult result = bill.invokeOperation("save");
        System.out.println("save: " + (result.isSuccess() ? "ok" : result.getAllErrorOrValidateInfo()));

        for (DynamicObject version : DataStore.select("haos_adminorgdetail",
                new QFilter("iscurrentversion", "=", "0"), new QFilter("boid", "!=", 100000L))) {
            // Each version id is passed to getOrgInfoByOrgVid; the returned map holds the org
            // under data.org and a code that is printed with it.
            Map<String, Object> info = ServiceFactory.getService(IOrgMsgService.class).getOrgInfoByOrgVid(version.getLong("id"));
            // The unchecked cast expects data to be a map holding a DynamicObject under org; any
            // other shape throws ClassCastException.
            @SuppressWarnings("unchecked")
            DynamicObject org = (DynamicObject) ((Map<String, Object>) info.get("data")).get("org");
            System.out.println("new org: " + org.getString("number") + " " + org.getString("name")
                    + ", parent " + org.getLong("parentorg") + ", type " + org.getLong("adminorgtype")
                    + ", from " + HRDateTimeUtils.format(org.getDate("bsed")) + " (code " + info.get("code") + ")");
        }
    }
}
