package kd.hr.homs.business.service.validcommon;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description 组织批量变更校验服务
 */

public interface IOrgBatchBillCheckService {

    /**
     * 校验
     *
     * @param targetObject 变更内容
     * @param cacheModel 缓存集合
     * @return 校验结果
     */
    List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel);
}
