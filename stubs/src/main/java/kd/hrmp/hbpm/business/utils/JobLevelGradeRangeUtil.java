// Stand-in for the position module's job level/grade range handling on position forms: range texts, the range picker, pick list limits, and ranges in imported rows.
package kd.hrmp.hbpm.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * A position's level range is lowjoblevel..highjoblevel (hbjm_joblevelhr rows ordered by
 * joblevelseq), its grade range lowjobgrade..highjobgrade (hbjm_jobgradehr, jobgradeseq). The
 * form shows each range as text ("low-high") in joblevelrange / jobgraderange; clicking one
 * opens the range picker (hbpm_jobrangeselect), which returns {"low": id, "high": id}.
 */
public class JobLevelGradeRangeUtil {
    private static final JobLevelGradeRangeUtil INSTANCE = new JobLevelGradeRangeUtil();
    private static final String LEVEL_RANGE = "joblevelrange";
    private static final String GRADE_RANGE = "jobgraderange";
    private static final String RANGE_FORM = "hbpm_jobrangeselect";

    public static JobLevelGradeRangeUtil getInstance() {
        return INSTANCE;
    }

    private static String low(String range) {
        return LEVEL_RANGE.equals(range) ? "lowjoblevel" : "lowjobgrade";
    }

    private static String high(String range) {
        return LEVEL_RANGE.equals(range) ? "highjoblevel" : "highjobgrade";
    }

    private static String entity(String range) {
        return LEVEL_RANGE.equals(range) ? "hbjm_joblevelhr" : "hbjm_jobgradehr";
    }

    private static String seq(String range) {
        return LEVEL_RANGE.equals(range) ? "joblevelseq" : "jobgradeseq";
    }

    private static String rangeOf(String field) {
        if ("lowjoblevel".equals(field) || "highjoblevel".equals(field)) {
            return LEVEL_RANGE;
        }
        if ("lowjobgrade".equals(field) || "highjobgrade".equals(field)) {
            return GRADE_RANGE;
        }
        return null;
    }

    /** The F7 listener hears the pick lists of the four range ends. */
    public void registerListener(IFormView view, IFormPlugin plugin, BeforeF7SelectListener listener) {
        for (String key : new String[]{"lowjoblevel", "highjoblevel", "lowjobgrade", "highjobgrade"}) {
            Control control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    public void afterBindData(AbstractFormDataModel model, IFormView view) {
        model.beginInit();
        try {
            showRange(model, LEVEL_RANGE);
            showRange(model, GRADE_RANGE);
        } finally {
            model.endInit();
        }
    }

    /** A click on a range text opens the range picker with the current ends; its close comes back to the plug-in. */
    public void click(IDataModel model, IFormView view, String key, IFormPlugin plugin) {
        if (!LEVEL_RANGE.equals(key) && !GRADE_RANGE.equals(key)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RANGE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("rangetype", key);
        parameter.setCustomParam("low", idOf(model.getValue(low(key))));
        parameter.setCustomParam("high", idOf(model.getValue(high(key))));
        parameter.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(parameter);
    }

    /** A changed range end refreshes its range text. */
    public void propertyChanged(IDataModel model, IFormView view, String key) {
        String range = rangeOf(key);
        if (range != null) {
            showRange(model, range);
        }
    }

    /** The picker's answer sets both ends of its range. */
    public void closedCallBack(IDataModel model, Map<String, Object> returnData, String actionId) {
        if (returnData == null || (!LEVEL_RANGE.equals(actionId) && !GRADE_RANGE.equals(actionId))) {
            return;
        }
        model.setValue(low(actionId), returnData.get("low"));
        model.setValue(high(actionId), returnData.get("high"));
        showRange(model, actionId);
    }

    /** The pick list of one end offers enabled rows on the right side of the other end. */
    public void beforeF7Select(BeforeF7SelectEvent event, IDataModel model, IFormView view) {
        String field = event.getProperty() == null ? null : event.getProperty().getName();
        String range = rangeOf(field);
        if (range == null) {
            return;
        }
        event.addCustomQFilter(new QFilter("enable", "=", "1"));
        boolean isLow = field.equals(low(range));
        Object other = model.getValue(isLow ? high(range) : low(range));
        if (other instanceof DynamicObject) {
            int otherSeq = ((DynamicObject) other).getInt(seq(range));
            event.addCustomQFilter(new QFilter(seq(range), isLow ? "<=" : ">=", otherSeq));
        }
    }

    /** An imported range text ("low-high", by number or name) sets the row's two ends. */
    public void beforeImportData(DynamicObject row, Map<String, Object> sourceData) {
        if (row == null || sourceData == null) {
            return;
        }
        for (String range : new String[]{LEVEL_RANGE, GRADE_RANGE}) {
            Object text = sourceData.get(range);
            if (!(text instanceof String) || !((String) text).contains("-")) {
                continue;
            }
            String[] ends = ((String) text).split("-", 2);
            DynamicObject lowRow = find(entity(range), ends[0].trim());
            DynamicObject highRow = find(entity(range), ends[1].trim());
            if (lowRow != null && highRow != null) {
                row.set(low(range), lowRow);
                row.set(high(range), highRow);
            }
        }
    }

    private static DynamicObject find(String entity, String numberOrName) {
        List<DynamicObject> rows = DataStore.select(entity, new QFilter("number", "=", numberOrName));
        if (rows.isEmpty()) {
            rows = DataStore.select(entity, new QFilter("name", "=", numberOrName));
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void showRange(IDataModel model, String range) {
        Object lowValue = model.getValue(low(range));
        Object highValue = model.getValue(high(range));
        String text = lowValue instanceof DynamicObject && highValue instanceof DynamicObject
                ? ((DynamicObject) lowValue).getString("name") + "-" + ((DynamicObject) highValue).getString("name") : "";
        model.setValue(range, text);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
