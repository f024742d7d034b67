package kd.hr.homs.common.constants.fastchg;

/**
 * 单据常量
 *
 */
public interface OrgFastChgBillConstants {
    /**
     * Constants in an interface are implicitly public static final, so the modifiers here add
     * nothing; the value stays a plain compile-time string.
     */
    public static final String HAOS_ADMINORGSTRUCT = "haos_adminorgstruct";

    String HAOS_ADMINORGLIST = "haos_adminorglist";
    String HAOS_ADMINORGDETAIL = "haos_adminorgdetail";
    String HAOS_ADMINORGCOMPANY = "haos_adminorgcompany";
    String HAOS_ADMINORGGROUP = "haos_adminorggroup";
    String HAOS_ADMINORGDEPARTMENT = "haos_adminorgdepartment";
    String PARAM_ADMINORGBILLNUMBER = "adminorgbillnumber";
    String HOMS_ORGFASTCHGADD   ="homs_orgfastchgadd";

    //上一级实体名称
    String HOMS_ORGFASTCHGPARENT="homs_orgfastchgparent";

    //上一级实体名称
    String ENTRYENTITY_PARENT="entryentity_parent";

    //信息变更实体名称
    String HOMS_ORGFASTCHGINFO = "homs_orgfastchginfo";

    //停用实体
    String HOMS_ORGFASTCHGDISABLE = "homs_orgfastchgdisable";
    //联合建组变更实体
    String HOMS_ORGCHGBILLENTRY = "homs_orgchgbillentry";
    //行政组织类型id
    String ADMINORG_TYPE_ID ="adminOrgTypeId";
    // 行政组织类型
    String PAGE_ADMINORG_TYPE = "haos_adminorgtype";
    //上级组织字段名
    String PARENT = "parent";

    //组织的管理界面的ID
    String PAGE_ADMINORG = "haos_adminorg";

    /**
     * These ids are shared with OrgChartConstants.DEFAULT_ORGTYPE ("1010"), which holds the group
     * type as a string, so the numbers must stay in step.
     */
    Long ID_ORGTYPE_GROUP = 1010L;
    Long ID_ORGTYPE_COMPANY = 1020L;
    Long ID_ORGTYPE_REGION = 1030L;
    Long ID_ORGTYPE_DEPARTMENT = 1040L;
    /**
     * The same value is repeated as ImportConstants.SYSTEM_TYPE; change both together or resource
     * lookups split between the two.
     */
    String ODC_HOMS_FORMPLUGIN =  "odc-homs-formplugin";

    // 作为传递参数单据界面的键
    String ORG_ID = "orgid";
    //organization change mark
    String CHANGE_FLEX = "change_flex";
    //organization information mark
    String INFO_FLEX = "info_flex";
    //Company information mark
    String COMPANY_FLEX = "company_flex";
    //组织集团信息情况
    String GROUP_FLEX = "group_flex";
    //部门信息情况
    String DEPT_FLEX = "dept_flex";
    //Responsibilities mark
    String DUTY_FLEX = "duty_flex";
    //organization relation cooperation mark
    String COOP_FLEX = "coop_flex";
    //Security level flex
    String SAFE_FLEX = "safe_flex";
    /*基本信息字段***********************************************************************************************************************/
    // carrier of organization
    String ADMINORG = "adminorg";
    //carrier of org id
    String ADMINORG_ID = "adminorg.id";
    //organization types
    String ADMINORG_TYPE = "adminorgtype";
    //organization type key
    String ORG_TYPE_ID = "adminorgtype.id";
    //parent organization
    String PARENT_ORG = "parentorg";
    //parent organization name
    String PARENT_ORG_NAME = "parentorg_name";
    //company organization type
    String COMPANY_TYPE = "companytype";
    //industry type
    String INDUSTRY_TYPE = "industrytype";
    //group vision
    String GROUP_VISION = "groupvision";
    //group leader
    String GROUP_LEADER = "groupleader";
    //Department type
    String DEPARTMENT_TYPE = "departmenttype";
    //establishment date
    String ESTABLISHMENT_DATE = "establishmentdate";
    //BelongTo corporate
    String CORPORATE_ORG = "corporateorg";
    //Administrative levels
    String ADMINORG_LAYER = "adminorglayer";
    //organization function
    String ADMINORG_FUNCTION = "adminorgfunction";
    //company area
    String COMPANY_AREA = "companyarea";
    //province city
    String CITY = "city";
    //detail address
    String DETAIL_ADDRESS = "detailaddress";
    //workplace
    String WORK_PLACE = "workplace";
    //organization rank
    String INDEX = "index";
    //organization description
    String DESCRIPTION = "description";
    /*组织职责***************************************************************************************************************************/
    //positioning
    String POSITIONING = "positioning";
    //main duty
    String MAIN_DUTY = "mainduty";

    /*组织安全级别**********************************************************************************************************************/
    //safe level
    String SAFE_LEVEL = "safelevel";
    //safe type
    String SAFE_TYPE = "safetype";
    //safe description
    String SAFE_DESCRIPTION = "safedescription";

    /*组织关系协同**********************************************************************************************************************/
    //collaboration type
    String COOPREL_TYPE = "coopreltyp";
    //collaboration organization team
    String COOP_ORGTEAM = "cooporgteam";
    //cooperate type classification
    String COOPREL_TEAM_CLASS = "cooprelteamclass";
    //cooparate relationship type
    String ORG_TYPE = "orgtype";
    //cooperate entity
    String COOP_ENTRYENTITY = "cooprelentryentity";
    //organization types   fast change
    String SELECT_ORG_TYPE = "selectOrgType";
    //add new
    String ADD_NEW = "addnew";
    //上级组织变更
    String PARENT_CHG = "parentchg";
    //信息变更
    String INFO_CHG = "infochg";
    //stop use
    String STOP_USE = "stopuse";
    //enable use
    String ENABLE_USE = "enableuse";
    //belong company
    String BELONG_COMPANY = "belongcompany";
    //单据类型
    String BILL_TYPE = "billtype";
    /**
     * Bill type codes are compared as strings, so "1" and 1 are not equal; keep them as quoted
     * digits.
     */
    String BILL_TYPE_FAST_CHANGE = "1";
    String BILL_TYPE_BATCH = "2";
    String BILL_TYPE_ENABLE_HR = "3";
    String BILL_TYPE_FAST_IMPORT_CHANGE = "4";
}
