/*
 * Form plugin for the parent-change bill page, built on the batch base plugin with the "parent"
 * prefix. It also provides a static helper that resets an entry's change type after the parent
 * organization is edited, by comparing the new parent with the original parent stored on the saved
 * entry row.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchParentBillPlugin extends AdminOrgBatchBasePlugin {

    /**
     * Model field key that records where an entry row came from; the helper acts only when it
     * holds "parent_chart".
     */
    static String ENTRY_SOURCE = "entrySource";

    @Override
    public void initialize() {
        super.initialize();
        this.prefix = "parent";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.prefix = "parent";
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the parentorg lookup so the inherited beforeF7Select handling
        // also applies to that field.
        BasedataEdit control = this.getView().getControl("parentorg");
        control.addBeforeF7SelectListener(this);
    }


    /**
     * 父组织变更时，如果恢复为变更前父组织，则变更事项重置为-信息变更，否则为上级变更
     * <p>
     * 前提是分录来源为组织详情时才处理，并且orgbatch表里可以找到，不为空才处理
     */
    public static void chartChangeType(IDataModel model, PropertyChangedArgs changed) {
        // Only the first change in the set is checked; when it has no old value, the change type
        // is left as it is.
        if (changed.getChangeSet()[0].getOldValue() == null) {
            return;
        }

        //查询并比较
        if (!"parent_chart".equals(model.getValue(ENTRY_SOURCE))) {
            return;
        }

        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("id", "=", model.getValue("id"));
        // Reads the original parent from the stored entry with the same id; a row not yet saved
        // has no record, so nothing is changed.
        DynamicObject dynamicObject = entryHelper.queryOne("oriparentorg", entryFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        DynamicObject parentOrg = (DynamicObject) model.getValue("parentorg");
        DynamicObject oriParentOrg = (DynamicObject) dynamicObject.get("oriparentorg");
        // Parents are compared by id, e.g. original 5 set back to 5 gives an info change and
        // clears scene and reason, while 5 set to 7, or a missing parent on either side, gives a
        // parent change.
        if (parentOrg != null && oriParentOrg != null && parentOrg.getLong("id") == oriParentOrg.getLong("id")) {
            model.setValue("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
            model.setValue("changescene", null);
            model.setValue("changereason", null);
        } else {
            model.setValue("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_PARENT);
        }
    }


}
