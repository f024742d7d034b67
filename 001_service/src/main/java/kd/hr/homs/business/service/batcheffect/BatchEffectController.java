/*
 * Wraps BatchEffectService for one bill and times each stage with a TimeLogger. The private
 * constructor starts the timer and builds the service. Callers then run one of the save methods,
 * may read the event id or the company-change orgs, and finish with afterEffectBill, the only
 * method that ends the timer.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;

public class BatchEffectController {

    private BatchEffectService batchEffectService;

    /**
     * The timeLogger field is declared below, but field initializers run before the constructor
     * body, so it is already set when start() is called.
     */
    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrg) {
        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrg);
        timeLogger.check("after create batchEffectService");
    }


    /**
     * 创建批量生效控制器
     * @param bill 批量生效单据信息
     * @param entryOrg 批量生效的组织单据行信息
     * @return 批量生效控制器
     */
    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] entryOrg) {
        return new BatchEffectController(bill, entryOrg);
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill) {
        // Entry rows are passed as null, leaving their handling to
        // BatchEffectService.createBatchEffectService.
        return new BatchEffectController(bill, null);
    }

    /**
     * 保存行政组织的功能
     */
    public void saveAdminOrg() {
        timeLogger.check("before saveAdminOrg");
        batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
    }

    /**
     * 保存行政组织并且回写单据行
     */
    public void saveAdminOrgAndBillEntry() {
        timeLogger.check("before saveAdminOrg");
        // Organization data is saved before the bill entries are written back.
        batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
        timeLogger.check("before saveBillEntry");
        batchEffectService.saveBillEntry();
        timeLogger.check("after saveBillEntry");
    }

    /**
     * 生效单据的功能
     */
    public void effectBill() {
        timeLogger.check("before saveAdminOrg");
        batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
        timeLogger.check("before saveBill");
        // Entries are saved before the bill is audited, and both steps are timed as one saveBill
        // stage.
        batchEffectService.saveBillEntry();
        batchEffectService.auditBill();
        timeLogger.check("after saveBill");
    }

    /**
     * 获取事件id
     */
    public long getEventId() {
        return batchEffectService.getEventId();
    }

    /**
     * 公司变更的组织
     */
    public List<DynamicObject> getCompanyChangeOrgList() {
        return batchEffectService.getCompanyChangeOrgList();
    }


    /**
     * 连带生效的方法
     * 同步组织单元
     * 同步策略
     */
    public void afterEffectBill() {
        // Meant to run after a save method: org units are synchronized before strategies, and then
        // the timer is closed.
        timeLogger.check("before synOrgUnit");
        batchEffectService.synOrgUnit();
        timeLogger.check("after synOrgUnit");
        timeLogger.check("before synStrategy");
        batchEffectService.synStrategy();
        timeLogger.check("after synStrategy");
        timeLogger.end();
    }

    // 用于对程序进行各个阶段时间记录
    private TimeLogger timeLogger = TimeLogger.create();

}
