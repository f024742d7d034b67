// Stand-in for the position module's dark position application: sets enable on hbpm_positionhr rows in the store.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;

public class DarkPositionApplicationImpl implements IDarkPositionApplication {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");

    @Override
    public void disableDarkPosition(List<Long> positionIds) {
        setEnable(positionIds, "0");
    }

    @Override
    public void enableDarkPosition(List<Long> positionIds) {
        setEnable(positionIds, "1");
    }

    private void setEnable(List<Long> positionIds, String enable) {
        DynamicObject[] positions = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", positionIds)});
        for (DynamicObject position : positions) {
            position.set("enable", enable);
        }
        helper.update(positions);
    }
}
