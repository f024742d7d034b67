package kd.odc.homs.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Dark positions are enabled or disabled directly, while ordinary positions are handled when their
 * organization is disabled or changed.
 */
public interface IPositionConsumerService {

    /**
     * 禁用暗职位
     *
     * @param darkPosition
     */
    void disableDarkPosition(final DynamicObject darkPosition);

    /**
     * 启用暗职位
     *
     * @param darkPosition
     */
    void enableDarkPosition(final DynamicObject darkPosition);

    /**
     * 部门禁用职位
     *
     * @param position
     */
    void orgDisablePosition(final DynamicObject position);

    /**
     * 部门变动职位转部门
     *
     * @param position
     */
    void orgChangePosition(final DynamicObject position);

}
