/*
 * Abstract base for validators of batch admin-org bills. checkCollaborationCycleByBatchBill has a
 * helper query and build an OrgValidateParametersBean from the org entity, bill id, effective date
 * and the ids disabled in the entry. It then passes the bean to the subclass's checkData. The two
 * show methods turn groups of cooperation entries that are already prepared into localized error
 * messages on a data entity.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;

/**
 * 描述 行政组织批量单据公共校验
 */
public abstract class AdminOrgBatchBillCommonValidator extends HRDataBaseValidator {
    public static final Log LOGGER = LogFactory.getLog(AdminOrgBatchBillCommonValidator.class);
    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    public static final String SYSTEMTYPE = "odc-homs-opplugin";
    private static final String COOPRELTYPE_NAME = "coopreltype.name";
    private static final String COOPORGTEAM_NAME = "cooporgteam.name";

    /**
     * 协作类型
     */
    private static final String COOPRELTYP_NAME = "coopreltyp.name";

    /**
     * 批量单据中校验协作关系
     *
     * @param entity         业务组织父数据包
     * @param billId         当前单据id
     * @param effectdate     生效日期
     * @param entryentityDisable 分录中，停用协作组织数据
     */
    public void checkCollaborationCycleByBatchBill(DynamicObject entity, Long billId, Date effectdate, List<Long> entryentityDisable) {
        // All querying happens in the helper; checkData only sees the built bean.
        OrgValidateParametersBean orgValidateParametersBean = OrgBatchValidateHelper.queryAndBuildCheckData(entity, billId, effectdate, entryentityDisable);
        checkData(orgValidateParametersBean);
    }

    /**
     * 校验当前行政组织与协作组织
     *
     * @param paramsBean  校验参数
     */
    abstract void checkData(OrgValidateParametersBean paramsBean);

    /**
     * 显示协作类型唯一行消息
     * @param dynamicObjects
     * @param dataEntity
     */
    public void showUniqueErrMessage(Set<DynamicObject> dynamicObjects, ExtendedDataEntity dataEntity) {
        // 当前协作关系出现重复
        for (DynamicObject dynamicObject : dynamicObjects) {
            // One duplicate message is added per entry in the set, each naming that entry's
            // relation type.
            String disable = ResManager.loadKDString("[%s]协作关系出现重复，请修改",
                    "AdminOrgSingleValidate_02", SYSTEMTYPE);
            addErrorMessage(dataEntity, String.format(Locale.ROOT, disable, dynamicObject.getString(COOPRELTYP_NAME)));
        }
    }

    /**
     * 显示是否停用消息
     * @param messageMap
     * @param dataEntity
     * @param prefix
     * @param orgBoidToBillNo
     */
    public void showDisableErrMessage(Map<String, List<DynamicObject>> messageMap, ExtendedDataEntity dataEntity,
                                       String prefix, Map<Long, String> orgBoidToBillNo) {
        // The map key picks the message template; unknown keys are skipped, and prefix is
        // prepended to the template before formatting.
        for (Map.Entry<String, List<DynamicObject>> listEntry : messageMap.entrySet()) {
            switch (listEntry.getKey()) {
                case "own_bill_disable":

                    //本单停用
                    List<DynamicObject> value = listEntry.getValue();
                    for (DynamicObject dynamicObject : value) {
                        String disable = prefix + ResManager.loadKDString("[%s]对应的协作组织%s在本单中已被组织停用，请修改",
                                "AdminOrgSingleValidate_03", SYSTEMTYPE);
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, disable, dynamicObject.getString(COOPRELTYP_NAME),
                                dynamicObject.getString(COOPORGTEAM_NAME)));
                    }
                    break;
                case "disable":
                    //已停用
                    List<DynamicObject> value1 = listEntry.getValue();
                    for (DynamicObject dynamicObject : value1) {
                        String disable = prefix + ResManager.loadKDString("%s对应的协作组织%s已组织停用，请修改",
                                "AdminOrgSingleValidate_04", SYSTEMTYPE);
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, disable, dynamicObject.getString(COOPRELTYP_NAME),
                                dynamicObject.getString(COOPORGTEAM_NAME)));
                    }
                    break;
                case "disableing":
                    //在途单据中停用
                    List<DynamicObject> value2 = listEntry.getValue();
                    for (DynamicObject dynamicObject : value2) {
                        // Uses positional placeholders: relation type name, team name, then the
                        // pending bill number.
                        String disable = prefix + ResManager.loadKDString("[%1$s]对应的协作组织[%2$s]在在途单据中[%3$s]已被停用，请修改",
                                "AdminOrgSingleValidate_05", SYSTEMTYPE);
                        // The bill number is looked up by "cooporgteam.boid", built by replacing
                        // "name" in "cooporgteam.name". If the map lacks that boid, get returns
                        // null and the third placeholder prints "null".
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, disable, dynamicObject.getString(COOPRELTYP_NAME), dynamicObject.getString(COOPORGTEAM_NAME),
                                orgBoidToBillNo.get(dynamicObject.get(COOPORGTEAM_NAME.replaceAll("name", "boid")))));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
