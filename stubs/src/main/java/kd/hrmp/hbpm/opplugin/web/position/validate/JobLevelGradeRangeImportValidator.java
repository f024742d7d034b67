// Stand-in for the position module's job level/grade range check of imported positions: the lowest is not above the highest.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeImportSaveCheck;

/**
 * Levels are ordered by their joblevelseq, grades by their jobgradeseq: the lowest level
 * (lowjoblevel) must not come after the highest (highjoblevel), likewise for grades. With a save
 * check, its rule applies too.
 */
public class JobLevelGradeRangeImportValidator extends HRDataBaseValidator {
    private final JobLevelGradeRangeImportSaveCheck saveCheck;

    public JobLevelGradeRangeImportValidator() {
        this(null);
    }

    public JobLevelGradeRangeImportValidator(JobLevelGradeRangeImportSaveCheck saveCheck) {
        this.saveCheck = saveCheck;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            if (saveCheck != null) {
                String msg = saveCheck.check(row);
                if (msg != null) {
                    addFatalErrorMessage(data, msg);
                }
            }
            if (reversed(row.getDynamicObject("lowjoblevel"), row.getDynamicObject("highjoblevel"), "joblevelseq")) {
                addFatalErrorMessage(data, ResManager.loadKDString("最低职级不能高于最高职级。", "JobLevelGradeRangeImportValidator_1",
                        "hrmp-hbpm-opplugin"));
            }
            if (reversed(row.getDynamicObject("lowjobgrade"), row.getDynamicObject("highjobgrade"), "jobgradeseq")) {
                addFatalErrorMessage(data, ResManager.loadKDString("最低职等不能高于最高职等。", "JobLevelGradeRangeImportValidator_2",
                        "hrmp-hbpm-opplugin"));
            }
        }
    }

    private static boolean reversed(DynamicObject low, DynamicObject high, String seqField) {
        return low != null && high != null && low.getInt(seqField) > high.getInt(seqField);
    }
}
