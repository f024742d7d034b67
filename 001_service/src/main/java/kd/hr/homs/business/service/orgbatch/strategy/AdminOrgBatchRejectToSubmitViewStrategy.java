/*
 * Lays out a bill form for status G, a bill returned for resubmission, and chooses between view
 * and edit by the user's modify permission on homs_orgbatchchgbill. Without that permission the
 * bill is read-only, with detail-row actions shown and batch buttons hidden. With it the bill is
 * editable, with save, operation-column actions and the entry toolbar shown. In both cases submit
 * and submit-and-take-effect end up visible and unsubmit hidden.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

/**
 * @Description 组织批量转审核待提交策略实现类
 */
public class AdminOrgBatchRejectToSubmitViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        boolean isHasModifyPerm = AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill");
        if(!isHasModifyPerm){
            BillView billView = (BillView) formView;
            billView.setBillStatus(BillOperationStatus.VIEW);
            //保存
            formView.setVisible(Boolean.FALSE, BAR_SAVE);
            formView.setVisible(Boolean.TRUE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
            formView.setVisible(Boolean.FALSE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO,OPERATION_COLUMN_AP_DISABLE);

            // The String[] fills the varargs parameter, so all six batch button keys are hidden in
            // one call.
            formView.setVisible(Boolean.FALSE,BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.FALSE,FLEX_PANEL_AP4);
        }else{
            BillView billView = (BillView) formView;
            billView.setBillStatus(BillOperationStatus.EDIT);
            formView.setVisible(Boolean.TRUE, BAR_SAVE);
            formView.setVisible(Boolean.FALSE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
            formView.setVisible(Boolean.TRUE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO,OPERATION_COLUMN_AP_DISABLE);
            formView.setVisible(Boolean.TRUE,ENTRY_ENTITY_BAR_FLEX);
        }
        // Runs after the branch, so a user without modify permission still sees the submit
        // buttons.
        formView.setVisible(Boolean.TRUE, BAR_SUBMIT);
        formView.setVisible(Boolean.FALSE, BAR_UN_SUBMIT);
        formView.setVisible(Boolean.TRUE, BAR_SUBMIT_EFFECT);
    }
}
