// Stand-in for the position module's business unit utility for position forms: base data pick lists need a business unit and offer its enabled base data.
package kd.hrmp.hbpm.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.BaseDataHelper;

public class PositionBuUtil {
    private static final PositionBuUtil INSTANCE = new PositionBuUtil();

    public static PositionBuUtil getInstance() {
        return INSTANCE;
    }

    /** The listener hears the pick lists of the named fields. */
    public void registerF7Listener(IFormView view, List<String> fieldKeys, BeforeF7SelectListener listener) {
        for (String key : fieldKeys) {
            Control control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * For a named field: without a business unit (org) the pick list does not open and the user
     * is told to choose one; with one, it offers the enabled rows the unit may use.
     */
    public void beforeF7Select(BeforeF7SelectEvent event, IDataModel model, IFormView view, List<String> fieldKeys) {
        IDataEntityProperty property = event.getProperty();
        if (property == null || !fieldKeys.contains(property.getName())) {
            return;
        }
        Object org = model.getValue("org");
        if (!(org instanceof DynamicObject)) {
            view.showTipNotification(ResManager.loadKDString("请先选择业务单元。", "PositionBuUtil_1", "hrmp-hbpm-business"));
            event.setCancel(true);
            return;
        }
        String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : property.getName();
        event.addCustomQFilter(BaseDataHelper.getBaseDataFilter(entity, ((DynamicObject) org).getLong("id")));
        event.addCustomQFilter(new QFilter("enable", "=", "1"));
    }
}
