/*
 * Saves a fast change to an organization's basic information through the base save. It registers
 * the validator for the info change type and sends the effect message for the single entry row
 * through the org-change message service with action code "C".
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.homs.common.enums.EntryEntityEnum;

/**
 * @description 组织基础信息变更
 */
public class AdminorgFastChgInfoSaveOp extends AdminOrgFastChgBaseSaveOp{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The info change type tells the shared validator which checks to apply.
        e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.infoEntry.getChangeType()));
    }

    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        ChangeMsgService changeMsgService = new OrgChangeMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }
}
