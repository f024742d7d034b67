/*
 * Declares the service contract for administrative organization change details: saving a batch of
 * change records, and deleting or updating the records tied to one initialization batch, with each
 * call returning a result map.
 */
package kd.odc.homs.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHOMSAdminChgDetailService {

    /**
     * 保存行政组织变动内容
     *
     * @param adminChgs
     * @return
     */
    Map<String, Object> saveAdminChgDetail(final DynamicObject[] adminChgs);

    /**
     * 根据初始化批次删除子项对象列表：steryType-1
     *
     * @param initBatchId
     * @return
     */
    Map<String, Object> deleteAdminChgByInitBatch(final long initBatchId);

    /**
     * 根据初始化批次更新子项对象列表：steryType-1，WriteTime
     *
     * @param inBatchId
     * @return
     */
    Map<String, Object> updateAdminChgByInitBatch(final long inBatchId);
}
