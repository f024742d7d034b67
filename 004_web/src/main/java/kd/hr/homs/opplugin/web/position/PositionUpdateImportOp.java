/*
 * Runs the position update import. It adds three import validators on top of the base ones. Inside
 * the operation transaction it picks out the imported rows whose iscurrentversion field reads
 * "false", sets their change type, and sends them to the bill service application as one batch
 * modify.
 */
package kd.hr.homs.opplugin.web.position;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionLoopValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionUpdateImptValidator;

public class PositionUpdateImportOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class's validators are kept, and the three import-specific ones are added after
        // them.
        super.onAddValidators(e);

        e.addValidator(new PositionUpdateImptValidator());
        e.addValidator((new JobLevelGradeRangeImportValidator()));
        e.addValidator(new PositionLoopValidator(new ArrayList(8), true));
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();

        DynamicObject[] positions = args.getDataEntities();
        List<DynamicObject> hisVersionPositions = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject position : positions) {
            // Putting the constant first means a null value gives false rather than a
            // NullPointerException, so such a row is treated as a current version and skipped.
            if ("false".equals(position.getString("iscurrentversion"))) {
                hisVersionPositions.add(position);
            }
        }

        // With no history-version rows the method returns before any service call, so a batch made
        // only of current versions changes nothing here.
        if (CollectionUtils.isEmpty(hisVersionPositions)) {
            return;
        }

        handlePosition(hisVersionPositions);

        // The change type was set on these same objects just before this call, so the batch modify
        // receives it.
        positionBillServiceApplication.batchModifyImptPosition(hisVersionPositions);
    }


    // 将历史版本岗位的变动类型设为导入变动
    private void handlePosition(List<DynamicObject> hisVersionPositions) {
        for (DynamicObject position : hisVersionPositions) {
            position.set("changetype", 1020L);
        }

    }

}
