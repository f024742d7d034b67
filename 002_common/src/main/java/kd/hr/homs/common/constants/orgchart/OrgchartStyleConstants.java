package kd.hr.homs.common.constants.orgchart;

/**
 * Field keys of the chart style form. Several values equal those in OrgChartConstants, so keep
 * both files in step.
 */
public interface OrgchartStyleConstants {
	//样式表
	String CHARTSTYLEENTRY = "chartstyleentry";
	//展示维度
	String CARDDIMENSION = "carddimension";
	//卡片样式
	String CARDSTYLE = "cardstyle";
	//适用对象
	String CRTSTYDIMENSION =  "crtstydimension";
	//组织团队
	String ORGTEAM =  "orgteam";
	//适用对象
	String CHASTYORGENTRY =  "chastyorgentry";
	//组织与行政组织
	String ADMINORG = "adminorg";
	//自定义领域
	String CUSTOMCONTROLAP = "customcontrolap";
	//自定义行政组织
	String CUSTOM_ORGADMIN = "customorgadmin";
	//自定义项目团队
	String CUSTOM_PROJECTTEAM = "customprojectteam";
	//列表
	String BOS_LISTF7 = "bos_listf7";
	//卡片数据
	String DATA = "data";
}
