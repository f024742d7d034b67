// Stand-in's print host: runs a form's print plug-ins for one pk as the platform prints (beforeLoadData, then loadCustomData per custom data source) and keeps the rows.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * The print template is the "print" object of the form's metadata:
 * {"print": {"entity": "...", "plugins": ["class", ...], "datasources": {"name": ["field key", ...]}}}
 * ("entity" defaults to the form's entity). The main data source selects the row whose id is the pk.
 */
public final class Print {
    private Print() {
    }

    /** Prints the pk's row of the form: the rows each custom data source got from the plug-ins, by data source name. */
    public static Map<String, List<DataRowSet>> run(String formId, Object pk) {
        JSONObject template = Metadata.get(formId).getJSONObject("print");
        if (template == null) {
            template = new JSONObject();
        }
        String entity = template.getString("entity");
        if (entity == null) {
            entity = Metadata.entityOf(formId);
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        JSONArray names = template.getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                plugins.add(create(String.valueOf(name)));
            }
        }
        List<CustomDataSource> customs = new ArrayList<>();
        JSONObject sources = template.getJSONObject("datasources");
        if (sources != null) {
            for (Map.Entry<String, Object> e : sources.entrySet()) {
                List<String> fields = new ArrayList<>();
                for (Object f : (JSONArray) e.getValue()) {
                    fields.add(String.valueOf(f));
                }
                customs.add(new CustomDataSource(e.getKey(), fields));
            }
        }

        MainDataSource main = new MainDataSource(entity, entity, new QFilter("id", "=", pkValue(pk)));
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.beforeLoadData(new BeforeLoadDataEvent(main));
        }
        Map<String, List<DataRowSet>> rows = new LinkedHashMap<>();
        for (CustomDataSource source : customs) {
            for (AbstractPrintPlugin plugin : plugins) {
                plugin.beforeLoadData(new BeforeLoadDataEvent(source));
            }
            CustomDataLoadEvent evt = new CustomDataLoadEvent(source);
            for (AbstractPrintPlugin plugin : plugins) {
                plugin.loadCustomData(evt);
            }
            rows.put(source.getName(), evt.getCustomDataRows());
        }
        return rows;
    }

    /** A pk given as digits (a page's custom parameter) is the entity's long id. */
    private static Object pkValue(Object pk) {
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static AbstractPrintPlugin create(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className, true, loader == null ? Print.class.getClassLoader() : loader);
            return (AbstractPrintPlugin) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("print plug-in " + className + " cannot be created", e);
        }
    }
}
