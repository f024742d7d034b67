// Stand-in for the position module's loop check: a position must not be its own superior, directly or through its superiors.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * The superiors are the parents of the current positions in the store, with the rows validated
 * taking the place of their positions. A row whose chain of superiors reaches its own position
 * gets an error, and its position (boid) is added to the list given.
 */
public class PositionLoopValidator extends AbstractValidator {
    private static final String POSITION = "hbpm_positionhr";
    private final List<Long> loopPositionIds;
    private final boolean positionRows;

    /**
     * @param loopPositionIds receives the positions found in a loop
     * @param positionRows true when the rows are position rows (hbpm_positionhr), false for position bills
     */
    public PositionLoopValidator(List<Long> loopPositionIds, boolean positionRows) {
        this.loopPositionIds = loopPositionIds;
        this.positionRows = positionRows;
    }

    @Override
    public void validate() {
        Map<Long, Long> parentOf = new HashMap<>();
        for (DynamicObject position : DataStore.select(POSITION, new QFilter("iscurrentversion", "=", "1"))) {
            parentOf.put(boOf(position), positionBo(position.getLong("parent.id")));
        }
        Map<ExtendedDataEntity, Long> bos = new HashMap<>();
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            long bo = positionRows ? boOf(row) : billPositionBo(row);
            bos.put(data, bo);
            parentOf.put(bo, positionBo(row.getLong("parent.id")));
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            long bo = bos.get(data);
            Set<Long> seen = new HashSet<>();
            Long parent = parentOf.get(bo);
            while (parent != null && parent != 0L && seen.add(parent)) {
                if (parent == bo) {
                    if (loopPositionIds != null && !loopPositionIds.contains(bo)) {
                        loopPositionIds.add(bo);
                    }
                    addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s：上级职位不能是职位本身或其下级职位，请修改。",
                            "PositionLoopValidator_1", "hrmp-hbpm-opplugin"), data.getDataEntity().getString("number")));
                    break;
                }
                parent = parentOf.get(parent);
            }
        }
    }

    private static long boOf(DynamicObject position) {
        return position.getLong("boid") != 0L ? position.getLong("boid") : position.getLong("id");
    }

    /** The position of a position row id (version or current row). */
    private static long positionBo(long id) {
        if (id == 0L) {
            return 0L;
        }
        DynamicObject row = DataStore.find(POSITION, id);
        return row == null ? id : boOf(row);
    }

    /** A bill's position: that of the version it names, else the bill's own id (a new position). */
    private static long billPositionBo(DynamicObject bill) {
        long version = bill.getLong("hisnewversion");
        return version != 0L ? positionBo(version) : bill.getLong("id");
    }
}
