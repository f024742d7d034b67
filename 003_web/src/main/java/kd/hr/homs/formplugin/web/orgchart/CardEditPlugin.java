/*
 * Edits how an org chart card looks. The caller passes a needShowFields JSON object that maps card
 * field names to their current values. beforeBindData hides the controls of every known field not
 * in that map and fills the rest from the map's values. After a successful savecard operation, it
 * reads those same fields back from the model and returns them, with the id, to the parent form.
 * Dotted field paths such as parentorg.name map to control keys with underscores, and simplename
 * maps to the sname control.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Title CardEditPlugin
 * @Description 编辑组织架构卡片样式
 */
public class CardEditPlugin extends HRDataBaseEdit {

    /**
     * 所有卡片字段
     */
    private static final Set<String> ALL_CARDFIELDS;

    static {
        // These are the card fields the form can show or hide. Any field missing from this set is
        // never hidden by beforeBindData.
        ALL_CARDFIELDS = new HashSet<>();
        ALL_CARDFIELDS.add("name");
        ALL_CARDFIELDS.add("number");
        ALL_CARDFIELDS.add("simplename");
        ALL_CARDFIELDS.add("personname");
        ALL_CARDFIELDS.add("personavtor");
        ALL_CARDFIELDS.add("positionname");
        ALL_CARDFIELDS.add("personcount");
        ALL_CARDFIELDS.add("orgcount");
        ALL_CARDFIELDS.add("positioncount");
        ALL_CARDFIELDS.add("staffcount");
        ALL_CARDFIELDS.add("avaliablestaffcount");
        ALL_CARDFIELDS.add("establishmentdate");
        ALL_CARDFIELDS.add("belongcompany.name");
        ALL_CARDFIELDS.add("adminorglayer.name");
        ALL_CARDFIELDS.add("adminorgfunction.name");
        ALL_CARDFIELDS.add("adminorgtype.name");
        ALL_CARDFIELDS.add("parentorg.name");
        ALL_CARDFIELDS.add("corporateorg.name");
        ALL_CARDFIELDS.add("companyarea.name");
        ALL_CARDFIELDS.add("city.name");
        ALL_CARDFIELDS.add("workplace.name");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //接收传入时选中的字段
        String needShowFieldsStr = this.getView()
                .getFormShowParameter()
                .getCustomParam("needShowFields")
                .toString();
        // 将json转成map
        Map<String, Object> needShowFieldMap = JSONObject.parseObject(needShowFieldsStr, Map.class);
        List<String> allShowFields = new ArrayList<>(ALL_CARDFIELDS);
        //剔除需要显示的字段,剩下无需显示的字段
        allShowFields.removeAll(needShowFieldMap.keySet());
        // 不需要展示的字段设置不显示
        List<String> needNoShowFields = allShowFields.stream().map(dy -> dy.replace('.', '_')).collect(Collectors.toList());
        this.getView().setVisible(Boolean.FALSE, needNoShowFields.toArray(new String[0]));
        //卡片简称处理
        if (allShowFields.contains("simplename")) {
            this.getView().setVisible(Boolean.FALSE, "sname");
        }
        // 将需要展示的字段的值展示出来
        needShowFieldMap.forEach((fieldName, value) -> this.getModel().setValue("simplename".equals(fieldName) ? "sname" : fieldName.replace('.', '_'), value));
        //设置未修改数据标识
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only an explicitly failed result stops processing; a null operation result is treated
        // like success.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult()
                .isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "savecard":
                Map<String, Object> data = new HashMap<>();
                //接收传入时选中的字段
                String needShowFieldsStr = this.getView()
                        .getFormShowParameter()
                        .getCustomParam("needShowFields")
                        .toString();
                // 将json转成map
                Map<String, Object> needShowFieldMap;
                // The param is parsed again rather than kept from beforeBindData, so the field
                // list is the one the form was opened with.
                needShowFieldMap = JSONObject.parseObject(needShowFieldsStr, Map.class);
                //卡片选中的字段
                Set<String> needShowFields = needShowFieldMap.keySet();
                data.put("id", needShowFieldMap.get("id"));
                // Removing id from the key set also removes it from the map, so the loop below
                // handles only card fields.
                needShowFields.remove("id");
                //从界面拿数据
                for (String needShowField : needShowFields) {
                    if ("simplename".equals(needShowField)) {
                        data.put(needShowField, this.getModel().getValue("sname"));
                    } else if ("personavtor".equals(needShowField)) {
                        Object value = this.getModel().getDataEntity().get(needShowField.replace('.', '_'));
                        //转换为头像完整路径
                        value = HRImageUrlUtil.getImageFullUrl(value == null ? "" : value.toString());
                        data.put(needShowField, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
                    } else {
                        Object value = this.getModel().getDataEntity().get(needShowField.replace('.', '_'));
                        // Multilingual values are flattened to the current locale's string, so the
                        // parent form receives plain values.
                        data.put(needShowField, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
                    }
                }
                this.getView().returnDataToParent(data);
                // Clears the changed flag after returning data, so the form can close without a
                // prompt about unsaved data.
                this.getModel().setDataChanged(false);
                break;
            default:
        }
    }
}
