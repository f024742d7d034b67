/*
 * During the save transaction, and after the base operation's own begin-transaction step, each
 * bill being saved is passed one at a time to the shared OrgBatchBillSaveHelper instance.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;

/**
 * 批量组织调整单保存：把页面各页签的分录写入 homs_batchorgentity
 */
public class AdminOrgBatchBillSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(dataEntity);
        }
    }
}
