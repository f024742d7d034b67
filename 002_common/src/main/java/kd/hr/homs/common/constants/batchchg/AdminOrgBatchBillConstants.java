/*
 * Holds the string keys for the batch administrative organization bill: field and control keys,
 * tab and section names, operation names and option keys. Every member is an interface constant,
 * so implementing classes can use them without qualifying them. It extends OrgBatchEntity and
 * re-declares a few inherited names with identical values, so either interface gives the same
 * string. Many keys are a section word, an underscore and a base key, for example "parent_" plus
 * "changescene".
 */
package kd.hr.homs.common.constants.batchchg;

public interface AdminOrgBatchBillConstants extends OrgBatchEntity {
	/**
	 * INDEX, CHANGE_SCENE and ADMIN_ORG hide the same-named OrgBatchEntity fields, but the values
	 * match, so reading them through either interface gives one key.
	 */
	public static final String INDEX = "index";
    public static final String CHANGE_SCENE = "changescene";
    public static final String ADMIN_ORG = "adminorg";
    /**
     * This is ADMIN_ORG with ".id" appended, a dotted path into the referenced object rather than
     * a separate field key.
     */
    public static final String ADMIN_ORG_ID = "adminorg.id";

    /**
     * The four tab keys end in the same section words that recur below: add, parent, info and
     * disable.
     */
    public static final String TAB_PAGE_AP_ADD = "tabpageap_add";
    public static final String TAB_PAGE_AP_PARENT = "tabpageap_parent";
    public static final String TAB_PAGE_AP_INFO = "tabpageap_info";
    public static final String TAB_PAGE_AP_DISABLE = "tabpageap_disable";
    public static final String ADD = "add";
    public static final String INFO = "info";
    public static final String INFO_CHG = "info_chg";
    /**
     * Equals ADD, then UNDER_LINE, then the inherited ORG value: "add" + "_" + "org".
     */
    public static final String ADD_ORG = "add_org";
    public static final String IS_CANCEL_OVER = "isCancelOver";
    public static final String TAB_AP_ENTRY = "tabapentry";
    public static final String CUSTOM_CONTROL_AP = "customcontrolap";
    public static final String DISABLE_ORG = "disable_org";
    public static final String PARENT_CHG = "parent_chg";
    public static final String CANCEL_OPERATION = "cancel_operation";
    public static final String UNDO_ADJUSTMENT = "undo_adjustment";
    public static final String EXCHANGE_ROOT = "exchange_root";
    public static final String EDIT_DETAIL = "edit_detail";

    /**
     * Each scene and reason pair is a section word, an underscore and the inherited CHANGE_SCENE
     * or CHANGE_REASON key, so "parent_" + "changereason" gives PARENT_CHANGE_REASON.
     */
    public static final String PARENT_CHANGE_SCENE = "parent_changescene";
    public static final String PARENT_CHANGE_REASON = "parent_changereason";
    
    public static final String INFO_CHANGE_SCENE = "info_changescene";
    public static final String INFO_CHANGE_REASON = "info_changereason";
    
    public static final String DISABLE_CHANGE_SCENE = "disable_changescene";
    public static final String DISABLE_CHANGE_REASON = "disable_changereason";
    
    public static final String PARENT_ADMIN_ORG = "parent_adminorg";
    public static final String PARENT_CORPORATE_ORG = "parent_corporateorg";
    
    public static final String INFO_CORPORATE_ORG = "info_corporateorg";
    public static final String DIS_ORG = "disorg";
    public static final String INFO_ADMIN_ORG = "info_adminorg";
    
    public static final String DISABLE_ADMIN_ORG = "disable_adminorg";

    /**
     * The same prefixing applies to other base keys; the doubled word in "parent_parentorg" comes
     * from putting "parent_" in front of the PARENT_ORG key.
     */
    public static final String PARENT_PARENT_ORG = "parent_parentorg";
    public static final String PARENT_ADMIN_ORG_TYPE = "parent_adminorgtype";
    public static final String PARENT_ADMIN_ORG_LAYER = "parent_adminorglayer";
    public static final String PARENT_ADMIN_ORG_FUNCTION = "parent_adminorgfunction";
    public static final String INFO_ADMIN_ORG_TYPE = "info_adminorgtype";
    public static final String INFO_ADMIN_ORG_LAYER = "info_adminorglayer";
    public static final String INFO_ADMIN_ORG_FUNCTION = "info_adminorgfunction";
    public static final String PARENT_COMPANY_AREA = "parent_companyarea";
    public static final String INFO_COMPANY_AREA = "info_companyarea";

    public static final String PARENT_CITY = "parent_city";
    public static final String INFO_CITY = "info_city";
    public static final String NO_ENTRY_DATA_FLEX = "noentrydata_flex";
    /**
     * Both values match ORI_PARENT_ORG_NAME and PARENT_ORG_NAME in OrgBatchEntity character for
     * character.
     */
    public static final String ORI_PARENT_ORG_NAME = "oriparentorg_name";
    public static final String PARENT_ORG_NAME = "parentorg_name";
    public static final String SELECT_TYPE = "select_type";
    /**
     * These keys keep capitals ("orgDisable"), and string lookups are case-sensitive, so the exact
     * spelling matters.
     */
    public static final String ADD_ORG_DISABLE = "add_orgDisable";
    public static final String ADD_ORG_PARENT = "add_orgParent";
    public static final String ADD_ORG_INFO = "add_orgInfo";
    /**
     * Joins a section word to a base key, as in ADD + UNDER_LINE + "org" giving ADD_ORG.
     */
    public static final String UNDER_LINE = "_";
    public static final String OPERATION_SAVE_NEW = "save_new";
    public static final String BILL_STATUS = "billstatus";
    /**
     * The three allow keys are camelCase rather than the lowercase style of the field keys, so
     * they cannot be rebuilt by prefixing a base key.
     */
    public static final String ALLOW_DISABLE_SAVE_WITH_PERSON = "allowDisableSaveWithPerson";
    public static final String ALLOW_DISABLE_SUBMIT_WITH_PERSON = "allowDisableSubmitWithPerson";
    public static final String ALLOW_DISABLE_SUBMIT_EFFECT_WITH_PERSON = "allowDisableSubmitEffectWithPerson";

}
