package kd.hr.homs.business.service.batcheffect.fieldchange;

import java.util.Objects;

/**
 * 一个组织某字段的变更前后值
 */
public class FieldChangeHolder<T> {

    /**
     * 组织id
     */
    private final long id;

    /**
     * 变更前的值
     */
    private T oldValue;

    /**
     * 变更后的值
     */
    private T newValue;

    /**
     * The id is fixed here; both values start as null, so isChanged stays false until one side is
     * given a non-null value.
     */
    public FieldChangeHolder(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public T getOldValue() {
        return oldValue;
    }

    public void setOldValue(T oldValue) {
        this.oldValue = oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }

    /**
     * The values are compared with equals; a value never set counts as null, so a holder with only
     * one non-null value is changed.
     */
    public boolean isChanged() {
        return !Objects.equals(oldValue, newValue);
    }
}
