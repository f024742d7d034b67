/*
 * Cascade model for a record's long number and tree level. A child's expected level is the
 * parent's level plus one. Its expected long number is the parent's long number joined with "!" to
 * this model's struct number. getCascadeModel returns EMPTY when both already match, otherwise a
 * changed model over the overlap of both ranges, and canCombine also requires equal long number
 * and level.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 级联模型：组织长编码与层级
 *
 */
public class StructCascadeModel extends CascadeModel {
    /**
     * 模型基本值：组织长编码
     */
    private String structLongNumber;

    /**
     * 模型基本值：当前在组织树中的层级
     */
    private int level;

    /**
     * 当前模型对应的组织编码
     */
    private String structNumber;

    @Override
    public CascadeModel getCascadeModel(CascadeModel parentModel) {
        StructCascadeModel result = new StructCascadeModel();
        // Example: a parent at level 2 with long number "A!B", and an own struct number of "C",
        // give level 3 and "A!B!C". Both casts need parentModel to be a StructCascadeModel.
        result.setLevel(((StructCascadeModel) parentModel).getLevel() + 1);
        result.setStructLongNumber(((StructCascadeModel) parentModel).getStructLongNumber() + "!" + this.getStructNumber());
        // The result is EMPTY only if both long number and level already match; a difference in
        // either gives a changed model.
        if (cascadeFieldsEquals(result)) {
            return this.getEmptyCascadeModel();
        }
        result.setStructNumber(getStructNumber());
        result.setVid(getVid());
        result.setEffectRange(getEffectRange().intersection(parentModel.getEffectRange()));
        return result;
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        super.dynamicObjectSetter(dynamicObject);
        dynamicObject.set("level", level);
        dynamicObject.set("structlongnumber", this.structLongNumber);
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        // structNumber is neither read here nor written by dynamicObjectSetter, so it must be set
        // with setStructNumber before getCascadeModel. Otherwise the text "null" is appended to
        // the long number.
        super.dynamicObjectGetter(dynamicObject);
        this.level = dynamicObject.getInt("level");
        this.structLongNumber = dynamicObject.getString("structlongnumber");
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        return super.canCombine(cascadeModel) && cascadeFieldsEquals((StructCascadeModel) cascadeModel);
    }

    private boolean cascadeFieldsEquals(StructCascadeModel cascadeModel) {
        return HRStringUtils.equals(cascadeModel.getStructLongNumber(), this.structLongNumber) && cascadeModel.getLevel() == this.level;
    }

    @Override
    public StructCascadeModel clone() {
        StructCascadeModel clone = new StructCascadeModel();
        super.cloneFields(clone);
        clone.structNumber = this.structNumber;
        clone.level = this.level;
        clone.structLongNumber = this.structLongNumber;
        return clone;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }
}
