/*
 * Base cascade model holding a history version id and an effect date range, with the shared
 * behaviour for its subclasses. A subclass fills itself from a history row through
 * dynamicObjectGetter and derives a child's expected model through getCascadeModel. canCombine
 * finds neighbours that can be merged, and dynamicObjectSetter writes the model back to a row. The
 * shared EMPTY instance signals no change, and isChanged detects it by identity.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.Comparator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.homs.business.service.batcheffect.MethodHelper;
import kd.hr.homs.business.service.batcheffect.cascade.CascadeFunction;

/**
 * 子类型基本模型
 *
 */
public class CascadeModel implements CascadeFunction {
    /**
     * 空模型，表示没有级联变化
     */
    public static CascadeModel EMPTY = new CascadeModel();

    /**
     * 模型基本值：历史版本号
     */
    private long vid;

    /**
     * 模型基本值：生效日期区间
     */
    private LocalDateRange effectRange;

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    /**
     * 空对象
     * @return  空对象
     */
    public CascadeModel getEmptyCascadeModel(){
        return EMPTY;
    }

    /**
     * 是否有变化，通过空对象判断
     * @return 是否有变化
     */
    public boolean isChanged(){
        // This is an identity check, so only the EMPTY instance itself counts as unchanged;
        // another instance with the same zero vid and null range still counts as changed.
        return !(this == EMPTY);
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        // effectRange must be set first; a null range fails here.
        dynamicObject.set("bsed", MethodHelper.toDate(effectRange.getStart()));
        dynamicObject.set("bsled", MethodHelper.toDate(effectRange.getEndInclusive()));
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        this.effectRange = MethodHelper.getEffectDateRangeFromHisDy(dynamicObject);
        this.vid = dynamicObject.getLong("id");
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        // This requires the exact same class, so a model never combines with one of another type.
        // Subclasses rely on this check before they cast.
        if (!getClass().equals(cascadeModel.getClass())){
            return false;
        }

        // Models combine only when they share the same version id and their ranges abut.
        if (cascadeModel.getVid() == this.vid && cascadeModel.effectRange.abuts(this.effectRange)){
            return true;
        }
        return false;
    }

    /**
     * Orders models by range start only; the comparator adds no tie-break for equal starts.
     */
    public static Comparator<CascadeModel> getDateRangeComparator(){
        return Comparator.comparing(cascadeModel -> cascadeModel.getEffectRange().getStart());
    }

    /**
     * Equality compares only vid and effectRange, after an exact class check, so subclass fields
     * such as company or sort code play no part. CascadeBo.overlap matches models this way.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CascadeModel that = (CascadeModel) o;
        return vid == that.vid &&
                Objects.equals(effectRange, that.effectRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vid, effectRange);
    }

    /**
     * Returns a plain CascadeModel; subclasses override clone and use cloneFields instead. The
     * range reference is shared, not copied.
     */
    @Override
    public CascadeModel clone() {
        CascadeModel cascadeModel = new CascadeModel();
        cascadeModel.effectRange = this.effectRange;
        cascadeModel.vid = this.vid;
        return cascadeModel;
    }

    /**
     * Copies the base fields into a subclass's new instance; the range reference is shared.
     */
    protected void cloneFields(CascadeModel cascadeModel){
        cascadeModel.setVid(this.vid);
        cascadeModel.setEffectRange(this.effectRange);
    }

    @Override
    public String toString() {
        return "CascadeModel{" +
                "vid=" + vid +
                ", effectRange=" + effectRange +
                '}';
    }
}
