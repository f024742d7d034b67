/*
 * Enables temporary organization records by turning them into real administrative organizations
 * inside the operation transaction. It loads the temporary rows and builds an in-memory batch
 * change bill stamped with the current user and today's date. It then creates entity objects from
 * the rows and inserts the administrative organizations. A sync controller is built from the bill
 * and those entities, and its syn step runs, followed by change details, temporary-row updates and
 * a transaction record. After the transaction completes, the same controller runs afterSyn.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.orgdifftemp.SynHrEffectController;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempEnableValidator;

public class OrgDiffTempEnableOp extends HRCoreBaseBillOp{
	/**
	 * Assigned in beginOperationTransaction and read in afterExecuteOperationTransaction, so the
	 * begin step must run first on the same plugin instance or afterSyn has no controller.
	 */
	private SynHrEffectController synHrEffectController;
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgDiffTempEnableValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads these fields onto the data entities so the validator and the helpers can read
		// them.
		e.getFieldKeys().addAll(Arrays.asList("enable", "establishmentdate", "adminorgtype", "parentorg",
				"tobedisableflag", "tobedisabledate", "org"));
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> idSet = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());

		// 加载临时数据
		DynamicObject[] tOrgDys = SynPlatform2HrHelper.loadTempOrgById(idSet);

		//组装批量变更单
		DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
		userDy.set("id", RequestContext.get().getCurrUserId());
		DynamicObject billDy = BusinessDataServiceHelper.newDynamicObject("homs_orgbatchchgbill");
		billDy.set("billtype", "3");
		billDy.set("creator", userDy);
		// Effective date is midnight today in the server's default zone; for example, a run at
		// 15:30 gives 00:00 of the same day.
		billDy.set("effdt", Date.from(ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant()));

		//临时数据构造组织数据，并插入行政组织
		DynamicObject[] entityDys = SynPlatform2HrHelper.buildEntityAndInsertAdminOrg(idSet, tOrgDys);

		//构造组织变更场景同步控制类
		synHrEffectController = SynHrEffectController.createSynHrEffectController(billDy, entityDys);
		// Scene sub ids are gathered before syn() runs and are used only by the final transaction
		// save.
		Map<Long, List<Long>> sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.asList(entityDys));

		//调用同步控制进行同步
		synHrEffectController.syn();

		//插入变更详情
		AdminChgDetailService adminChgDetailService = new AdminChgDetailService();
		adminChgDetailService.saveAdminOrgChgDetail(billDy, entityDys);

		//更新临时数据
		SynPlatform2HrHelper.updateTmp(idSet, tOrgDys);

		//保存组织事务单据
		IOpService transactionService =  new TransactionModelService();
		transactionService.changeTransactionSave(1010L, synHrEffectController.getEventId(), false, entityDys, sceneSubMap);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		//事务完成后调用同步控制的后续同步
		synHrEffectController.afterSyn();
	}



}
