/*
 * Operation plugin for the position change action. It registers the change, loop and base-data
 * validators. In the transaction it hands the bills to PositionBillServiceApplication, whose calls
 * save the bills themselves, and marks the platform operation as cancelled. The option variable
 * changetype chooses between property change and relation change.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.PositionBillChangeValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionLoopValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionBuBaseDataValidator;

/**
 * @功能描述:职位异动操作插件
 */
public class PositionBillChangeOp extends HRCoreBaseBillOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        addValidatorsEventArgs.addValidator(new PositionBillChangeValidator());
        addValidatorsEventArgs.addValidator(new PositionLoopValidator(new ArrayList<>(8), false));
        addValidatorsEventArgs.addValidator(new PositionBuBaseDataValidator());
        // This runs after every addValidator call, so it also reaches the validators registered by
        // the superclass. A validator added below this line would keep its own bill-number
        // setting.
        addValidatorsEventArgs.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        args.setCancelOperation(true);
        DynamicObject[] positionBills = args.getDataEntities();
        PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
        // With no changetype option the default propertychange is used. Any other value, not only
        // a relation-specific one, falls into the relation branch.
        String changeType = this.getOption().getVariableValue("changetype", "propertychange");
        // 如果是属性异动
        if (HRStringUtils.equals(changeType, "propertychange")) {
            positionBillServiceApplication.batchChangePosition(positionBills);
        } else {
            positionBillServiceApplication.batchChangePositionRelation(positionBills);
        }
    }
}
