package kd.hr.homs.formplugin.web.orgchart;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/** What the org chart tests start from: orgs made by the fast add bill, the chart page. */
final class OrgChartPages {
    private OrgChartPages() {
    }

    /** A person adds a department under the parent org on the fast add bill and saves it; returns its boid. */
    static long addOrg(String name, long parent) {
        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        BaseView listView = Host.open(orgList, null);
        BillShowParameter addBill = new BillShowParameter();
        addBill.setFormId("homs_orgfastchgadd");
        addBill.setCustomParam("adminOrgTypeId", "1040");
        addBill.setCustomParam("parentorg", String.valueOf(parent));
        addBill.setCustomParam("master_org", "100000");
        BaseView bill = Host.open(addBill, listView);
        bill.getModel().setValue("name", name);
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.truncateDate(new Date()));
        if (!bill.invokeOperation("save").isSuccess()) {
            throw new IllegalStateException("the fast add bill of " + name + " was not saved");
        }
        return DataStore.select("haos_adminorgteam", new QFilter("name", "=", name)).get(0).getLong("boid");
    }

    static ListView openChart() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("homs_orgchart");
        return (ListView) Host.open(parameter, null);
    }

    /** The last data sent to the custom control, as the browser reads it. */
    static JSONObject lastSent(BaseView view, String control) {
        List<Object> sent = ((CustomControl) view.getControl(control)).getSentData();
        return JSON.parseObject(JSON.toJSONString(sent.get(sent.size() - 1)));
    }

    static JSONObject lastSent(BaseView view, String control, String dataFlag) {
        List<Object> sent = ((CustomControl) view.getControl(control)).getSentData();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (dataFlag.equals(((Map<?, ?>) sent.get(i)).get("orgChart"))) {
                return JSON.parseObject(JSON.toJSONString(sent.get(i)));
            }
        }
        return null;
    }
}
