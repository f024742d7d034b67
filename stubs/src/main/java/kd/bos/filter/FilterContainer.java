// Stand-in for the platform's list filter container control.
package kd.bos.filter;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;

public class FilterContainer extends Container {
    private String filterModelClassName;
    private String billFormId;

    public void setFilterModelClassName(String filterModelClassName) {
        this.filterModelClassName = filterModelClassName;
    }

    public String getFilterModelClassName() {
        return filterModelClassName;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
    }

    /** Saves a filter scheme of the current user (keys: schemeName, entryEntity, scheme rows, optional id) as a bos_filterscheme row. */
    public void saveScheme(java.util.Map<String, Object> scheme) {
        Object id = scheme.get("id");
        kd.bos.dataentity.entity.DynamicObject row = id == null ? null : standin.DataStore.find("bos_filterscheme", id);
        if (row == null) {
            row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_filterscheme");
            row.set("isdefault", Boolean.FALSE);
        }
        row.set("formid", scheme.get("entryEntity"));
        row.set("userid", String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()));
        row.set("name", scheme.get("schemeName"));
        row.set("scheme", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(scheme.get("scheme")));
        standin.DataStore.save(row);
    }

    public void deleteScheme(String schemeId) {
        standin.DataStore.delete("bos_filterscheme", java.util.Collections.singletonList(schemeId));
    }

    public void setDefaultScheme(String schemeId, Boolean isDefault) {
        kd.bos.dataentity.entity.DynamicObject row = standin.DataStore.find("bos_filterscheme", schemeId);
        if (row != null) {
            row.set("isdefault", isDefault);
            standin.DataStore.save(row);
        }
    }
}
