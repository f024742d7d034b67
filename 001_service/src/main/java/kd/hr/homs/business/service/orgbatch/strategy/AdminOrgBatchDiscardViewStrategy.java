/*
 * Lays out a bill form for the discarded status F as read-only in every case: view mode, all
 * bill-toolbar buttons and the entry toolbar hidden, detail-row actions shown and operation-column
 * actions hidden.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

/**
 * @Description 组织批量转审核废弃策略实现类
 */
public class AdminOrgBatchDiscardViewStrategy implements IAdminOrgBatchViewStrategy{
    /**
     * No isEdit call here, so whether the form sits in a workflow task has no effect on the
     * layout.
     */
    @Override
    public void handleViewElement(IFormView formView) {
        //保存
        formView.setVisible(Boolean.FALSE, BAR_SAVE);
        //提交
        formView.setVisible(Boolean.FALSE, BAR_SUBMIT);
        //撤销
        formView.setVisible(Boolean.FALSE, BAR_UN_SUBMIT);
        //提交并生效
        formView.setVisible(Boolean.FALSE, BAR_SUBMIT_EFFECT);
        formView.setVisible(Boolean.FALSE, ENTRY_ENTITY_BAR_FLEX);
        BillView billView = (BillView) formView;
        billView.setBillStatus(BillOperationStatus.VIEW);
        formView.setVisible(Boolean.TRUE, OPERATION_DETAIL_ADD, OPERATION_DETAIL_INFO, OPERATION_DETAIL_PARENT);
        formView.setVisible(Boolean.FALSE, OPERATION_COLUMN_AP_ADD, OPERATION_COLUMN_AP_PARENT,
                OPERATION_COLUMN_AP_INFO,OPERATION_COLUMN_AP_DISABLE);
    }
}
