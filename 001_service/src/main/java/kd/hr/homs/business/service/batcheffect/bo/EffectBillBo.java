/*
 * Gathers one bill's data. BillData is built at construction from the given entries, or loaded
 * when they are null. AdminOrgDataEntryBO holds the organization records the bill affects. That
 * public field must be assigned before getBillEntryEffectingHisData is called, which returns its
 * four lists flattened.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政组织主数据业务单据bo　聚合数据
 *
 */
public class EffectBillBo {

    public BillData billData;
    public AdminOrgDataEntryBO adminOrgDataEntryBO;

    private EffectBillBo(DynamicObject billDy, DynamicObject[] entryOrg){
        this.billData = BillData.createBillBo(billDy,entryOrg);
    }

    public static EffectBillBo createEffectBillBo(DynamicObject billDy, DynamicObject[] entryOrg) {
        return new EffectBillBo(billDy, entryOrg);
    }

    public static EffectBillBo createEffectBillBo(DynamicObject billDy) {
        return new EffectBillBo(billDy, null);
    }

    private AdminOrgData createOrgData(DynamicObject masterData, DynamicObject struct, DynamicObject sortCode) {
        return new AdminOrgData(masterData, struct, sortCode);
    }

    public List<AdminOrgData> getBillEntryEffectingHisData() {
       return adminOrgDataEntryBO.getAll();
    }

}
