// Stand-in for the platform's base view: a shown page with its model, page cache, controls and plug-ins, and a record of what it showed.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import standin.form.Host;
import standin.form.PageCache;

public class BaseView implements IFormView {
    private final FormShowParameter showParameter;
    private final AbstractFormDataModel model;
    private final IFormView parentView;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private OperationStatus status;
    private final List<kd.bos.form.plugin.IFormPlugin> plugins = new ArrayList<>();

    /** What the view showed, for a run or test to read. */
    public final List<String> notifications = new ArrayList<>();
    public final List<Map<String, Object>> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<IFormView> childViews = new ArrayList<>();
    public final List<FieldTip> fieldTips = new ArrayList<>();
    public final List<OperationResult> shownResults = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    /** What each print preview printed: the rows of the print template's data sources, by data source name. */
    public final List<Map<String, List<kd.bos.print.core.data.DataRowSet>>> printed = new ArrayList<>();
    public Object returnData;
    public boolean closed;

    public BaseView(FormShowParameter showParameter, AbstractFormDataModel model, IFormView parentView) {
        this.showParameter = showParameter;
        this.model = model;
        this.parentView = parentView;
        this.status = showParameter.getStatus();
    }

    /** The plug-ins the host created for this view, in metadata order. */
    public List<kd.bos.form.plugin.IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = Host.createControl(this, key);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getEntityId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        IFormView child = Host.open(parameter, this);
        if (child != null) {
            childViews.add(child);
        }
    }

    /**
     * Tip, error and success notifications and plain messages all go only into notifications, as
     * bare text with no record of their kind; the platform's view shows each of them on the page
     * instead.
     */
    @Override
    public void showTipNotification(String msg) {
        notifications.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(msg);
    }

    @Override
    public void showMessage(String msg) {
        notifications.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    /**
     * Every showConfirm overload ends here, and the confirm is only recorded: the detail, options,
     * confirm type and button names are dropped and no dialog opens, whereas the platform's view
     * shows the confirm box to the user; an answer comes only through answerConfirm.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        Map<String, Object> confirm = new HashMap<>();
        confirm.put("msg", msg);
        confirm.put("callBackId", listener == null ? null : listener.getCallBackId());
        confirm.put("className", listener == null ? null : listener.getClassName());
        confirm.put("customValue", customValue);
        confirms.add(confirm);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shownResults.add(result);
    }

    /**
     * The title is ignored here, while the platform's view shows the result under it.
     */
    @Override
    public void showOperationResult(OperationResult result, String title) {
        shownResults.add(result);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        return serviceType == IPageCache.class ? (T) pageCache : null;
    }

    @Override
    public IFormView getMainView() {
        IFormView top = this;
        while (top.getParentView() != null) {
            top = top.getParentView();
        }
        return top;
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView() {
        // the whole page is bound again from its model: the plug-ins hear the bind events
        java.util.EventObject e = new java.util.EventObject(this);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(e);
        }
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
    }

    /**
     * Does nothing in this stub, while the platform's view refreshes that control on the page from
     * the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.put(key, meta);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return Host.invokeOperation(this, operationKey, option);
    }

    /** The rows an operation of this view runs on: the model's data entity. */
    public kd.bos.dataentity.entity.DynamicObject[] operationData() {
        return new kd.bos.dataentity.entity.DynamicObject[]{model.getDataEntity(true)};
    }

    /** The selected list rows handed to the operation events (none on a form). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection selectedData() {
        return new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    // ---- what a person does on the page (see stubs/README.md) ----

    /** A person clicks the control (button, label...) of that key. */
    public void click(String key) {
        getControl(key).click();
    }

    /** A person clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        ((kd.bos.form.control.Toolbar) getControl(toolbarKey)).itemClick(itemKey, itemKey);
    }

    /** A person opens the pick list of a reference field (row -1 for a header field): its listeners set the list up; returns the list's show parameter, or null when cancelled. */
    public kd.bos.list.ListShowParameter beforeF7Select(String fieldKey, int row) {
        return Host.beforeF7Select(this, fieldKey, row);
    }

    /** A person answers the confirm of that callback id. */
    public void answerConfirm(String callBackId, kd.bos.form.MessageBoxResult answer) {
        Host.answerConfirm(this, callBackId, answer);
    }

    /** The custom control of that key sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    /** A person picks data in this (child) form and closes it: the parent's plug-in named in the close callback hears it. */
    public void returnAndClose(Object data) {
        returnDataToParent(data);
        close();
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent e = new kd.bos.form.events.BeforeClosedEvent(this);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (!e.isCancel()) {
            closed = true;
            Host.closed(this);
        }
    }
}
