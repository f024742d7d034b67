/*
 * Declares the control keys the layout strategies toggle and the two-method contract the context
 * calls: handleViewElement applies a layout, and isEdit tells a strategy whether the editable
 * layout applies.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.form.IFormView;

/**
 * @Description 组织批量转审核策略基类
 */
public interface IAdminOrgBatchViewStrategy {
    String PARENT = "parent";
    /**
     * 保存
     */
    String BAR_SAVE = "bar_save";
    /**
     * 提交
     */
    String BAR_SUBMIT= "bar_submit";
    /**
     * 提交并生效
     */
    String BAR_SUBMIT_EFFECT= "bar_submiteffect";
    /**
     * 撤销
     */
    String BAR_UN_SUBMIT= "bar_unsubmit";
    /**
     *操作列-新增
     */
    String OPERATION_COLUMN_AP_ADD= "operationcolumnap_add";
    /**
     *操作列-上级变更
     */
    String OPERATION_COLUMN_AP_PARENT = "operationcolumnap_parent";
    /**
     *操作列-信息变更
     */
    String OPERATION_COLUMN_AP_INFO ="operationcolumnap_info";
    /**
     *操作列-停用
     */
    String OPERATION_COLUMN_AP_DISABLE= "operationcolumnap_disable";
    /**
     * 分录工具栏面板
     */
    String ENTRY_ENTITY_BAR_FLEX= "entryentity_bar_flex";
    /**
     * 明细行新增
     */
    String OPERATION_DETAIL_ADD= "operationdetail_add";
    /**
     * 明细行信息变更
     */
    String OPERATION_DETAIL_INFO= "operationdetail_info";
    /**
     * 明细行上级变更
     */
    String OPERATION_DETAIL_PARENT = "operationdetail_parent";
    String CREATE_MAGIC = "create_magic";
    /**
     * 批量操作按钮
     */
    String[] BATCH_OPERATE_BUTTON = new String[]{"org_add", "info_chg", "parent_chg", "org_disable", "toolbarap","del_row"};
    /**
     * 四个批量按钮面板
     */
    String FLEX_PANEL_AP4 = "flexpanelap4";

    /**
     * 设置界面元素信息
     * @param formView  formView
     */
    void handleViewElement(IFormView formView);

    /**
     * 编辑流程标记
     * @param formView formView
     * @return Boolean
     */
    default Boolean isEdit(IFormView formView) {
        // Only the audited, in-approval and submitted strategies override isEdit and call it; the
        // save, resubmit and discard strategies neither override nor call it, so this default does
        // not affect them.
        return Boolean.TRUE;
    }
}
