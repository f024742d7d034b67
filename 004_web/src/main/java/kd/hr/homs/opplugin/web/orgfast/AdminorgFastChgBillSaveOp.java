/*
 * Saves a newly added organization through the base fast-change save. It adds the validator for
 * the add change type. In beforeEffect it fills in a missing org id and number, copies out a boid
 * record that it links as adminorg, and saves that record temporarily before the base class makes
 * it effective. The effect message goes through the org-add message service.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.ORM;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgAddMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.common.enums.EntryEntityEnum;

/**
 * @description 组织新增保存
 */
public class AdminorgFastChgBillSaveOp extends AdminOrgFastChgBaseSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.addEntry.getChangeType()));
    }

    @Override
    protected void beforeEffect(DynamicObject dataEntity) {
        // An orgid of 0 means none was assigned, so a new id is generated for haos_adminorgdetail.
        if(dataEntity.getLong("orgid") == 0L){
            dataEntity.set("orgid", ORM.create().genLongId("haos_adminorgdetail"));
        }

        if(HRStringUtils.isEmpty(dataEntity.getString("number"))){
            // Asks for one number for haos_adminorghr under the bill's org. When nothing comes
            // back, the number stays empty.
            String[] orgNumbers = AdminOrgBatchChgHelper.getNumbers("haos_adminorghr", 1, dataEntity.getLong("org.id"));
            if(orgNumbers != null && orgNumbers.length > 0) {
                dataEntity.set("number",orgNumbers[0]);
            }
        }

        // 获取BoId
        DynamicObject[] dataEntities = new DynamicObject[]{dataEntity};
        // Both containers are sized to the single row. infoCopyBoid fills dynArr with the copied
        // record for homs_batchorgentityadd.
        DynamicObject[] dynArr = new DynamicObject[dataEntities.length];
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        AdminOrgChgBillSaveService billSaveService = AdminOrgChgBillSaveService.getInstance();
        billSaveService.infoCopyBoid(dataEntities, "homs_batchorgentityadd", dynArr , orgIdList);
        // 设置boId
        dataEntity.set("adminorg", dynArr[0]);
        // 先保存一遍
        AdminOrgOpService.getInstance().saveTemporary(dynArr, 0L,false);
    }


    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        ChangeMsgService changeMsgService = new OrgAddMsgService();
        // The single entry row is sent with its scene sub map and the action code "C".
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }
}
