/*
 * Runs the HR side of applying an effective staffing bill through one BatchEffectService built
 * from the bill and its entry orgs. syn saves the admin orgs first and then fills the entry
 * after-values. afterSyn is meant to run only after the HR data sync has succeeded; it syncs org
 * units first and then strategy data.
 */
package kd.hr.homs.business.service.orgdifftemp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.BatchEffectService;

/**
 * 同步编制单生效修改的HR组织基础信息的执行入口
 */
public class SynHrEffectController {

    private BatchEffectService batchEffectService;

    /**
     * The constructor is private, so instances come only from createSynHrEffectController, and
     * both phases share the one service built here.
     */
    private SynHrEffectController(DynamicObject bill, DynamicObject[] entryOrg) {
        this.batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrg);
    }

    public static SynHrEffectController createSynHrEffectController(DynamicObject bill, DynamicObject[] entryOrg) {
        return new SynHrEffectController(bill, entryOrg);
    }

    public void syn() {
        // 先同步管理组织的信息
        batchEffectService.saveAdminOrg();
        // 设置分录的变更后数据
        batchEffectService.setEntryAfterValue();
    }

    /**
     * HR的数据同步成功后执行的同步逻辑
     */
    public void afterSyn() {

        // 再同步行政组织
        batchEffectService.synOrgUnitByHR();

        // 同步策略数据
        batchEffectService.synStrategy();
    }

    public long getEventId(){
        return batchEffectService.getEventId();
    }
}
