/*
 * Save operation for position bills. It splits the batch into new bills and edits of existing ones
 * by whether hisnewversion is non-zero, and passes each group to PositionBillServiceApplication,
 * whose calls save the bills. The platform operation is flagged as cancelled afterwards.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.PositionBillSaveValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionBuBaseDataValidator;

/**
 * 职位单据保存操作类
 */
public class PositionBillSaveOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        addValidatorsEventArgs.addValidator(new PositionBillSaveValidator());
        addValidatorsEventArgs.addValidator(new PositionBuBaseDataValidator());
        addValidatorsEventArgs.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] positionBills = args.getDataEntities();
        PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
        // 根据历史新版本id是否存在判断是新增还是修改
        // is exist positionBill
        List<Long> positionIds = Arrays.stream(positionBills).filter(pos -> {
            return pos.getLong("hisnewversion") != 0L;
        }).map(positionBill -> {
            return positionBill.getLong("hisnewversion");
        }).collect(Collectors.toList());
        // save new data
        List<DynamicObject> newPositionBills = new ArrayList<>();
        // modify data
        List<DynamicObject> modifyPositionBills = new ArrayList<>();
        if (!CollectionUtils.isEmpty(positionIds)) {
            for (DynamicObject positionBill : positionBills) {
                // Example: bills with hisnewversion 0 and 55 give positionIds [55], so the 55 bill
                // is modified and the 0 bill is saved as new. contains is a linear search, so this
                // loop grows with the square of the batch size.
                if (positionIds.contains(positionBill.getLong("hisnewversion"))) {
                    modifyPositionBills.add(positionBill);
                } else {
                    newPositionBills.add(positionBill);
                }
            }
        } else {
            // No bill carries a version, so the whole batch is new. Arrays.asList returns a
            // fixed-size view, which works here because the list is only read afterwards.
            newPositionBills = Arrays.asList(positionBills);
        }
        if (!CollectionUtils.isEmpty(newPositionBills)) {
            positionBillServiceApplication.batchSavePositionBill(newPositionBills.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(modifyPositionBills)) {
            positionBillServiceApplication.batchModifyPositionBill(modifyPositionBills.toArray(new DynamicObject[0]));
        }
        // This is set only after both service calls return; if either one throws, this line is not
        // reached.
        args.setCancelOperation(true);
    }
}
