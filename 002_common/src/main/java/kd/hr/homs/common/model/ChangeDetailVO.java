/*
 * Pairs the before and after value of one changed item as untyped Objects, so any field type fits
 * and callers cast on read.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * @Description 变更明细：一项内容变更前后的值
 */
public class ChangeDetailVO implements Serializable {

    /**
     * An explicit serial version, fixed for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 变更前的值，没有时为null
     */
    private Object beforeValue;

    /**
     * 变更后的值，没有时为null
     */
    private Object afterValue;

    public Object getBeforeValue() {
        return beforeValue;
    }

    public void setBeforeValue(Object beforeValue) {
        this.beforeValue = beforeValue;
    }

    public Object getAfterValue() {
        return afterValue;
    }

    public void setAfterValue(Object afterValue) {
        this.afterValue = afterValue;
    }
}
