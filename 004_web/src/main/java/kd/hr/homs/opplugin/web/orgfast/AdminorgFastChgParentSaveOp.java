/*
 * Saves a fast change of an organization's parent through the base save. It registers the
 * validator for the parent change type and reports the single changed row through the
 * parent-change message service with its scene sub map and action code "C".
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgParentChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.homs.common.enums.EntryEntityEnum;

/**
 * @description 上级组织变更保存
 */
public class AdminorgFastChgParentSaveOp extends AdminOrgFastChgBaseSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The parent change type selects the checks the shared validator runs.
        e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.parentEntry.getChangeType()));
    }

    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        ChangeMsgService changeMsgService = new OrgParentChangeMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }

}
