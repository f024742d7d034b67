// Stand-in for the position module's job level/grade range check of imported new positions: a range is given whole or not at all.
package kd.hrmp.hbpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class JobLevelGradeRangeImportSaveCheck {
    /** The error of the row, or null: a lowest level without a highest one (or the reverse), likewise for grades. */
    public String check(DynamicObject position) {
        boolean levelHalf = (position.getDynamicObject("lowjoblevel") == null) != (position.getDynamicObject("highjoblevel") == null);
        boolean gradeHalf = (position.getDynamicObject("lowjobgrade") == null) != (position.getDynamicObject("highjobgrade") == null);
        if (levelHalf) {
            return ResManager.loadKDString("职级范围须同时填写最低职级和最高职级。", "JobLevelGradeRangeImportSaveCheck_1", "hrmp-hbpm-business");
        }
        if (gradeHalf) {
            return ResManager.loadKDString("职等范围须同时填写最低职等和最高职等。", "JobLevelGradeRangeImportSaveCheck_2", "hrmp-hbpm-business");
        }
        return null;
    }
}
