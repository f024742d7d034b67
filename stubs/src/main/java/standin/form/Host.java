// Stand-in's form host: opens forms from their metadata, runs their plug-ins in the platform's order, routes callbacks.
package standin.form;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import standin.Types;
import java.util.ArrayList;
import java.util.List;
import kd.bos.mvc.form.FormView;
import standin.DataStore;
import standin.Metadata;
import standin.Operations;

public final class Host {
    private static final Map<String, BaseView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.container",
            "kd.bos.form.field", "kd.bos.ext.form.control", "kd.bos.filter", "kd.bos.list"};

    private Host() {
    }

    public static BaseView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Opens the form of the parameter as a child of the parent (or as a page of its own); null when no metadata describes it. */
    public static BaseView open(FormShowParameter parameter, IFormView parent) {
        if (parameter.getFormId() == null && parameter instanceof ListShowParameter) {
            // a list shown by its bill form id alone opens the list form of that id, when there is one
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            String billType = Metadata.get(billFormId).getString("type");
            if ("list".equals(billType) || "treelist".equals(billType)) {
                parameter.setFormId(billFormId);
            }
        }
        String formId = parameter.getFormId();
        JSONObject meta = Metadata.get(formId);
        if (meta.isEmpty() && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            // the platform's generic list pages (bos_list, bos_listf7) show a bill's list: its list metadata is <billFormId>_list
            meta = Metadata.get(((ListShowParameter) parameter).getBillFormId() + "_list");
        }
        if (meta.isEmpty()) {
            return null;
        }
        parameter.setPageId("page-" + PAGES.incrementAndGet());
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            param.setValue(sent(param.getValue()));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        String type = meta.getString("type");
        List<IFormPlugin> plugins = new ArrayList<>();
        JSONArray classNames = meta.getJSONArray("plugins");
        if (classNames != null) {
            for (Object className : classNames) {
                plugins.add(create(String.valueOf(className)));
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            if (parent != null && preOpen.getCancelMessage() != null) {
                parent.showTipNotification(preOpen.getCancelMessage());
            }
            return null;
        }
        String entity = "list".equals(type) || "treelist".equals(type)
                ? Metadata.entityOf(parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                        ? ((ListShowParameter) parameter).getBillFormId() : formId)
                : Metadata.entityOf(formId);
        if (("list".equals(type) || "treelist".equals(type)) && meta.getString("model") != null) {
            entity = meta.getString("model");
        }
        Model model = new Model(entity);
        BaseView view;
        if ("bill".equals(type)) {
            view = new BillView(parameter, model, parent);
        } else if ("list".equals(type) || "treelist".equals(type)) {
            view = new ListView(parameter, model, parent, "treelist".equals(type));
        } else {
            view = new FormView(parameter, model, parent);
        }
        VIEWS.put(parameter.getPageId(), view);
        view.getPlugins().addAll(plugins);
        for (IFormPlugin p : plugins) {
            p.setView(view);
        }
        // the model's entity type is asked of the plug-ins once they have their view (they read its show parameter)
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(parameter, Types.main(entity));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).getEntityType(typeArgs);
            }
        }
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntity(new DynamicObject(typeArgs.getNewEntityType()));
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin p : plugins) {
            p.loadCustomControlMetas(metas);
        }
        for (Map<String, Object> item : metas.getItems()) {
            view.controlMetadata.put(String.valueOf(item.get("id")), item);
        }
        model.setChangeListener(args -> {
            for (IFormPlugin p : view.getPlugins()) {
                p.propertyChanged(args);
            }
        });
        EventObject e = new EventObject(view);
        for (IFormPlugin p : view.getPlugins()) {
            p.setView(view);
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.initialize();
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.registerListener(e);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject row = pk == null ? null : DataStore.find(model.getEntityId(), pk);
        if (row != null) {
            model.setDataEntity(row);
            for (IFormPlugin p : view.getPlugins()) {
                p.afterLoadData(e);
            }
        } else {
            JSONObject defaults = meta.getJSONObject("defaults");
            if (defaults != null) {
                model.beginInit();
                for (Map.Entry<String, Object> d : defaults.entrySet()) {
                    // the default "today" is the day the page opens (midnight)
                    Object value = "today".equals(d.getValue()) ? kd.hr.hbp.common.util.HRDateTimeUtils.truncateDate(new java.util.Date()) : d.getValue();
                    // "now": the current time, as the platform fills a new bill's create and modify times
                    value = "now".equals(value) ? new java.util.Date() : value;
                    model.setValue(d.getKey(), value);
                }
                model.endInit();
            }
            for (IFormPlugin p : view.getPlugins()) {
                p.afterCreateNewData(e);
            }
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.afterBindData(e);
        }
        model.setDataChanged(false);
        model.setDataLoaded(true);
        if (view instanceof ListView) {
            ((ListView) view).initFilterContainer();
            ((ListView) view).createListColumns();
            if (((ListView) view).isTree()) {
                ((ListView) view).initializeTree();
            }
            ((ListView) view).refresh();
        }
        return view;
    }

    /** A custom parameter as the platform hands it to the shown page, which gets it through JSON: a date as yyyy-MM-dd text, a bean or a list of beans as JSON. */
    private static Object sent(Object value) {
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        boolean bean = isBean(value);
        if (value instanceof java.util.Collection) {
            for (Object item : (java.util.Collection<?>) value) {
                bean |= isBean(item);
            }
        }
        return bean ? com.alibaba.fastjson.JSON.toJSON(value) : value;
    }

    private static boolean isBean(Object value) {
        return value instanceof java.io.Serializable && value.getClass().getName().startsWith("kd.hr.homs.");
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        return (T) kd.bos.dataentity.TypesContainer.createInstance(className);
    }

    /** The metadata of the view's form; a generic list page (bos_list, bos_listf7) has its bill's list metadata, <billFormId>_list. */
    public static JSONObject formMeta(BaseView view) {
        JSONObject meta = Metadata.get(view.getFormId());
        if (meta.isEmpty() && view instanceof ListView && ((ListView) view).getBillFormId() != null) {
            meta = Metadata.get(((ListView) view).getBillFormId() + "_list");
        }
        return meta;
    }

    /** The control of that key: the type the metadata names, else one that suits the model's field. */
    public static Control createControl(BaseView view, String key) {
        String type = null;
        JSONObject controls = formMeta(view).getJSONObject("controls");
        if (controls != null) {
            type = controls.getString(key);
        }
        if (type == null) {
            IDataEntityProperty p = view.getModel().getDataEntityType().getProperty(key);
            String entry = p == null ? ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).entryOf(key) : null;
            if (entry != null) {
                p = ((EntryProp) view.getModel().getDataEntityType().getProperty(entry)).getItemType().getProperty(key);
            }
            type = p instanceof EntryProp ? "EntryGrid" : p instanceof BasedataProp ? "BasedataEdit" : "FieldEdit";
        }
        Control control = null;
        for (String pkg : CONTROL_PACKAGES) {
            try {
                control = (Control) Class.forName(pkg + "." + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (control == null) {
            throw new IllegalStateException("control type " + type + " of " + key + " not known to the stand-in");
        }
        control.setKey(key);
        control.setView(view);
        return control;
    }

    /** A form runs an operation: its plug-ins hear before and after; the operation host runs it on the view's data. */
    public static OperationResult invokeOperation(BaseView view, String operationKey, OperateOption option) {
        FormOperate operate = new FormOperate(operationKey, option, view, view.selectedData());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            p.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        if ("close".equals(operationKey)) {
            view.close();
            result = new OperationResult();
        } else if ("printpreview".equals(operationKey)) {
            // the print preview prints the page's data with the form's print template (metadata "print")
            view.printed.add(standin.Print.run(view.getFormId(), view.getModel().getDataEntity().getPkValue()));
            result = new OperationResult();
        } else if ("returndata".equals(operationKey) && view instanceof ListView) {
            // a pick list returns its selected rows to the page that opened it, and closes
            view.returnAndClose(view.selectedData());
            result = new OperationResult();
        } else {
            String id = view instanceof ListView ? ((ListView) view).getBillFormId() : view.getFormId();
            JSONObject ops = Metadata.get(id).getJSONObject("operations");
            String target = ops != null && ops.containsKey(operationKey) ? id : view.getEntityId();
            if (view instanceof ListView && !(ops != null && ops.containsKey(operationKey))) {
                target = ((ListView) view).getListEntity();
            }
            result = Operations.execute(target, operationKey, view.operationData(), option);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            p.afterDoOperation(after);
        }
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
        return result;
    }

    /** A person opens the pick list of a reference field: the field's listeners set it up; the list shown is recorded. */
    public static ListShowParameter beforeF7Select(BaseView view, String fieldKey, int row) {
        BasedataEdit edit = view.getControl(fieldKey);
        IDataEntityProperty prop = view.getModel().getProperty(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null);
        list.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, list);
        e.setOriginalValue(row < 0 ? view.getModel().getValue(fieldKey) : view.getModel().getValue(fieldKey, row));
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        view.shownForms.add(list);
        return list;
    }

    /** A person answers a confirm: the plug-in named in its listener hears the answer. */
    public static void answerConfirm(BaseView view, String callBackId, MessageBoxResult answer) {
        Map<String, Object> confirm = null;
        for (Map<String, Object> c : view.confirms) {
            if (callBackId.equals(c.get("callBackId"))) {
                confirm = c;
            }
        }
        if (confirm == null) {
            throw new IllegalStateException("no confirm " + callBackId + " was shown");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, answer, (String) confirm.get("customValue"));
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (confirm.get("className") == null || p.getClass().getName().equals(confirm.get("className"))) {
                p.confirmCallBack(e);
            }
        }
    }

    /** A child form closed: the plug-in named in its close callback hears it on the parent. */
    public static void closed(BaseView view) {
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        IFormView parent = view.getParentView();
        if (callBack == null || !(parent instanceof BaseView)) {
            return;
        }
        for (IFormPlugin p : ((BaseView) parent).getPlugins()) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
            }
        }
    }
}
