/*
 * Position list plugin that adds a change-record button, refreshes after an enable operation
 * succeeds, and replaces both hyperlink clicks and row double-clicks with its own open flow. That
 * flow checks that the record still exists in hbpm_positionhr. It then opens homs_positionbill
 * read-only in a new main tab if the user holds a specific permission, and otherwise shows an
 * error. Subclasses add parameters through subBindShowParameter.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.formplugin.web.position.PositionList;

public class PositionEntityList extends PositionList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加变更记录点击监听
        this.addClickListeners("changerecord");
    }

    /**
     * 列表操作点击事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // This operation only opens the homs_positionchangerecord list in a new main tab. The
            // operation itself is not cancelled here.
            case "donothing_changerecord":
                ListShowParameter lsp = new ListShowParameter();
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setBillFormId("homs_positionchangerecord");
                this.getView().showForm(lsp);
                break;

            default:
                break;
        }
    }

    /**
     * 列表单据操作后事件(listview工具条上的操作)
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 处理启用岗位业务
        if (HRStringUtils.equals(operateKey, "enablepos")) {
            // The list refreshes only when at least one position was enabled. A null or empty
            // success list leaves the view as it is.
            List<Object> successList = args.getOperationResult().getSuccessPkIds();
            if (successList != null && successList.size() > 0) {
                ListView listView = (ListView) this.getView();
                listView.refresh();
            }
        }
    }

    /**
     * 列表超链点击事件
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true); // 拦截默认事件。
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource(); // 获取超链列表对象
        Object primaryKeyValue = list.getFocusRowPkId(); // 获取当前超链行ID
        clickDataDeal(primaryKeyValue);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The default double-click is always cancelled. In lookup mode the row is handed back
        // through returndata instead of opening the position.
        evt.setCancel(true);
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        if (parameter.isLookUp()) {
            // 调用查询控件操作，触发后续回传事件
            this.getView().invokeOperation("returndata");
            return;
        }
        ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        clickDataDeal(primaryKeyValue);
    }


    /**
     * 校验数据是否存在
     * @param primaryKeyValue  待校验数据的id
     */
    private void clickDataDeal(Object primaryKeyValue) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // Existence is checked against hbpm_positionhr, while the page that opens is
        // homs_positionbill.
        boolean existsFlag = serviceHelper.isExists(primaryKeyValue);
        if (existsFlag) {
            showPositionPage();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "PositionEntityList_1", "odc-homs-formplugin", new Object[0]));
        }
    }

    /**
     * 打开岗位查看页面
     */
    private void showPositionPage() {
        IListView listview = (IListView) this.getView();
        // 查看详情 权限控制
        String positionId = listview.getFocusRowPkId().toString();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_positionbill");
        // The page id is the position id plus this list's page id, for example 1001_xyz.
        showParameter.setPageId(positionId + '_' + getView().getPageId());
        // 岗位ID
        showParameter.setCustomParam("position", positionId);
        showParameter.setCustomParam("operationStatus", "readOnly");
        // 子类补充页面参数
        subBindShowParameter(showParameter, listview);
        // 查看岗位 传递false代表仅查看岗位(false)
        showParameter.setCustomParam("hasPositionBill", "false");
        // 获取当前线程的用户
        long currUserId = RequestContext.get().getCurrUserId();
        // 根据用户id、表单id查看表示，查询是否有查看按钮的权限
        boolean hasViewPerm = PermissionServiceHelper.hasSpecificPerm(currUserId, "homs", "homs_positionbill", "47150e89000000ac");
        // Without this specific permission nothing opens; only the error notification is shown.
        if (hasViewPerm) {
            // 设置具有权限
            showParameter.setHasRight(true);
            // Formats with Locale.ROOT and puts the selected row's name in place of %s.
            String caption = String.format(Locale.ROOT, ResManager.loadKDString("岗位 - %s", "PositionEntityList_2",
                    "odc-homs-formplugin", new Object[0]), listview.getCurrentSelectedRowInfo().getName());

            showParameter.setCaption(caption);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("无\"岗位申请单\"的\"查看\"权限，请联系管理员。", "PositionEntityList_3",
                    "odc-homs-formplugin", new Object[0]));
        }

    }

    /**
     * Empty hook. Subclasses such as the history list override it to add their own custom
     * parameters.
     */
    protected void subBindShowParameter(BillShowParameter showParameter, IListView listview) {
    }

}
