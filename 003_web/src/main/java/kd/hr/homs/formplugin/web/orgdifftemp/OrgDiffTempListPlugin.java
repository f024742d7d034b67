/*
 * Drives the list of change-request records. It narrows rows by list type and permission, fills
 * the parent-org filter with permitted orgs, and runs a sync only after confirmation. The sync
 * takes two steps: beforeDoOperation for tblsyn opens a confirm dialog, and confirmCallBack on a
 * Yes result calls the sync helper, invokes refresh and shows a success notice. The refresh then
 * reaches afterDoOperation, which refocuses and reloads the tree.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;
import kd.hr.homs.business.service.utils.OrgDiffPermHelper;

/**
 * <p>
 *
 * @desc 行政组织变更申请单(单据)-列表插件
 * </p>
 */

public class OrgDiffTempListPlugin extends HRDataBaseList {
    /**
     * Used both as the sync operation key and as the callback id of its confirm dialog.
     */
    private static final String SYN = "tblsyn";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        setParentNameCommonFilter(args);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //tree 控制只显示生效的
        if (this.getModel().getDataEntityType().getName().equals("homs_orgdifftreelist")){
            event.getQFilters().add(new QFilter("status", "=", "C").and("isfreeze", "=", "0"));
            event.setOrderBy("enable,number desc");
        } else {
            //非树形列表去掉生效状态的过滤
            List<QFilter> collect = event.getQFilters().stream().filter(qFilter ->
                    qFilter.getProperty().equals("enable")).collect(Collectors.toList());
            collect.forEach(event.getQFilters()::remove);
        }

        //列表数据进行权限控制（主管责任单位设置）
        event.getQFilters().add(OrgDiffPermHelper.getPermOrgIdQFilter());
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //作为基础单据在其他业务单据选择时，隐藏“是否显示已失效”按钮
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            this.getView().setVisible(false,"isshowdisabled");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The operation itself is not cancelled here; the sync only runs from confirmCallBack.
        if (SYN.equals(operateKey)) {
            ConfirmCallBackListener yes = new ConfirmCallBackListener(SYN, this);
            getView().showConfirm(ResManager.loadKDString("\u5c06\u540c\u6b65\u82cd\u7a79\u7cfb\u7edf\u670d\u52a1\u4e91\u7684\u884c\u653f\u7ec4\u7ec7\uff0c\u786e\u5b9a\u5417\uff1f","OrgDiffTempListPlugin_0",
                            "odc-homs-formplugin",new Object[0]),
                    MessageBoxOptions.OKCancel, yes);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Refresh focuses the root node before reloading the tree. The cast assumes the view is a
        // ListView with a tree. Enable reloads only the billlistap grid.
        if ("refresh".equals(operateKey)) {
            //1、聚焦根节点 2、刷新树
            ITreeListView treeListView = ((ListView)this.getView()).getTreeListView();
            treeListView.focusRootNode();
            treeListView.refreshTreeView();
        } else if ("enable".equals(operateKey)){
            BillList billlistap = this.getControl("billlistap");
            billlistap.refreshData();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (SYN.equals(event.getCallBackId())) {
            int n = event.getResult().getValue();
            // The sync runs synchronously before the refresh, so the list reloads with the synced
            // data; answers other than Yes do nothing.
            if (n == MessageBoxResult.Yes.getValue()) {
                //同步行政组织数据
                SynPlatform2HrHelper.synTransfer(0);
                //执行成功刷新列表界面
                this.getView().invokeOperation("refresh");
                //提示信息：同步成功
                this.getView().showSuccessNotification(ResManager.loadKDString("\u540c\u6b65\u6210\u529f\u3002",
                        "OrgDiffTempListPlugin_1", "odc-homs-formplugin",new Object[0]));
            }
        }
    }

    /**
     * set parentName filter Info
     * 非总部管理员时，上级组织名称过滤项的下拉选项赋值为拥有权限的组织。
     * @param args
     */
    private void setParentNameCommonFilter(FilterContainerInitArgs args) {
        // Without all-org permission, the options of the parentorg.name filter are replaced by one
        // option per loaded org. Each option copies every locale entry of the org name, left empty
        // when the name is null, and uses the adminorg id string as its value. The filter column
        // must exist and be a CommonFilterColumn.
        PermOrgInfo permOrgInfo = getPermOrgInfo();
        if (permOrgInfo.hasAllPerm == false) {
            FilterColumn filterColumn = args.getFilterColumn("parentorg.name");
            List<ComboItem> comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
            comboItems.clear();
            //非总部管理员，下拉选项丰富为有权限的行政组织
            Arrays.stream(permOrgInfo.dynamicObjects).map(dy -> {
                ComboItem item = new ComboItem();
                LocaleString localeString = new LocaleString();
                Optional.ofNullable(dy.getLocaleString("adminorg.name")).ifPresent(iLocaleString -> {
                    iLocaleString.forEach(localeString::setItem);
                });
                item.setCaption(localeString);
                item.setValue(dy.getString("adminorg.id"));
                return item;
            }).forEach(comboItems::add);
        }
    }

    /**
     * When the user has all-org permission, dynamicObjects stays null. Otherwise the permitted
     * admin orgs are loaded from homs_orgdiffstruct with their id and name, with no ordering.
     */
    private PermOrgInfo getPermOrgInfo() {
        PermOrgInfo permOrgInfo = new PermOrgInfo();
        HasPermOrgResult hasPermOrg = OrgDiffPermHelper.getHasPermOrg();
        if (hasPermOrg.hasAllOrgPerm()) {
            //总部管理员
            permOrgInfo.hasAllPerm = true;
        } else {
            permOrgInfo.hasAllPerm = false;
            //查询有权限的行政组织
            QFilter permOrgIdQFilter = new QFilter("adminorg.id", "in", hasPermOrg.getHasPermOrgs());
            permOrgInfo.dynamicObjects = BusinessDataServiceHelper.load("homs_orgdiffstruct", "adminorg.id, adminorg.name", new QFilter[]{permOrgIdQFilter}, null, 20);
        }
        return permOrgInfo;
    }

    /**
     * Callers read dynamicObjects only when hasAllPerm is false, the one case in which it is
     * filled.
     */
    static class PermOrgInfo {
        boolean hasAllPerm;
        DynamicObject[] dynamicObjects;
    }


}
