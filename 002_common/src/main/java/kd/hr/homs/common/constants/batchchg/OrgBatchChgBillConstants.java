/*
 * Gathers the keys shared by the batch organization change bill: form and entity names, entry and
 * control keys, field keys, and numeric codes for change scenes, change types, organization types
 * and init status. Interface fields are implicitly public, static and final, so the members
 * written without modifiers behave like the rest. It extends OrgBatchEntity and hides many
 * inherited names, mostly with equal values; DEPARTMENT_TYPE is the exception ("departmenttype"
 * here, "departmenttypeid" there), so the interface that qualifies the name decides the key.
 * Several numeric groups reuse 1010 to 1070, so a code means something only next to the constant
 * group it belongs to.
 */
package kd.hr.homs.common.constants.batchchg;

/**
 * 组织调整套件批量变更申请表 单据字段常量类
 */
public interface OrgBatchChgBillConstants extends OrgBatchEntity {

    // 公共常量
    public static final String FIELD_ISCURRENTVERSION = "iscurrentversion";
    /**
     * STR_ONE and ENABLED are both "1", and STR_ZERO and DISABLED are both "0"; they are strings,
     * so compare them with equals and not with the int constants below.
     */
    public static final String STR_ONE = "1";
    public static final String STR_ZERO = "0";
    public static final String ENABLE = "enable";
    public static final String ENABLED = "1";
    /**
     * ID is the part that ADMINORG_ID and PARENT_ORG_ID add after the dot.
     */
    public static final String ID = "id";

    String DISABLED = "0";
    /**
     * These are int, unlike the Long codes further down, so they need no unboxing in arithmetic.
     */
    int INT_ONE = 1;
    int INT_EIGHT = 8;
    int INT_CAPACITY = 16;
    int INITCAPACITY_HASHMAP = 1;
    String NUMBER = "number";
    String ENTRYENTITY = "entryentity";
    String NAME = "name";
    String SAVE = "save";
    String HAOS_ADMINORGSTRUCT = "haos_adminorgstruct";

    /**
     * HAOS_ORG_DETAIL and HAOS_ADMINORGDETAIL hold the same string, so both names give one form
     * key.
     */
    String HAOS_ORG_DETAIL = "haos_adminorgdetail";
    String HAOS_ORGSORTCODE = "haos_orgsortcode";
    String HAOS_ADMINORGLIST = "haos_adminorglist";
    String HAOS_ADMINORGDETAIL = "haos_adminorgdetail";
    public static final String ADMINORG_ID = "adminorg.id";
    /**
     * This is a boxed Long, so compare it with equals or longValue(); == on two Long objects
     * outside the small cached range compares references, and 100000 is outside it.
     */
    public static final Long ADMINORG_ROOTID = 100000L;
    public static final String HAOS_CHANGESCENE = "haos_changescene";
    public static final String ROW = "row";
    /**
     * 行政组织选择
     */
    public static final String SELECT_OBJECT = "selectObject";

    /**
     * HOMS_BATCHORGENTITY and HOMS_ORGCHGBILLENTRY share a value, and so do
     * HOMS_BACTHCHGORGENTITYPARENT and BATCHORGENTITYPARENT.
     */
    public static final String HOMS_BATCHORGENTITY = "homs_batchorgentity";
    public static final String HAOS_ADMINORGCOMPANY = "haos_adminorgcompany";
    public static final String HAOS_ADMINORGGROUP = "haos_adminorggroup";
    public static final String HAOS_ADMINORGDEPARTMENT = "haos_adminorgdepartment";
    public static final String PARAM_ADMINORGBILLNUMBER = "adminorgbillnumber";
    public static final String HOMS_BACTHCHGORGENTITYADD = "homs_batchorgentityadd";
    public static final String HOMS_BACTHCHGORGENTITYPARENT = "homs_batchorgentityparent";
    public static final String HOMS_BACTHCHGORGENTITYINFO = "homs_batchorgentityinfo";
    public static final String BATCHORGENTITYPARENT = "homs_batchorgentityparent";

    //新建行政组织
    public static final String HOMS_ORGBATCHCHGBILL = "homs_orgbatchchgbill";    //总表
    public static final String HOMS_ORGBATCHCHGBILL_INH = "homs_orgbatchchgbill_inh";
    public static final String HOMS_ORGCHGBILLENTRY = "homs_batchorgentity";    //子表
    public static final String HAOS_SELECTORGTYPETPL = "haos_selectorgtypetpl";//选择组织类型模板

