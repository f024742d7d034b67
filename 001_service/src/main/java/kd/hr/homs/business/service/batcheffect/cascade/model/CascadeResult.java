/*
 * Holds the outcome of cascading one history version: its version id, the effect range it covers,
 * and the cascade models that changed as a result. It is a plain holder with no logic, so the list
 * stays null until it is set.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.List;

import kd.hr.haos.common.util.LocalDateRange;

/**
 *
 * 级联结果
 */
public class CascadeResult {

    /**
     * 历史版本ID
     */
    private long id;

    /**
     * 生效历史日期
     */
    private LocalDateRange EffectRange;

    /**
     * 受影响的级联结果
     */
    private List<CascadeModel> changedCascadeModelList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<CascadeModel> getChangedCascadeModelList() {
        return changedCascadeModelList;
    }

    public void setChangedCascadeModelList(List<CascadeModel> changedCascadeModelList) {
        this.changedCascadeModelList = changedCascadeModelList;
    }

    public LocalDateRange getEffectRange() {
        return EffectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        EffectRange = effectRange;
    }
}
