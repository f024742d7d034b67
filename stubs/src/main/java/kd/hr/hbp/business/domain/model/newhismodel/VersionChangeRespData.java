// Stand-in for the HR history model's answer for one entity: the rows it stored (current rows and new versions).
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {
    private final String entityNumber;
    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(String entityNumber, DynamicObject[] newDynamicObjects) {
        this.entityNumber = entityNumber;
        this.newDynamicObjects = newDynamicObjects;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}
