package kd.hr.homs.business.service.batcheffect.cascade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;

/**
 * 级联相关方法
 *
 */
public interface CascadeFunction {
    /**
     * 在父（级联方）模型之下的子（被级联方）模型信息。
     * @param parentModel 父（级联方）模型
     * @return 子（被级联方）模型信息。
     */
    default CascadeModel getCascadeModel(CascadeModel parentModel){
        // Returning EMPTY tells the caller nothing cascades from this model; subclasses override
        // this to derive a child model from the parent.
        return CascadeModel.EMPTY;
    }

    /**
     * 判断两个数据模型能否合并。
     * @param anotherModel 另一个数据模型
     * @return 两个数据模型能否合并
     */
    default boolean canCombine(CascadeModel anotherModel) {
        // Default refuses every merge, so a model type must override this before adjacent versions
        // can be combined.
        return false;
    }

    /**
     * 将模型信息转化为动态对象数据。
     *
     * @param dynamicObject 单据体动态对象
     */
    default void dynamicObjectSetter(DynamicObject dynamicObject){

    }

    /**
     * 为模型赋值。
     *
     * @param dynamicObject 单据体动态对象
     */
    default void dynamicObjectGetter(DynamicObject dynamicObject){

    }

}