    public static final String ATTACHMENTPANEL = "attachmentpanel";//附件

    //行政组织
    public static final String PAGE_ADMINORG_TYPE = "haos_adminorgtype";

    //行政组织变更
    public static final String PARENT = "parent";
    /**
     * INFO also appears in AdminOrgBatchBillConstants with the same value; a class implementing
     * both interfaces has to qualify it, because an unqualified reference to a name inherited from
     * two interfaces does not compile.
     */
    public static final String INFO = "info";
    public static final String PARENT_MORE = "parent_more";
    public static final String PARENT_EDIT = "parent_edit";

    public static final String PAGE_ADMINORG = "haos_adminorg";
    public static final String CHANGE_REASON = "changereason";  //变更原因
    public static final String CHANGE_DESCRIPTION = "changedescription";
    public static final String TOBE_DISABLE_FLAG = "tobedisableflag";
    public static final String TOBE_DISABLE_DATE = "tobedisabledate";
    /**
     * The string codes below are these digits plus "_S", so 1020 becomes "1020_S"; only group,
     * company and department have a string form.
     */
    public static final int ORGTYPE_GROUP = 1010;
    public static final int ORGTYPE_COMPANY = 1020;
    public static final int ORGTYPE_REGION = 1030;
    public static final int ORGTYPE_DEPARTMENT = 1040;
    public static final String NUMBER_ORGTYPE_GROUP = "1010_S";
    public static final String NUMBER_ORGTYPE_COMPANY = "1020_S";
    public static final String NUMBER_ORGTYPE_DEPARTMENT = "1040_S";
    //插件
    public static final String ODC_HOMS_FORMPLUGIN = "odc-homs-formplugin";  //表单插件
    public static final String ODC_HOMS_OPPLUGIN = "odc-homs-opplugin";  //操作插件
    public static final String ODC_HOMS_BUSINESS = "odc-homs-business";   //业务类
    public static final String ORG_ID = "orgid";
    //分录
    public static final String CHANGE_FLEX = "change_flex";//变更申请单
    public static final String INFO_FLEX = "info_flex";//通用信息分录
    public static final String COMPANY_FLEX = "company_flex";//公司分录
    public static final String GROUP_FLEX = "group_flex";//集团分录
    public static final String DEPT_FLEX = "dept_flex";//部门分录
    public static final String DUTY_FLEX = "duty_flex";//职责分录
    public static final String COOP_FLEX = "coop_flex";//协作分录
    public static final String SAFE_FLEX = "safe_flex";//职责安全等级
    public static final String ATTACHMENTPANEL_FLEX = "attachmentpanel_flex";//附件分录
    /**
     * 表单字段
     */
    //选择新建组织类型
    public static final String ADMINORG = "adminorg";//行政组织(变更行政组织)
    public static final String ADMINORG_TYPE = "adminorgtype";//行政组织类型（行政组织)
    public static final String ADMINORG_TYPE_ID = "adminorgtype.id";//行政组织类型(用于查询)
    public static final String PARENT_ORG = "parentorg";//上级组织(行政组织)

    /**
     * The dotted path "parentorg.id", built from PARENT_ORG, a dot and ID.
     */
    public static final String PARENT_ORG_ID = "parentorg.id";//上级组织(用于查询)
    public static final String COMPANY_TYPE = "companytype";//公司类型
    public static final String INDUSTRY_TYPE = "industrytype";//所属行业
    public static final String GROUP_VISION = "groupvision";//集团理念
    public static final String GROUP_LEADER = "groupleader";//负责集团领导
    public static final String GROUP_MISSION = "groupmission";//行政组织使命
    /**
     * This value hides OrgBatchEntity.DEPARTMENT_TYPE with a different one: through this interface
     * the name gives "departmenttype", and through OrgBatchEntity it gives "departmenttypeid".
     */
    public static final String DEPARTMENT_TYPE = "departmenttype";//部门分类-用作管理部门
    public static final String ESTABLISHMENT_DATE = "establishmentdate";//成立日期
    public static final String CORPORATE_ORG = "corporateorg";//法人组织
    public static final String ADMINORG_CLASSSIFY = "adminorgclassify";//行政组织分类
    public static final String ADMINORG_FUNCTION = "adminorgfunction";//行政组织作用
    public static final String COMPANY_AREA = "companyarea";//公司所属大区
    public static final String CITY = "city";//地市/城市
    public static final String DETAIL_ADDRESS = "detailaddress";//地址
    public static final String WORK_PLACE = "workplace";//具体工作地点

