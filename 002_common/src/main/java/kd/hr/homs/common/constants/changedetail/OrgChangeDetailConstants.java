/*
 * Collects the page identifiers and change-detail field keys of the organization change record as
 * interface constants, so every field is implicitly public, static and final and each String value
 * is inlined into referencing classes at compile time.
 */
package kd.hr.homs.common.constants.changedetail;

/**
 * 组织变更明细-常量Constants
 */
public interface OrgChangeDetailConstants {

    /* 页面相关标识***************************************************************************************************************/

    String PAGE_HOMSORGCHGRECORD = "homs_orgchgrecord";
    /**
     * Editing a value here changes the page key only for classes recompiled after the edit,
     * because referencing classes carry the inlined literal.
     */
    String PAGE_HOMSSUBENTRYENTITY = "homs_subentryentity";

    /* 单据字段相关标识***************************************************************************************************************/

    /**
     * 变更实体标识
     */
    String CHG_ENTITY_NUMBER = "chgentitynumber";
    /**
     * 变更页面要素标识
     */
    String CHG_PAGE_ELEMENT = "chgpageelement";
    /**
     * 变更前实体
     */
    String BEFORE_CHG_ENTITY = "beforechgentity";
    /**
     * 变更后实体
     */
    String AFTER_CHG_ENTITY = "afterchgentity";
    /**
     * 联合建组关系类型
     */
    String COOPRELTYPE = "coopreltype";
    /**
     * 变更生效日
     */
    String CHG_EFFECT_TIME = "chgeffecttime";
    /**
     * 操作人
     */
    String OPERATOR = "operator";
    /**
     * 操作时间
     */
    String OPERATION_TIME = "operationtime";
    /**
     * 受影响组织
     */
    String ORG_CHG_ENTRY = "orgchgentry";
    /**
     * 变更后组织
     */
    String AFTER_CHG_ORG = "afterchgorg";
    /**
     * 变更前组织
     */
    String ORG_ENTRY = "orgentry";
    /**
     * 变更单据
     */
    String CHG_BILL = "chgbill";
}
