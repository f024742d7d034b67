/*
 * Turns a check type string into freshly created check service instances. A static map lists, for
 * each of five check types, the class names to load; getServiceList instantiates each by
 * reflection through its no-argument constructor, so each call returns new, unshared objects in
 * configured order.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * @description 批量校验工厂
 */

public class OrgBatchBillCheckFactory {

    private static Log logger = LogFactory.getLog(OrgBatchBillCheckFactory.class);

    /**
     * Filled once in the static block and only read afterwards; a type with no entry gets an empty
     * service list.
     */
    private static final Map<String, List<String>> CHECK_MAPPING = Maps.newHashMapWithExpectedSize(8);

    static {
        CHECK_MAPPING.put("billSingle", OrgBatchCheckConstants.SINGLE_SERVICE_NAME_LIST);
        CHECK_MAPPING.put("billBatch", OrgBatchCheckConstants.BATCH_SERVICE_NAME_LIST);
        CHECK_MAPPING.put("billChartParent",
            OrgBatchCheckConstants.PARENT_BATCH_SERVICE_NAME_LIST);
        CHECK_MAPPING.put("billChartDisable",
            OrgBatchCheckConstants.CHART_DISABLE_SERVICE_NAME_LIST);
        CHECK_MAPPING.put("orgFastChg", OrgBatchCheckConstants.FAST_CHG_SERVICE_NAME_LIST);
    }

    public static List<IOrgBatchBillCheckService> getServiceList(String checkType) {
        List<IOrgBatchBillCheckService> serviceList = Lists.newArrayListWithCapacity(8);
        List<String> serviceNameList = CHECK_MAPPING.get(checkType);
        // An unknown type or an empty name list is logged as a warning and gives an empty list,
        // not null.
        if (CollectionUtils.isEmpty(serviceNameList)) {
            logger.warn("获取校验服务列表为空，校验类型为：{}", checkType);
            return serviceList;
        }

        for (String serviceName : serviceNameList) {
            // A class that cannot be loaded, created or cast is logged and skipped, so the
            // returned list can be shorter than the configured names while the remaining checks
            // still run.
            try {
                IOrgBatchBillCheckService checkService = (IOrgBatchBillCheckService)Class.forName(serviceName).newInstance();
                serviceList.add(checkService);
            } catch (Exception e) {
                logger.error("生成校验服务异常，全类名：{}，异常信息：{}", serviceName, e);
            }
        }
        return serviceList;
    }

}