    /**
     * Like CHANGE_REASON, CITY, COMPANY_AREA and the other field keys here, INDEX hides an
     * inherited field with the same value.
     */
    public static final String INDEX = "index";//排序
    public static final String DESCRIPTION = "description";//描述

    //岗位信息
    public static final String POSITIONING = "positioning";//岗位定位
    public static final String MAIN_DUTY = "mainduty";//岗位主要职责

    //安全等级
    public static final String SAFE_LEVEL = "safelevel";//安全级别
    public static final String SAFE_TYPE = "safetype";//安全分类
    public static final String SAFE_DESCRIPTION = "safedescription";//安全描述

    //协作信息


    public static final String COOPREL_TYPE = "coopreltyp"; //协作组织关系类型
    public static final String COOP_ORGTEAM = "cooporgteam";//协作组织
    public static final String COOP_PRELID = "cooprelid";//协作组织关系(基础资料)
    public static final String COOPREL_TEAM_CLASS = "cooprelteamclass";//协作组织关系(基础资料),协作组织类型(基础资料)
    public static final String ORG_TYPE = "orgtype";//协助组织类型(基础资料)
    public static final String COOP_ENTRYENTITY = "cooprelentryentity";


    //行政组织结构版本
    public static final String HAOS_ADMINORGSTRUCTURE = "haos_adminorgstructure";

    //变更场景
    public static final String CHANGE_SCENE = "changescene";
    //组织层次
    public static final String ADMINORG_LAYER = "adminorglayer";//行政组织层次


    /**
     * 变更场景
     */
    public static final Long CHANGE_SCENE_ADD = 1010L;
    public static final Long CHANGE_SCENE_PARENT = 1020L;
    public static final Long CHANGE_SCENE_INFO = 1030L;
    public static final Long CHANGE_SCENE_DISABLE = 1040L;


    /***
     * 变更类型
     */
    public static final String CHANGE_TYPE = "changetype";
    /**
     * The dotted form reaches the id of the referenced change type. The CHANGE_TYPE Long codes
     * below are boxed, so compare them with equals.
     */
    public static final String CHANGE_TYPE_ID = "changetype.id";
    public static final Long CHANGE_TYPE_ADD = 1010L;
    public static final Long CHANGE_TYPE_PARENT = 1020L;
    public static final Long CHANGE_TYPE_INFO = 1030L;
    public static final Long CHANGE_TYPE_DISABLE = 1040L;

    /**
     * Scene 1070 follows the init scene codes 1050 and 1060 in the scene numbering, not the type
     * numbering.
     */
    public static final Long CHANGE_SCENE_ENABLE = 1070L;


    public static final Long CHANGE_TYPE_COOP_CHANGE = 1050L;
    public static final Long CHANGE_TYPE_INIT = 1060L;
    public static final Long CHANGE_SCENE_INIT_ADD = 1050L;
    public static final Long CHANGE_SCENE_INIT_DISABLE = 1060L;

    public static final String EFFDT = "effdt";
    public static final String BILL_BSED = "billBsed";
    public static final String PARENT_ID = "parentId";
    public static final String SIMPLE_NAME = "simplename";

    public static final String PARENTORG_NAME = "parentorg_name";
    public static final String ENTRYENTITY_ADD = "entryentity_add";
    public static final String ENTRYENTITY_PARENT = "entryentity_parent";
    public static final String ENTRYENTITY_INFO = "entryentity_info";
    public static final String ENTRYENTITY_DISABLE = "entryentity_disable";

    /**
     * ORGCHENGETYPE_ID is ORGCHENGETYPE plus ".id", matching the pattern of the other dotted keys.
     */
    public static final String ORGCHENGETYPE_ID = "orgchangetype.id";
    public static final String ORGCHENGETYPE = "orgchangetype";
    /**
     * OT_CLASSIFY already ends in ".id", so it is the dotted path rather than a bare field key;
     * the OTCLASSIFY Long codes below share the numbers 1010 to 1040.
     */
    public static final String OT_CLASSIFY = "otclassify.id";
    public static final Long OTCLASSIFY_1010 = 1010L;
    public static final Long OTCLASSIFY_1020 = 1020L;
    public static final Long OTCLASSIFY_1030 = 1030L;
    public static final Long OTCLASSIFY_1040 = 1040L;
    /**
     * The three status values are the strings "0", "1" and "2", not ints, so compare them with
     * equals.
     */
    public static final String INIT_STATUS = "initstatus";
    public static final String INIT_STATUS_UNDERWAY = "0";
    public static final String INIT_STATUS_CONFIGM = "1";
    public static final String INIT_STATUS_OVER = "2";

