// Stand-in for the position module's business unit base data check: base data a position refers to must be usable (not disabled).
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Base data is shared with every business unit in the stand-in, so what remains to check is
 * that each referenced row (position type, classification, group, key position, deputy type,
 * workplace, job) is not disabled (enable "0").
 */
public class PositionBuBaseDataValidator extends AbstractValidator {
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("positiontype", "职位类型");
        FIELDS.put("positionclassify", "职位分类");
        FIELDS.put("group", "职位族");
        FIELDS.put("keyposition", "关键职位");
        FIELDS.put("deputytype", "副职类型");
        FIELDS.put("workplace", "工作地");
        FIELDS.put("job", "职务");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            for (Map.Entry<String, String> field : FIELDS.entrySet()) {
                DynamicObject ref = row.getDynamicObject(field.getKey());
                if (ref != null && "0".equals(ref.getString("enable"))) {
                    addFatalErrorMessage(data, String.format(ResManager.loadKDString("%1$s：%2$s“%3$s”已禁用，请重新选择。",
                            "PositionBuBaseDataValidator_1", "hrmp-hbpm-opplugin"), row.getString("number"), field.getValue(),
                            ref.getString("name")));
                }
            }
        }
    }
}
