/*
 * Adds change-bill checks that run after the base validator's per-row checks. It gathers each
 * bill's hisnewversion id and number, then loads the referenced positions and the number-to-ids
 * map with one query each. Each bill is then checked for number uniqueness against the boid of its
 * referenced position and, if back-dated, for a changed parent. If none of the referenced
 * positions are found, the whole post-check returns early, so neither check runs for any row.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionBillChangeValidator extends PositionBillValidator{

    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        List<Long> positionIds=Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("hisnewversion")).collect(Collectors.toList());
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(positionIds);
        // An empty result skips both checks for every bill, including the number-uniqueness check,
        // which does not depend on the date.
        if(ArrayUtils.isEmpty(positions)){
            return;
        }
        // Keying the positions by id lets each bill find its own position without another query.
        Map<Long, DynamicObject> positionMap = PositionUtils.listToMap(Arrays.asList(positions), "id");
        //校验数据库中是否存在同名编码
        List<String> positionNumbers=Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getString("number")).collect(Collectors.toList());
        // One batch lookup covers the numbers of all bills; each bill then reads its own entry
        // from the map.
        Map<String, Set<Long>> numberAndPositionMap = PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);
        for (ExtendedDataEntity data: dataEntities){
            DynamicObject positionBill = data.getDataEntity();
            validateNumberUnique(positionBill,numberAndPositionMap,positionMap,data);
            validateParentIsModifier(positionBill, positionMap, data);
        }
    }

    /**
     * 生效日期早于当前日期时，校验上级岗位是否被修改。
     * @param positionBill
     * @param data
     */
    private void validateParentIsModifier(DynamicObject positionBill, Map<Long, DynamicObject> positionMap, ExtendedDataEntity data) {
        // Only a bill effective before PositionUtils.getCurrentDate() is checked. For example, a
        // bill dated the previous day is checked, while one dated a week ahead passes without a
        // parent check.
        if(positionBill.getDate("bsed").before(PositionUtils.getCurrentDate())){
            DynamicObject oldPositionBillFromDB = positionMap.get(positionBill.getLong("hisnewversion"));
            // A bill whose referenced position was not loaded cannot be compared, so it passes
            // this check.
            if(ObjectUtils.isEmpty(oldPositionBillFromDB)){
                return;
            }
            // The new parent id comes from the bill and the old one from the stored position; an
            // empty message means the helper saw no problem.
            String msg = positionBillValidatorServiceHelper.validateParentIsModifier(positionBill.getLong("parent.id"),
                    oldPositionBillFromDB.getLong("parent.id"));
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
        }
    }

    /**
     * 校验岗位编码在岗位变动表中是否存在
     * @param positionBill 岗位变动
     * @param numberAndPositionBillMap 岗位编码下可用岗位变动id
     * @param data 行错误对象
     */
    private void validateNumberUnique(DynamicObject positionBill, Map<String, Set<Long>> numberAndPositionBillMap, Map<Long, DynamicObject> positionMap,ExtendedDataEntity data) {
        // An empty map means no record holds any of the batch's numbers, so no bill can clash.
        if (CollectionUtils.isEmpty(numberAndPositionBillMap)) {
            return;
        }
        // A zero id means the bill names no existing position, so there is no boid to exclude and
        // the check is skipped.
        if (positionBill.getLong("hisnewversion") == 0) {
            return;
        }
        DynamicObject position = positionMap.get(positionBill.getLong("hisnewversion"));
        if (ObjectUtils.isEmpty(position)) {
            return;
        }
        // The map lookup may return null when no record holds this number. The helper receives the
        // existing position's boid so it can compare the ids found for the number against it.
        String msg = positionBillValidatorServiceHelper.validateNumberUnique(position.getLong("boid"),
                positionBill.getString("number"), numberAndPositionBillMap.get(positionBill.getString("number")));
        if (StringUtils.isNotEmpty(msg)){
            addFatalErrorMessage(data,msg);
        }
    }
}
