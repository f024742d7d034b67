/*
 * Import operation that saves positions. Each row first gets default fields, then rows are split
 * by iscurrentversion. Current rows are turned into position bills and saved through
 * PositionBillServiceApplication, with the historical rows supplied as their version data. The
 * returned work roles are then written back onto every imported row, and the time of each stage is
 * logged.
 */
package kd.hr.homs.opplugin.web.position;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeImportSaveCheck;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionBuBaseDataValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionSaveImptValidator;

/**
 * 导入新增操作插件
 */
public class PositionSaveImportOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(PositionSaveImportOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PositionSaveImptValidator());
        e.addValidator(new JobLevelGradeRangeImportValidator(new JobLevelGradeRangeImportSaveCheck()));
        e.addValidator(new PositionBuBaseDataValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("--PositionSaveImportOp beginOperationTransaction start--");
        PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
        // 当前版本的
        List<DynamicObject> positions = Lists.newArrayListWithExpectedSize(16);
        // 历史版本的
        List<DynamicObject> hisVersionPositions = Lists.newArrayListWithExpectedSize(16);
        DynamicObject[] positionList = args.getDataEntities();
        for (DynamicObject position : positionList) {
            // Runs on every row before the split, so historical rows also get the change type and
            // default fields.
            this.handleOriginPosition(position);
            // Compares the string form of the field. Any value other than "true", including null,
            // puts the row into the historical list.
            if ("true".equals(position.getString("iscurrentversion"))) {
                positions.add(position);
            } else {
                hisVersionPositions.add(position);
            }
        }
        // With no current-version rows the method returns at once, and the historical rows are not
        // passed to any service.
        if (CollectionUtils.isEmpty(positions)) {
            return;
        }
        // 职位单据对象转换
        // tranfer position to positionBill
        Long startTime = System.currentTimeMillis();
        // Only current rows become bills; the historical rows travel separately as the hisVersion
        // array.
        List<DynamicObject> positionBills = PositionServiceHelper.transferToPositionBill(positions);
        LOGGER.info(String.format("--PositionSaveImportOp transferToPositionBill time : %s",
            System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        // Historical rows feed both the import service and the hisnewversion value written onto
        // each bill. The returned map is read by boid below.
        Map<Long, DynamicObject> workRoles = positionBillServiceApplication.batchSaveImportPosition(
            positionBills.toArray(new DynamicObject[0]), hisVersionPositions.toArray(new DynamicObject[0]));
        LOGGER.info(String.format("--PositionSaveImportOp batchSaveImportPosition time : %s",
            System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        // Covers all imported rows, historical ones included.
        handlePosition(positionList, workRoles);
        LOGGER.info(String.format("--PositionSaveImportOp handlePosition time : %s",
            System.currentTimeMillis() - startTime));
        LOGGER.info("--PositionSaveImportOp beginOperationTransaction end--");
    }

    private void handlePosition(DynamicObject[] positions, Map<Long, DynamicObject> workRoleMap) {
        for (DynamicObject position : positions) {
            // A row whose boid has no work role in the map gets null.
            position.set("workrole", workRoleMap.get(position.getLong("boid")));
        }
    }

    private void handleOriginPosition(DynamicObject position) {
        // 1010 matches the change type that the save path of PositionBillServiceApplication stamps
        // on new positions.
        position.set("changetype", 1010L);
        // org is copied from the admin org's own org only when org is empty and adminorg is set;
        // otherwise org stays as it is.
        if (HRObjectUtils.isEmpty(position.getDynamicObject("org"))
            && !HRObjectUtils.isEmpty(position.getDynamicObject("adminorg"))) {
            position.set("org", position.getDynamicObject("adminorg").getDynamicObject("org"));
        }
        // A missing establishment date defaults to bsed.
        if (position.getDate("establishmentdate") == null) {
            position.set("establishmentdate", position.getDate("bsed"));
        }
    }
}
