package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillAfterBindDataService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillClosedCallBackService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillConfirmCallBackService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillCustomEventService;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillPropertyChangedService;

/**
 * 批量组织调整单表单插件：把表单事件交给对应的批量调整单服务处理
 */
public class AdminorgBatchBillPlugin extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        new AdminOrgBatchBillAfterBindDataService(getView()).afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        AdminOrgBatchBillPropertyChangedService service = new AdminOrgBatchBillPropertyChangedService(getView());
        // 确认框的回调回到本插件
        service.setCloseCallBackPlugin(this);
        service.propertyChanged(changedArgs);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        new AdminOrgBatchBillConfirmCallBackService(getView()).confirmCallBack(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AdminOrgBatchBillClosedCallBackService service = new AdminOrgBatchBillClosedCallBackService(getView());
        // 子页面关闭后回调到本插件
        service.setPluginName(getPluginName());
        service.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        AdminOrgBatchBillCustomEventService service = new AdminOrgBatchBillCustomEventService(getView());
        service.setPluginName(getPluginName());
        service.setCloseCallBackPlugin(this);
        service.customEvent(evt);
    }
}
