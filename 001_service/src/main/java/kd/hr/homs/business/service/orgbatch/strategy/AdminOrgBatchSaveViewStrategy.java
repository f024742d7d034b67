/*
 * Lays out a bill form for the saved status A. It reads the bill id from the model, then checks
 * whether that bill is stored in homs_orgbatchchgbill and whether the user may modify that entity.
 * The form becomes read-only only when the bill is stored and the user lacks permission. Every
 * other case gets the editable layout, with save, operation-column actions, the entry toolbar and
 * the batch buttons shown. After either branch, submit and submit-and-take-effect are shown and
 * unsubmit is hidden.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

/**
 * @Description 组织批量转审核保存策略实现类
 */
public class AdminOrgBatchSaveViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        long id = formView.getModel().getDataEntity().getLong("id");
        boolean isExist = AdminOrgBatchChgHelper.dataExistFromDB(id,"homs_orgbatchchgbill" );
        boolean isHasModifyPerm = AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill");
        // Example: a new bill (isExist false) opened by a user without modify permission still
        // takes the else branch and is editable; only a stored bill combined with no permission
        // gives VIEW.
        if(isExist && !isHasModifyPerm){
            BillView billView = (BillView) formView;
            billView.setBillStatus(BillOperationStatus.VIEW);
            //保存
            formView.setVisible(Boolean.FALSE, BAR_SAVE);
            formView.setVisible(Boolean.TRUE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
            formView.setVisible(Boolean.FALSE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO,OPERATION_COLUMN_AP_DISABLE);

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
            formView.setVisible(Boolean.TRUE,BATCH_OPERATE_BUTTON);
        }
        formView.setVisible(Boolean.TRUE, BAR_SUBMIT);
        formView.setVisible(Boolean.FALSE, BAR_UN_SUBMIT);
        formView.setVisible(Boolean.TRUE, BAR_SUBMIT_EFFECT);
    }
}
