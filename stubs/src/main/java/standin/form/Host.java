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
import kd.bos.mvc.form.FormView;
import standin.DataStore;
import standin.Metadata;
import standin.Operations;

public final class Host {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.container",
            "kd.bos.form.field", "kd.bos.ext.form.control", "kd.bos.filter"};

    private Host() {
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Opens the form of the parameter as a child of the parent (or as a page of its own); null when no metadata describes it. */
    public static FormView open(FormShowParameter parameter, IFormView parent) {
        String formId = parameter.getFormId();
        JSONObject meta = Metadata.get(formId);
        if (meta.isEmpty()) {
            return null;
        }
        parameter.setPageId("page-" + PAGES.incrementAndGet());
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        Model model = new Model(Metadata.entityOf(formId));
        FormView view = "bill".equals(meta.getString("type"))
                ? new BillView(parameter, model, parent) : new FormView(parameter, model, parent);
        VIEWS.put(parameter.getPageId(), view);
        JSONArray plugins = meta.getJSONArray("plugins");
        if (plugins != null) {
            for (Object className : plugins) {
                view.getPlugins().add(create(String.valueOf(className)));
            }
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
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** The control of that key: the type the metadata names, else one that suits the model's field. */
    public static Control createControl(FormView view, String key) {
        String type = null;
        JSONObject controls = Metadata.get(view.getFormId()).getJSONObject("controls");
        if (controls != null) {
            type = controls.getString(key);
        }
        if (type == null) {
            IDataEntityProperty p = view.getModel().getDataEntityType().getProperty(key);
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

    public static OperationResult invokeOperation(FormView view, String operationKey, OperateOption option) {
        if ("close".equals(operationKey)) {
            view.close();
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        return Operations.execute(view.getEntityId(), operationKey,
                new DynamicObject[]{view.getModel().getDataEntity(true)}, option);
    }

    /** A child form closed: the plug-in named in its close callback hears it on the parent. */
    public static void closed(FormView view) {
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        IFormView parent = view.getParentView();
        if (callBack == null || !(parent instanceof FormView)) {
            return;
        }
        for (IFormPlugin p : ((FormView) parent).getPlugins()) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
            }
        }
    }
}
