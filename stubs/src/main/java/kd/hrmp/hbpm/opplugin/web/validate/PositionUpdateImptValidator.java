// Stand-in for the position module's import check for position corrections: the version exists and its range is not reversed.
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import standin.DataStore;

/** Each version row ("false" iscurrentversion) must name a stored position version, and start no later than it ends. */
public class PositionUpdateImptValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            if (!"false".equals(row.getString("iscurrentversion"))) {
                continue;
            }
            String number = row.getString("number");
            DynamicObject stored = row.getLong("id") == 0L ? null : DataStore.find("hbpm_positionhr", row.getLong("id"));
            if (stored == null || stored.getBoolean("iscurrentversion")) {
                addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s：要更新的职位版本不存在。",
                        "PositionUpdateImptValidator_1", "hrmp-hbpm-opplugin"), number));
            }
            Date bsed = row.getDate("bsed");
            Date bsled = row.getDate("bsled");
            if (bsed != null && bsled != null && HRDateTimeUtils.dayBefore(bsled, bsed)) {
                addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s：生效日期不能晚于失效日期。",
                        "PositionUpdateImptValidator_2", "hrmp-hbpm-opplugin"), number));
            }
        }
    }
}
