/*
 * Lays out a bill form for a status whose approval is finished. It forces the bill into view mode,
 * hides the save, submit, unsubmit and submit-and-take-effect buttons, and calls hidePanel for the
 * right side of the split container. The isEdit override then picks the row controls: inside a
 * workflow task it shows the entry toolbar and operation-column actions, and anywhere else it
 * shows detail-row actions and hides the batch buttons. The context registers this class for
 * status codes C and E.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 组织批量审核通过|组织批量转审核通过策略实现类
 */
public class AdminOrgBatchAuditViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        // The cast assumes the view is a BillView; any other IFormView implementation throws
        // ClassCastException here.
        BillView billView = (BillView) formView;
        billView.setBillStatus(BillOperationStatus.VIEW);
        //保存
        formView.setVisible(Boolean.FALSE, BAR_SAVE);
        //提交
        formView.setVisible(Boolean.FALSE, BAR_SUBMIT);
        //撤销
        formView.setVisible(Boolean.FALSE, BAR_UN_SUBMIT);
        //提交并生效
        formView.setVisible(Boolean.FALSE, BAR_SUBMIT_EFFECT);
        SplitContainer splitContainer = formView.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.right, false);
        if (isEdit(formView)) {
            formView.setVisible(Boolean.TRUE,ENTRY_ENTITY_BAR_FLEX);
            formView.setVisible(Boolean.TRUE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO,OPERATION_COLUMN_AP_DISABLE);
            formView.setVisible(Boolean.FALSE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
        } else {
            formView.setVisible(Boolean.FALSE,BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.FALSE,FLEX_PANEL_AP4);
            formView.setVisible(Boolean.FALSE,OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                    OPERATION_COLUMN_AP_INFO,OPERATION_COLUMN_AP_DISABLE);
            formView.setVisible(Boolean.TRUE,OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
        }
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // True only when the form was opened from the wftask app and the parent view's entity is
        // not wf_approvalpage_bac; because && short-circuits, getParentView is reached only for
        // wftask forms.
        return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                && !formView.getParentView().getEntityId().equals("wf_approvalpage_bac");
    }
}
