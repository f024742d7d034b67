/*
 * Cascade model for a record's sort code, derived from the parent's sort code plus this model's
 * own index. getCascadeModel computes the expected code and returns EMPTY when it already matches.
 * Otherwise it returns a changed model limited to the overlap of both ranges. canCombine also
 * requires equal sort codes.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 级联模型：组织排序码
 *
 */
public class SortCodeCascadeModel extends CascadeModel {

    /**
     * 模型基本值：组织排序码
     */
    private String sortCode;
    /**
     * 模型基本值：当前在组织树中的索引
     */
    private int index;

    @Override
    public CascadeModel getCascadeModel(CascadeModel parentModel) {
        SortCodeCascadeModel result = new SortCodeCascadeModel();
        // Example: a parent code of "00001" and an index of 3 give "00001!00003". %05d pads to
        // five digits but does not cut longer indexes. parentModel must be a SortCodeCascadeModel,
        // or the cast throws.
        result.setSortCode(((SortCodeCascadeModel) parentModel).getSortCode() + "!" + String.format("%05d", index));
        // Only the sort code decides whether anything changed; index and range are not compared.
        if (cascadeFieldsEquals(result)) {
            return this.getEmptyCascadeModel();
        }
        result.setIndex(getIndex());
        result.setVid(getVid());
        result.setEffectRange(getEffectRange().intersection(parentModel.getEffectRange()));
        return result;
    }

    private boolean cascadeFieldsEquals(SortCodeCascadeModel result) {
        return HRStringUtils.equals(result.getSortCode(), this.getSortCode());
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        super.dynamicObjectSetter(dynamicObject);
        dynamicObject.set("index", index);
        dynamicObject.set("sortcode", sortCode);
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        // index is not read from the row, so it keeps whatever setIndex or clone gave it.
        // getCascadeModel and dynamicObjectSetter both use that value.
        super.dynamicObjectGetter(dynamicObject);
        this.sortCode = dynamicObject.getString("sortcode");
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        return super.canCombine(cascadeModel) && cascadeFieldsEquals((SortCodeCascadeModel) cascadeModel);
    }

    @Override
    public SortCodeCascadeModel clone() {
        SortCodeCascadeModel clone = new SortCodeCascadeModel();
        super.cloneFields(clone);
        clone.index = this.index;
        clone.sortCode = this.sortCode;
        return clone;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
