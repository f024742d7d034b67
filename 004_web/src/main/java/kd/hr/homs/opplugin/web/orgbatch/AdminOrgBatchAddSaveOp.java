/*
 * Before the save transaction commits, turns the entities of a batch new-org adjustment into
 * temporary records of the new admin orgs and saves them in one call. Import runs return early.
 * infoCopyBoid is handed the entities, the homs_batchorgentityadd key, an empty dynArr and an
 * orgIdList sized to the entity count. saveTemporary then writes dynArr, so the two calls must
 * stay in this order.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;

/**
 * 批量组织调整单-组织新设保存：先保存新设组织的临时数据，分录的行政组织指向该组织
 */
public class AdminOrgBatchAddSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 导入的新设组织由导入自行处理
        if (Boolean.parseBoolean(getOption().getVariableValue("isImport", "false"))) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject[] dynArr = new DynamicObject[dataEntities.length];
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        // 以页面生成的组织id（orgid）作为新设组织的boId，并回写分录的行政组织
        AdminOrgChgBillSaveService.getInstance().infoCopyBoid(dataEntities, "homs_batchorgentityadd", dynArr, orgIdList);
        AdminOrgOpService.getInstance().saveTemporary(dynArr, 0L, false);
    }
}
