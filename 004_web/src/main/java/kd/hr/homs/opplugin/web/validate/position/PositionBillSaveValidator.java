/*
 * Checks on save that a bill's position number is not already used. It queries, once for the
 * batch, the ids holding each number. For each bill it then reports a fatal error unless the
 * number is free or held only by the bill's own position.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionBillSaveValidator extends PositionBillValidator{

    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        //校验数据库中是否存在同名编码
        List<String> positionNumbers=Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getString("number")).collect(Collectors.toList());
        // One query covers the numbers of all bills in the batch.
        Map<String, Set<Long>> numberAndPositionMap = PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);
        for (ExtendedDataEntity data: dataEntities){
            DynamicObject positionBill = data.getDataEntity();
            validateNumberUnique(positionBill,numberAndPositionMap,data);
        }
    }


    /**
     * 校验岗位编码在岗位变动表中是否存在
     * @param positionBill 岗位变动
     * @param numberAndPositionBillMap 岗位编码下可用岗位变动id
     * @param data 行错误对象
     */
    private void validateNumberUnique(DynamicObject positionBill, Map<String, Set<Long>> numberAndPositionBillMap, ExtendedDataEntity data) {
        if (CollectionUtils.isEmpty(numberAndPositionBillMap)) {
            return;
        }
        // Any position holding the number counts as a conflict, except the position a modify bill
        // (hisnewversion) is about.
        Set<Long> positionIds = numberAndPositionBillMap.get(positionBill.getString("number"));
        // This lookup runs once per bill. It finds the boid of the position that hisnewversion
        // points to, and a null result means the bill is not about an existing position.
        DynamicObject own = PositionQueryRepository.getInstance().queryBoIdById(positionBill.getLong("hisnewversion"));
        // Worked cases for number "P001": no entry passes; {5} with own boid 5 passes; {5, 7}
        // fails even though 5 is the bill's own position; {5} with no own position fails.
        if (!CollectionUtils.isEmpty(positionIds) && !(own != null && positionIds.size() == 1 && positionIds.contains(own.getLong("boid")))){
            // The localized pattern has one %s, which is filled with the bill's number.
            // Locale.ROOT keeps the formatting independent of the server locale.
            String msg = String.format(Locale.ROOT,ResManager.loadKDString("%s:编码已存在，请修改。","PositionBillSaveValidator_1","odc-homs-opplugin",new Object[0]),positionBill.getString("number"));
            addFatalErrorMessage(data,msg);
            return;
        }

    }

}
