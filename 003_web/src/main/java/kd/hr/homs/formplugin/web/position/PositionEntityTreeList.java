/*
 * Tree list of positions that takes over the new operation. The focused tree node is treated as
 * the admin org, checked against the user's data rule, and then used to open a new position bill
 * in a new main tab. The permission check joins the data rule with the node id and asks whether a
 * matching admin org exists in haos_adminorghr. The class also builds a floating dialog parameter
 * for a tree filter form anchored to btntreefilter.
 */
package kd.hr.homs.formplugin.web.position;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.formplugin.web.position.PositionTreeList;

public class PositionEntityTreeList extends PositionTreeList {

    /**
     * 按钮点击事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("new", operateKey)) {
            Object currentId = this.getTreeModel().getCurrentNodeId();
            // With no node selected, nothing opens and no message is shown, but the operation is
            // still cancelled below.
            if (currentId != null) {
                // A node whose id string is empty is treated as having no admin org to use, so the
                // create-org error is shown.
                if (HRStringUtils.isEmpty(currentId.toString())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先创建行政组织。", "PositionEntityTreeList_1",
                            "odc-homs-formplugin", new Object[0]));
                } else {
                    Long focusNodeId = Long.valueOf(currentId.toString());
                    QFilter adminOrg = PositionPermissionUtil.getDataRuleForBdProp(RequestContext.get().getCurrUserId());
                    boolean hasOrgPerm = this.isHasOrgPerm(focusNodeId, adminOrg);
                    if (!hasOrgPerm) {
                        this.getView().showErrorNotification(ResManager.loadKDString("没有当前行政组织的查看权限，请先授权。", "PositionEntityTreeList_4",
                                "odc-homs-formplugin", new Object[0]));
                    } else {
                        this.showNewPositionPage(focusNodeId);
                    }
                }
            }
            // The standard new operation is cancelled in every branch, so the only new page is the
            // one opened by showNewPositionPage.
            args.setCancel(true);
        }
    }

    private boolean isHasOrgPerm(Long focusNodeId, QFilter adminOrg) {
        // A null data rule means no restriction, so every node passes.
        if (adminOrg == null) {
            return true;
        }
        // The node id is ANDed onto the rule, so the check passes only if the focused org itself
        // satisfies the rule.
        adminOrg.and(new QFilter("id", "=", focusNodeId));
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorghr");
        return hrBaseServiceHelper.isExists(adminOrg);
    }

    /**
     * Builds a 140 by 50 pixel floating form for homs_orgmdtreefilter, placed to the right of
     * btntreefilter.
     */
    public FormShowParameter showAdminOrgTreeFilterDialog(){
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("homs_orgmdtreefilter");
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用。","PositionEntityTreeList_2",
                "odc-homs-formplugin",new Object[0]));
        return formShowParameter;
    }

    /**
     * 打开新增岗位页面
     */
    private void showNewPositionPage(Long focusNodeId) {
        // Repeats the caller's null check. The org id is passed as a string, for example 100
        // becomes "100".
        if (focusNodeId != null) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("homs_positionbill");
            // 新增岗位
            showParameter.setCaption(ResManager.loadKDString("新增岗位", "PositionEntityTreeList_3",
                    "odc-homs-formplugin", new Object[0]));
            showParameter.setCustomParam("operationStatus", "new");
            // 传递树节点对应的行政组织
            showParameter.setCustomParam("adminorg", focusNodeId + "");
            this.getView().showForm(showParameter);
        }
    }

}
