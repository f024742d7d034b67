/*
 * Sorts the list by modification time, newest first. Clicking a row's hyperlink opens the related
 * homs_positionbill read-only in a new main tab instead of the default action. If the record can
 * no longer be found, an error is shown instead.
 */
package kd.hr.homs.formplugin.web.position;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;

public class PositionChangeListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 根据修改时间排序
        String commonOrderBy = "modifytime desc";
        e.setOrderBy(commonOrderBy);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first suppresses the default hyperlink handling; the rest of the method
        // replaces it.
        args.setCancel(true);
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        // The primary key is cast to Long. When findById returns null, the error notification is
        // shown and nothing opens.
        DynamicObject position = PositionBillQueryRepository.getInstance().findById((Long) primaryKeyValue);
        if (position != null) {
            IListView listview = (IListView) this.getView();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(listview.getFocusRowPkId());
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setFormId("homs_positionbill");
            // The page id joins the record id with the main view's page id, for example 42_abc for
            // record 42. The same record opened from the same main view therefore always gets the
            // same page id.
            showParameter.setPageId(String.valueOf(primaryKeyValue) + '_' + getView().getMainView().getPageId());
            // Passes the change-record list's form id as skiporigin so the opened bill can read
            // it.
            showParameter.setCustomParam("skiporigin", "homs_positionchangerecord");
            showParameter.setCaption(position.getString("name"));
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "PositionChangeListPlugin_0", "odc-homs-formplugin", new Object[0]));
        }
    }
}
