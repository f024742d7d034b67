/*
 * Cascade model for the owning company of a history version. When the version is marked to follow,
 * getCascadeModel takes the parent's company. It returns EMPTY when that company already matches;
 * otherwise it builds a changed model over the overlap of both ranges. The follow flag is derived
 * from the standard admin org type whenever a row is read.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;

/**
 * 级联模型：所属公司
 *
 */
public class MasterCascadeModel extends CascadeModel {


    /**
     * 模型基本值：所属公司
     */
    private long belongCompany;

    public boolean isFollowCompany() {
        return isFollowCompany;
    }

    public void setFollowCompany(boolean followCompany) {
        isFollowCompany = followCompany;
    }

    /**
     * 模型基本值：所属公司字段跟随标识
     */
    private boolean isFollowCompany;

    @Override
    public CascadeModel getCascadeModel(CascadeModel parentModel) {
        MasterCascadeModel result = new MasterCascadeModel();
        // A model that does not follow never inherits, so it reports no change whatever the parent
        // holds.
        if (isFollowCompany()){
            // parentModel must be a MasterCascadeModel; any other type throws ClassCastException
            // here.
            result.setBelongCompany(((MasterCascadeModel) parentModel).getBelongCompany());
            // Example: with own company 7, a parent company of 7 gives EMPTY, while a parent
            // company of 9 gives a changed model carrying company 9.
            if (cascadeFieldsEquals(result)) {
                return this.getEmptyCascadeModel();
            }
            result.setFollowCompany(isFollowCompany());
            result.setVid(getVid());
            result.setEffectRange(getEffectRange().intersection(parentModel.getEffectRange()));
        }else {
            return this.getEmptyCascadeModel();
        }
        return result;
    }


    private boolean cascadeFieldsEquals(MasterCascadeModel result) {
        return this.getBelongCompany() == result.getBelongCompany();
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        super.dynamicObjectSetter(dynamicObject);
        // The company is written as a dynamic object built from its id. The vid goes into id, so
        // the row keeps pointing at the same history version.
        dynamicObject.set("belongcompany", QueryHelper.generateEmptySubEntityMasterDy(belongCompany));
        dynamicObject.set("id",this.getVid());
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        super.dynamicObjectGetter(dynamicObject);
        this.belongCompany = dynamicObject.getLong("belongcompany.id");
        // The flag is true only when the row's standard admin org type id is in
        // BELONG_COMPANY_FOLLOW_TYPE.
        this.isFollowCompany = EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(dynamicObject.getLong("adminorgtype.adminorgtypestd.id"));
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        // The cast runs only after super.canCombine has confirmed the same class, because &&
        // short-circuits.
        return super.canCombine(cascadeModel)&& cascadeFieldsEquals((MasterCascadeModel)cascadeModel);
    }

    @Override
    public MasterCascadeModel clone() {
        MasterCascadeModel clone = new MasterCascadeModel();
        super.cloneFields(clone);
        clone.isFollowCompany = this.isFollowCompany;
        clone.belongCompany = this.belongCompany;
        return clone;
    }

    public long getBelongCompany() {
        return belongCompany;
    }

    public void setBelongCompany(long belongCompany) {
        this.belongCompany = belongCompany;
    }
}
