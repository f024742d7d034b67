/*
 * Provides helpers for the chart tests: one opens the org chart list page, and the others read
 * what a page's custom control was last sent.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import standin.form.Host;

/** What the org chart tests start from: the chart page. */
final class OrgChartPages {
    private OrgChartPages() {
    }

    static ListView openChart() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("homs_orgchart");
        return (ListView) Host.open(parameter, null);
    }

    /** The last data sent to the custom control, as the browser reads it. */
    static JSONObject lastSent(BaseView view, String control) {
        List<Object> sent = ((CustomControl) view.getControl(control)).getSentData();
        // Round-tripping through fastjson text gives the tests a JSONObject, the shape the browser
        // receives, whatever map type the page sent.
        return JSON.parseObject(JSON.toJSONString(sent.get(sent.size() - 1)));
    }

    static JSONObject lastSent(BaseView view, String control, String dataFlag) {
        List<Object> sent = ((CustomControl) view.getControl(control)).getSentData();
        // Walks back from the newest entry and returns the latest one whose orgChart value equals
        // dataFlag, or null if none matches. Each entry is cast to Map.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (dataFlag.equals(((Map<?, ?>) sent.get(i)).get("orgChart"))) {
                return JSON.parseObject(JSON.toJSONString(sent.get(i)));
            }
        }
        return null;
    }
}
