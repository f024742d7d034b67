package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 其他单据数据
 *
 */
public class OtherData {

    /**
     * 员工异动数据
     */
    public DynamicObject businessFileDy;
}
