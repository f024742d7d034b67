/*
 * Runs every check service configured for a check type against one change record and gathers their
 * results. The constructor fixes the order: it keeps the shared cache model, asks the factory for
 * the service list, prepares the record according to the type, then fills the cache with bill org
 * data and the code rule flag. handle then passes the same record and cache to each service in
 * list order, so services can rely on what the constructor loaded.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description 校验上下文
 */

public class OrgBatchBillCheckContext {

    private static final Log LOGGER = LogFactory.getLog(OrgBatchBillCheckContext.class);

    private DynamicObject targetObject;

    private OrgBatchCheckCacheModel cacheModel;

    private List<IOrgBatchBillCheckService> serviceList;

    public OrgBatchBillCheckContext(DynamicObject targetObject,
        OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;

        final String checkType = cacheModel.getCheckType();
        this.serviceList = OrgBatchBillCheckFactory.getServiceList(checkType);

        // Only "billBatch" replaces the record with a converted object; "billChartParent" keeps
        // the record but first loads own-org data into the cache; any other type uses the record
        // unchanged.
        if (HRStringUtils.equals("billBatch", checkType)) {
            // 转换对象
            this.targetObject = OrgBatchBillConverter.processDynamicObject(targetObject, cacheModel);
        } else if (HRStringUtils.equals("billChartParent", checkType)) {
            OrgBatchBillConverter.loadOwnOrgCacheForChart(targetObject, cacheModel);
            this.targetObject = targetObject;
        } else {
            this.targetObject = targetObject;
        }

        // The parameter shadows the field here, so the org id is read from the record as passed
        // in, not from the converted copy.
        loadParamCache(checkType, HRDyObjectPropUtil.getIdLongObject(targetObject.getDynamicObject("org")));
    }

    /**
     * 多规则校验
     *
     * @return List<CalibratorBean>
     */
    public List<CalibratorBean> handle() {
        List<CalibratorBean> result = new ArrayList<>(16);
        // An unknown check type yields an empty service list, in which case handle returns an
        // empty list.
        for (IOrgBatchBillCheckService service : serviceList) {
            long startTime = System.currentTimeMillis();
            List<CalibratorBean> beans = service.check(targetObject, cacheModel);
            long costTime = System.currentTimeMillis() - startTime;
            LOGGER.info(
                service.getClass().getName() + "\tOrgBatchBillCheckContext each check service cost :" + costTime);
            // Null or empty results are skipped, so the returned list only concatenates the beans
            // the services did report, in service order.
            if (!CollectionUtils.isEmpty(beans)) {
                result.addAll(beans);
            }
        }
        return result;
    }

    /**
     * 加载各个单据缓存
     *
     * @param checkType 校验类型
     * @param orgid 组织id
     */
    private void loadParamCache(String checkType, Long orgid) {
        // The bill org list is loaded for every check type; the current bill's org collection only
        // for "billSingle", using the bill id already held in the cache.
        List<OrgBatchCheckDto> checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        cacheModel.setBillOrgList(checkDtoList);
        if (HRStringUtils.equals("billSingle", checkType)) {
            DynamicObjectCollection currentOrgColl =
                OrgBatchBillCheckHelper.queryCurrentOrgCollectionByBillId(cacheModel.getCurrentBillId());
            cacheModel.setCurrentOrgColl(currentOrgColl);
        }
        // 判断是否启用编码规则
        if (orgid == null) {
            return;
        }
        boolean codeRuleExistFlag = isEnableCodeRule(orgid);
        cacheModel.setCodeRuleExistFlag(codeRuleExistFlag);
    }
    
    private boolean isEnableCodeRule(long orgid) {
        // An empty dynamic object of a blank bill type is passed, so the existence check turns
        // only on the "haos_adminorghr" entity and the org id given as a string.
        BillEntityType billEntityType = new BillEntityType();
        DynamicObject dynamicObject = new DynamicObject(billEntityType);
        return CodeRuleServiceHelper.isExist("haos_adminorghr", dynamicObject, String.valueOf(orgid));
    }
}
