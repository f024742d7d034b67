/*
 * Holds the entity identifiers, entry keys, change-type codes, parameter names, formats and locale
 * tags that batch organization change import code shares; the String constants are compile-time
 * constants inlined by callers, while the Long ones are boxed objects.
 */
package kd.hr.homs.common.constants.impo;

/**
 * 批量变更导入等其他实现中用到的常量
 *
 */
public interface ImportConstants {

    String HOMS_BATCH_BILL_CHG_ENTRY = "homs_batchorgentity";
    String ORG_BATCH_CHANGE_BILL = "homs_orgbatchchgbill";
    //新增单据体标识
    String IMPORT_NEW_ENTITY_NUMBER = "homs_batchorgentityadd";
    // 上级变更单据体标识
    String IMPORT_PARENT_CHANGE_ENTITY_NUMBER = "homs_batchorgentityparent";
    // 信息变更单据体标识
    String IMPORT_INFO_CHANGE_ENTITY_NUMBER = "homs_batchorgentityinfo";
    // 停用单据体标识
    String IMPORT_STOP_USE_ENTITY_NUMBER = "homs_batchorgentitydisab";

    /**
     * A single dot: if passed to String.split it acts as a regex matching any character, so it
     * would need quoting there.
     */
    String SEPARATOR = ".";
    String IMPORT_PROP = "importprop";
    /**
     * The four-letter text "null", not a null reference, so equals matches only that literal text.
     */
    String NULL = "null";
    String IMPORT_BUTTON = "import_org";

    String IMPORT_SUCCEED = "homs_orgbatchchgbill_import_succeed";
    String IMPORT_SUCCESS_BATCHNOS = "homs_orgbatchchgbill_import_success_batchnos";
    String IMPORT_FAILED_BATCHNOS = "homs_orgbatchchgbill_import_failed_batchnos";
    String IMPORT_BATCH = "importbatch";

    /**
     * Boxed Long constants: compare with equals, since == on Long only reliably matches cached
     * values from -128 to 127 and 1010 lies outside.
     */
    Long CHANGE_TYPE_ADD_NEW = 1010L;
    Long CHANGE_TYPE_PARENT = 1020L;
    Long CHANGE_TYPE_INFO = 1030L;
    Long CHANGE_TYPE_DISABLE = 1040L;

    String ENTRY_ENTITY_ADD = "entryentity_add";
    /**
     * Same value as OrgFastChgBillConstants.ENTRYENTITY_PARENT.
     */
    String ENTRY_ENTITY_PARENT = "entryentity_parent";
    String ENTRY_ENTITY_INFO = "entryentity_info";
    String ENTRY_ENTITY_DISABLE = "entryentity_disable";

    String BILL_ID = "billid";
    String EFF_DATE = "effDate";
    String CUSTOM_PARAMS = "customParams";

    /**
     * Lowercase yyyy is calendar year and MM month; YYYY or mm would mean week-year or minutes.
     */
    String DATE_FORMAT = "yyyy-MM-dd";

    /*基本信息字段***********************************************************************************************************************/
    //organization changes scenario
    String CHANGE_SCENE = "haos_changescene";
    //organization change type
    String CHANGE_TYPE = "haos_orgchangetype";
    //BelongTo corporate
    String CORPORATEORG = "corporateorg";
    //organization change reason
    String CHANGEREASON = "changereason";
    //变更场景
    String CHANGESCENE = "changescene";

    /**
     * Same value as OrgFastChgBillConstants.ODC_HOMS_FORMPLUGIN.
     */
    String SYSTEM_TYPE = "odc-homs-formplugin";

    String SEQUENCE = "sequence";
    String IS_IMPORT = "isImport";
    String IMPORT_DATA = "data";

    /**
     * Underscore form as Locale.toString produces, not the hyphenated language tag form.
     */
    String ENGLISH = "en_US";

    String CHINESE = "zh_CN";

    String GLang = "GLang";
}
