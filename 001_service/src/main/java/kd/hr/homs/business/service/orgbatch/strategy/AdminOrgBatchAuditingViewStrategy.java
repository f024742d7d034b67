/*
 * Lays out a bill form for the in-approval status D: view mode, the four bill-toolbar buttons
 * hidden, and hidePanel called for the right split panel. It then applies either the
 * operation-column layout or the detail-row layout with batch buttons hidden. It matches the
 * audited strategy except that isEdit also requires the onlyView custom parameter.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 组织批量审核中策略实现类
 */
public class AdminOrgBatchAuditingViewStrategy implements IAdminOrgBatchViewStrategy{
    @Override
    public void handleViewElement(IFormView formView) {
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
        // Even in the edit layout the bill status stays VIEW; only the row-operation controls
        // change.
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
        // Adds a third test to the wftask and parent-entity checks: onlyView must be the
        // Boolean.FALSE instance, which autoboxed false and Boolean.valueOf(false) both yield; a
        // missing parameter gives null and so the read-only layout.
        return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                && !formView.getParentView().getEntityId().equals("wf_approvalpage_bac")
                && Boolean.FALSE ==formView.getFormShowParameter().getCustomParams().get("onlyView");
    }
}
