/*
 * Defines the base field keys shared through inheritance by the two bill constant interfaces:
 * audit fields, the organization and its original parent and name, change type, scene and reason,
 * descriptive attributes, duty and security fields, and the pending-disable flag and date. The
 * section-specific keys elsewhere are these values with a section prefix.
 */
package kd.hr.homs.common.constants.batchchg;

public interface OrgBatchEntity {

	public static final String CREATOR = "creator";
	public static final String CREATE_TIME = "createtime";
	public static final String MODIFIER = "modifier";
	public static final String MODIFY_TIME = "modifytime";
	public static final String ADMIN_ORG = "adminorg";
	public static final String PARENT_ORG = "parentorg";
	/**
	 * ORI_PARENT_ORG and ORI_NAME are base keys with "ori" in front, and ORI_PARENT_ORG_NAME below
	 * adds "_name" to ORI_PARENT_ORG.
	 */
	public static final String ORI_PARENT_ORG = "oriparentorg";
	public static final String ORI_NAME = "oriname";
	public static final String CHANGE_TYPE = "changetype";
	public static final String CHANGE_DESCRIPTION = "changedescription";
	public static final String CHANGE_SCENE = "changescene";
	public static final String CHANGE_REASON = "changereason";
	public static final String ADMIN_ORG_TYPE = "adminorgtype";
	public static final String ESTABLISHMENT_DATE = "establishmentdate";
	public static final String CORPORATE_ORG = "corporateorg";
	public static final String ADMIN_ORG_FUNCTION = "adminorgfunction";
	public static final String COMPANY_AREA = "companyarea";
	public static final String CITY = "city";
	public static final String BUSINESS_ADDRESS = "businessaddress";
	public static final String SEQ = "seq";
	public static final String COMPANY_TYPE = "companytype";
	public static final String INDUSTRY_TYPE = "industrytype";
	public static final String GROUP_VISION = "groupvision";
	public static final String GROUP_LEADER = "groupleader";
	/**
	 * The value ends in "id", unlike the "departmenttype" that OrgBatchChgBillConstants declares
	 * under the same name to hide this one.
	 */
	public static final String DEPARTMENT_TYPE = "departmenttypeid";
	//岗位信息
	public static final String POSITIONING = "positioning";//岗位定位
	public static final String MAIN_DUTY = "mainduty";//岗位主要职责
	//安全等级
	public static final String SAFE_LEVEL = "safelevel"; //安全级别
	public static final String SAFE_TYPE = "safetype"; //安全分类
	public static final String SAFE_DESCRIPTION = "safedescription"; //安全描述


	public static final String WORKPLACE = "workplace";
	public static final String ORG = "org";
	public static final String TOBE_DISABLE_FLAG = "tobedisableflag";
	public static final String TOBE_DISABLE_DATE = "tobedisabledate";
	public static final String GROUP_MISSION = "groupmission";
	public static final String INDEX = "index";
	public static final String ADMIN_ORG_LAYER = "adminorglayer";
	public static final String IMPORT_BATCH = "importbatch";
	public static final String PARENT_ORG_NAME = "parentorg_name";
	public static final String ORI_PARENT_ORG_NAME = "oriparentorg_name";
	/**
	 * Equals "parent_" plus ADMIN_ORG, and AdminOrgBatchBillConstants repeats it with the same
	 * value.
	 */
	public static final String PARENT_ADMIN_ORG = "parent_adminorg";
	/**
	 * OrgBatchChgBillConstants redeclares BILL_ID with the same value, so both paths give
	 * "billid".
	 */
	public static final String BILL_ID = "billid";
}
