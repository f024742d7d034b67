// Stand-in for the position module's org message application: disables, or flags as to be disabled, the positions of the orgs in the store.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.position.IOrgPositionMessageApplication;

public class OrgPositionMessageApplicationImpl implements IOrgPositionMessageApplication {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");

    @Override
    public void orgDisablePosition(List<Long> orgIds) {
        update(orgIds, "enable", "0");
    }

    @Override
    public void orgChangePosition(List<Long> orgIds, String toBeDisable) {
        update(orgIds, "tobedisableflag", toBeDisable);
    }

    private void update(List<Long> orgIds, String field, String value) {
        DynamicObject[] positions = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "in", orgIds)});
        for (DynamicObject position : positions) {
            position.set(field, value);
        }
        helper.update(positions);
    }
}
