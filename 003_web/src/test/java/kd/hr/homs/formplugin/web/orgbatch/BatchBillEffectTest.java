package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

public class BatchBillEffectTest {

    private long sales;
    private long east;
    private long west;
    private long old;
    private BaseView bill;

    @BeforeEach
    public void setUp() {
        DataStore.reset();
        sales = addOrg("Sales", 100000L);
        east = addOrg("East", sales);
        west = addOrg("West", 100000L);
        old = addOrg("Old", 100000L);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("homs_orgbatchchgbill_list");
        list.setBillFormId("homs_orgbatchchgbill");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        bill = Host.open(parameter, Host.open(list, null));
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", HRDateTimeUtils.truncateDate(new Date()));
        bill.getModel().setValue("billno", "BATCH-9");
    }

    @Test
    public void explore() {
        bill.customEvent("customcontrolap", "info_chg", orgList(versionId(east), 0L));
        BaseView info = lastChild();
        info.getModel().setValue("name", "East Sales");
        assertTrue(info.invokeOperation("save").isSuccess());
        bill.customEvent("customcontrolap", "disable_org", orgList(versionId(old), 0L));
        BaseView dis = lastChild();
        assertTrue(dis.invokeOperation("save").isSuccess());
        dis.close();
        bill.customEvent("customcontrolap", "parent_chg", orgList(versionId(sales), 0L));
        BaseView par = lastChild();
        par.<EntryGrid>getControl("entryentity").selectRows(0);
        par.getModel().setValue("parentorg", versionId(west), 0);
        assertTrue(par.invokeOperation("save").isSuccess());

        OperationResult r = bill.invokeOperation("donothing_submiteffect");
        System.out.println("dn " + r.isSuccess() + r.getAllErrorOrValidateInfo() + " confirms " + bill.confirms + " notifs " + bill.notifications);
        bill.answerConfirm("effect_confirm", MessageBoxResult.Yes);
        System.out.println("notifs " + bill.notifications + " results " + bill.shownResults);
        for (OperationResult sr : bill.shownResults) {
            sr.getAllErrorOrValidateInfo().forEach(e -> System.out.println("  ERR " + e.getMessage()));
        }
        System.out.println("bill " + DataStore.select("homs_orgbatchchgbill"));
        for (DynamicObject d : DataStore.select("haos_adminorgdetail")) {
            System.out.println(d.getLong("id") + " bo " + d.getLong("boid") + " cur " + d.get("iscurrentversion") + " " + d.getString("name") + " parent " + d.getLong("parentorg.id") + " en " + d.get("enable") + " ds " + d.get("datastatus") + " " + d.getDate("bsed") + "-" + d.getDate("bsled"));
        }
        for (DynamicObject d : DataStore.select("haos_adminorgstruct")) {
            System.out.println("struct " + d.getLong("adminorg.id") + " cur " + d.get("iscurrentversion") + " " + d.getString("structlongnumber") + " ds " + d.get("datastatus") + " " + d.getDate("bsed"));
        }
    }

    private BaseView lastChild() {
        return (BaseView) bill.childViews.get(bill.childViews.size() - 1);
    }

    private static String orgList(long orgVid, long parentVid) {
        return "{\"orgList\":[{\"orgId\":" + orgVid + ",\"parentId\":" + parentVid + "}]}";
    }

    private static long addOrg(String name, long parentBoId) {
        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        BillShowParameter addBill = new BillShowParameter();
        addBill.setFormId("homs_orgfastchgadd");
        addBill.setCustomParam("adminOrgTypeId", "1040");
        addBill.setCustomParam("parentorg", String.valueOf(parentBoId));
        addBill.setCustomParam("master_org", "100000");
        BaseView fastAdd = Host.open(addBill, Host.open(orgList, null));
        fastAdd.getModel().setValue("name", name);
        fastAdd.getModel().setValue("establishmentdate", HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(new Date()), -30));
        OperationResult result = fastAdd.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        return DataStore.select("haos_adminorgdetail", new QFilter("iscurrentversion", "=", "1"),
                new QFilter("name", "=", name)).get(0).getLong("boid");
    }

    private static long versionId(long boId) {
        return DataStore.select("haos_adminorgdetail", new QFilter("iscurrentversion", "=", "0"),
                new QFilter("boid", "=", boId)).get(0).getLong("id");
    }
}
