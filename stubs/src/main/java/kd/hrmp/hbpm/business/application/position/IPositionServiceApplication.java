// Stand-in for the position module's position application contract: create, correct and change positions and their reporting relations.
package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IPositionServiceApplication {
    /**
     * New positions (their boid set). Answers "workRoleMap" (boid -> work role) and "hisVersions"
     * (the position rows stored).
     *
     * @param reportRelations the bill's report relation rows (reporttype, targetworkrole, boid) by position number
     */
    Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations);

    /** Corrects the versions the positions name (their id) in place; answers the versions stored. */
    DynamicObject[] modifyPosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations);

    /** A new version of each position from its bsed (in place when createVersion is false); answers the new versions. */
    DynamicObject[] changePosition(List<DynamicObject> positions, boolean createVersion);

    /** A new version of each position from its bsed, and its reporting relations replaced from that date. */
    void changePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations);
}
