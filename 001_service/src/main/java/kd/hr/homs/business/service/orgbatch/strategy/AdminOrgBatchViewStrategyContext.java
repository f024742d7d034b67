/*
 * Maps single-letter bill status codes to layout strategies and applies the matching one to a form
 * view. Both public methods get the map through the synchronized holder method, which fills it on
 * first use, and then look the code up. When no strategy matches, the handler logs a warning
 * instead of failing.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 组织批量转审核状态更新策略工厂
 */
public class AdminOrgBatchViewStrategyContext {
    /**
     * logger
     */
    private final static Log LOGGER = LogFactory.getLog(AdminOrgBatchViewStrategyContext.class);

    /**
     * 单据状态代码与策略实现类的映射
     */
    private static Map<String, IAdminOrgBatchViewStrategy> strategyMap = new HashMap<>(16);

    /**
     * 根据单据状态设置界面元素
     *
     * @param auditStatus 状态代码
     * @param formView    表单
     */
    public static void handleViewElementByAuditStatus(String auditStatus, IFormView formView) {
        // The strategy map is filled lazily on first use; the isEmpty check and puts are
        // synchronized, so concurrent first calls do not overlap while writing to the HashMap.
        Map<String, IAdminOrgBatchViewStrategy> strategyMapInstance = StrategyInstanceHolder.getStrategyMapInstance();
        // A null or unregistered code, such as "H", returns null from the HashMap and goes to the
        // warning branch, leaving the form unchanged.
        IAdminOrgBatchViewStrategy batchViewStrategy = strategyMapInstance.get(auditStatus);
        if (batchViewStrategy != null) {
            batchViewStrategy.handleViewElement(formView);
        } else {
            LOGGER.warn("%s strategy handle view element class is null !", auditStatus);
        }
    }

    /**
     * 查询状态更新处理实现类
     *
     * @param auditStatus 状态代码
     * @return 状态对应的策略实现类，未配置时为null
     */
    public static IAdminOrgBatchViewStrategy getAdminOrgBatchViewStrategy(String auditStatus) {
        Map<String, IAdminOrgBatchViewStrategy> strategyMapInstance = StrategyInstanceHolder.getStrategyMapInstance();
        return strategyMapInstance.get(auditStatus);
    }

    /**
     * 策略map单例实现
     */
    private static class StrategyInstanceHolder {
        /**
         * The isEmpty test means the map is filled once. Later calls return the same instances, so
         * each strategy object is shared by all forms; none of the strategy classes holds fields.
         */
        static synchronized Map<String, IAdminOrgBatchViewStrategy> getStrategyMapInstance() {
            if (strategyMap.isEmpty()) {
                strategyMap.put("A", new AdminOrgBatchSaveViewStrategy());
                strategyMap.put("G", new AdminOrgBatchRejectToSubmitViewStrategy());
                strategyMap.put("B", new AdminOrgBatchSubmitViewStrategy());
                // C and E each get their own AdminOrgBatchAuditViewStrategy instance with
                // identical behaviour, so the seven codes map to six classes.
                strategyMap.put("C", new AdminOrgBatchAuditViewStrategy());
                strategyMap.put("D", new AdminOrgBatchAuditingViewStrategy());
                strategyMap.put("E", new AdminOrgBatchAuditViewStrategy());
                strategyMap.put("F", new AdminOrgBatchDiscardViewStrategy());
            }
            return strategyMap;
        }
    }
}