    /**
     * A dotted id path. The ADMINORGORGTYPE codes below repeat the ORGTYPE numbers 1010 to 1040,
     * but as Long instead of int, so mixing the two needs longValue() or unboxing.
     */
    public static final String ADMINORGORGTYPE_STD_ID = "adminorgtypestd.id";
    //计划组织类型
    public static final Long ADMINORGORGTYPE_GROUP = 1010L;
    public static final Long ADMINORGORGTYPE_COMPANY = 1020L;
    public static final Long ADMINORGORGTYPE_AREA = 1030L;
    public static final Long ADMINORGORGTYPE_DEPARTMENT = 1040L;

    public static final String HOMS_CHARTPARENTLIST = "homs_chartparentlist";
    public static final String HOMS_CHARTDISABLELIST = "homs_chartdisablelist";

    /**
     * 组织变更表单信息值
     */
    public static final String CHG_INFO = "chg_info";
    public static final String ORG_MAGIC = "org_magic";
    public static final String IS_LIST = "isList";
    public static final String FS_BASEINFO = "fs_baseinfo";

    /**
     * A prefix plus a base key gives a section key, for example PREFIX_INFO + CHANGE_SCENE is
     * "info_changescene" and PREFIX_PARENT + PARENT_ORG is "parent_parentorg".
     */
    public static final String PREFIX_ADD = "add_";//新增组织信息
    public static final String PREFIX_PARENT = "parent_";//变更上级组织信息
    public static final String PREFIX_INFO = "info_";//调整组织信息
    public static final String PREFIX_DISABLE = "disable_";//禁用组织信息
    public static final String BILL_ID = "billid";
    /**
     * Each delete key is "deleteentry_" followed by a section word, which is the matching PREFIX_*
     * value without its trailing underscore.
     */
    public static final String DELETE_ENTRY_ADD = "deleteentry_add";
    public static final String DELETE_ENTRY_PARENT = "deleteentry_parent";
    public static final String DELETE_ENTRY_INFO = "deleteentry_info";
    public static final String DELETE_ENTRY_DISABLE = "deleteentry_disable";

    public static final String EDIT_ADD = "edit_add";
    public static final String MORE_ADD = "more_add";
    public static final String ADD = "add";
    /**
     * ADD and INFO_CHG are also declared in AdminOrgBatchBillConstants with equal values, so the
     * same rule about qualifying names applies as for INFO.
     */
    public static final String INFO_CHG = "info_chg";

    public static final String MORE_INFO = "more_info";
    public static final String EDIT_INFO = "edit_info";

    public static final String DISABLE = "disable";
    public static final String DELETE_ROWS = "delete_rows";
    /**
     * These carry the same strings as ENTRYENTITY_PARENT and ENTRYENTITY_INFO above, so the two
     * spellings can be used interchangeably.
     */
    public static final String ENTRY_ENTITY_PARENT = "entryentity_parent";
    public static final String ENTRY_ENTITY_INFO = "entryentity_info";

    //当前行政组织变更单是否绑定组织变更遮罩表单
    public static final String IS_TO_DIAGRAM = "istodiagram";
    /**
     * There is one count key for each of the add, parent, info and disable sections.
     */
    public static final String BILL_ADD_COUNT = "addcount";
    public static final String BILL_PARENT_COUNT = "parentcount";
    public static final String BILL_INFO_COUNT = "infocount";
    public static final String BILL_DISABLE_COUNT = "disablecount";
    public static final String CHOOSE_ALL_ORG = "chooseAllOrg";
    public static final String ADMINORGBOID = "adminorgboid";
    /**
     * SEQ hides the inherited field of the same value.
     */
    public static final String SEQ = "seq";
    public static final String ORG_CODE_RULE_ENTITY = "haos_adminorghr";

    public static final String HAOS_ORG_CHANGE_REASON="haos_orgchangereason";
    public static final String BILL_TYPE="billtype";
}
