/*
 * Lays out a bill form for the submitted status B: save, submit and submit-and-take-effect are
 * hidden, unsubmit is shown, and hidePanel is called for the right split panel. Through its isEdit
 * override it then sets the bill status itself. In the editable case it chooses EDIT with
 * operation-column actions and the entry toolbar; otherwise it chooses VIEW with detail-row
 * actions shown and batch buttons hidden.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 组织批量转审核已提交策略实现类
 */
public class AdminOrgBatchSubmitViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        formView.setVisible(Boolean.FALSE, BAR_SAVE);
        //提交
        formView.setVisible(Boolean.FALSE, BAR_SUBMIT);
        //撤销
        formView.setVisible(Boolean.TRUE, BAR_UN_SUBMIT);
        //提交并生效
        formView.setVisible(Boolean.FALSE, BAR_SUBMIT_EFFECT);
        SplitContainer splitContainer = formView.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.right, false);
        // Unlike the other strategies that call isEdit, this one switches the bill status as well
        // as the row controls.
        if (isEdit(formView)) {
            BillView billView = (BillView) formView;
            billView.setBillStatus(BillOperationStatus.EDIT);
            formView.setVisible(Boolean.FALSE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
            formView.setVisible(Boolean.TRUE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO, OPERATION_COLUMN_AP_DISABLE);
            formView.setVisible(Boolean.TRUE, ENTRY_ENTITY_BAR_FLEX);
        } else {
            BillView billView = (BillView) formView;
            billView.setBillStatus(BillOperationStatus.VIEW);
            formView.setVisible(Boolean.TRUE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
            formView.setVisible(Boolean.FALSE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO, OPERATION_COLUMN_AP_DISABLE);
            formView.setVisible(Boolean.FALSE, BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.FALSE, FLEX_PANEL_AP4);
        }
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // Unlike the audited strategies there is no parent-view check; onlyView must be the
        // Boolean.FALSE instance, so an absent parameter gives the read-only branch.
        return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                && Boolean.FALSE == formView.getFormShowParameter().getCustomParams().get("onlyView");
    }
}
