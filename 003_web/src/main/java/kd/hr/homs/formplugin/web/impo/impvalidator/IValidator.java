/*
 * Contract for a validator that checks one object and returns its error messages.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;

import kd.hr.homs.common.model.CalibratorBean;

/**
 * 数据校验接口
 *
 * @param <T> 校验对象类型
 */
public interface IValidator<T> {

    List<CalibratorBean> validate(T t, Object... args);
}
