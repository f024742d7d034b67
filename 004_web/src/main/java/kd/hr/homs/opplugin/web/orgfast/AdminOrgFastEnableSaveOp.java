/*
 * Saves a fast enable of administrative organizations, following the same flow as the disable save
 * but with the mode "enabled" and org-change messages. beginOperationTransaction creates an
 * AdminFastChgSaveHelper that builds the entry rows and applies the effect.
 * endOperationTransaction sends company-change messages and then change messages for the helper's
 * entry rows with its scene map. afterExecuteOperationTransaction finishes the effect and records
 * the change detail. All three phases share the helper field, so beginOperationTransaction must
 * run before the others.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

/**
 * 管理组织快速启用保存
 */
public class AdminOrgFastEnableSaveOp extends HRCoreBaseBillOp{
    private AdminFastChgSaveHelper helper;

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Base-class validators are registered first, then the enable validator is added.
        super.onAddValidators(args);
        args.addValidator(new AdminOrgEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        helper = new AdminFastChgSaveHelper();
        // The mode string selects enable handling inside the helper.
        helper.enableAndDisableBeforeSave(args, "enabled");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        // Skipped when the helper created no effect controller.
        if(Objects.nonNull(helper.getEffectController())){
            helper.getEffectController().afterEffectBill();
            // 记录管理组织变更明细
            helper.saveAdminOrgChgDetail();
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Assumes beginOperationTransaction produced a controller; there is no null check here.
        List<DynamicObject> companyChangeOrgList = helper.getEffectController().getCompanyChangeOrgList();
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");

        DynamicObject billDyn = args.getDataEntities()[0];
        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity"); // 单据体
        // The capacity is sized by the bill's entry count, and the list is filled from the
        // helper's entry rows.
        List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(entryEntity.size());
        // 变更后的BatchOrgEntity实体数据
        orgList.addAll(Arrays.stream(helper.getDataEntities()).collect(Collectors.toList()));
        ChangeMsgService changeMsgService = new OrgChangeMsgService();
        // Enabled orgs are reported through the general org change message service with action
        // code "C".
        changeMsgService.handleChangeMsg(orgList, helper.getSceneSubMap(), "C");
    }
}
