/*
 * Holds an immutable organisation name with its validity start (bsed) and end (bsled) dates.
 * equals and hashCode use all three fields, so two beans with the same name but different dates
 * are separate keys in a HashSet or HashMap.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * @Description 组织名称及其有效期；名称与有效期都相同的记录视为同一条
 */
public class OrgNameBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织名称
     */
    private final String name;

    /**
     * 有效起始日期
     */
    private final Date bsed;

    /**
     * 有效截止日期
     */
    private final Date bsled;

    public OrgNameBean(String name, Date bsed, Date bsled) {
        this.name = name;
        this.bsed = bsed;
        this.bsled = bsled;
    }

    public String getName() {
        return name;
    }

    public Date getBsled() {
        return bsled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrgNameBean that = (OrgNameBean) o;
        // Objects.equals treats two null fields as equal, so beans with null dates still match
        // when their names are equal.
        return Objects.equals(name, that.name)
                && Objects.equals(bsed, that.bsed)
                && Objects.equals(bsled, that.bsled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, bsed, bsled);
    }
}
