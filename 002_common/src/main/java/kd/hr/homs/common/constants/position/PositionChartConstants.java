/*
 * Gathers the string keys used by position chart code: request parameter names, event statuses,
 * success and failure codes, command names, entity and permission identifiers, and default style
 * ids. Every member is implicitly public static final, so changing a value changes it for every
 * class that reads it. Ids that look numeric, such as "1002" or "1004" through "1009", are Strings
 * and must be compared with equals.
 */
package kd.hr.homs.common.constants.position;

/**
 * 岗位相关常量
 *
 */
public interface PositionChartConstants {
    /**
     * 岗位ID
     */
    String POSITION_ID = "positionId";
    /**
     * 查询日期
     */
    String QUERY_DATE = "queryDate";
    /**
     * 组织
     */
    String ORGS = "orgs";
    /**
     * 事件状态-初始化
     */
    String EVENT_STATUS_INIT = "init";
    /**
     * 事件状态-更新
     */
    String EVENT_STATUS_UPDATE = "update";
    /**
     * 调用java http url支持CODE码200表示成功
     */
    String CODE_SUCCESS = "200";
    /**
     * 调用java http url支持CODE码500表示失败
     */
    String CODE_FAIL = "500";

    /**
     * 打开岗位F7
     */
    String OPEN_POSITION_F7 = "openPositionF7";
    /**
     * 默认岗位ID
     */
    String DEFAULT_POSITION_ID = "1002";
    /**
     * 更新样式
     */
    String UPDATE_SCHEME_LIST = "updateSchemeList";
    /**
     * Identifier strings without a doc comment; each value is its constant name in lower case, the
     * same pattern as HBPM_POSITIONHR and HOMS_POSITION_CARDSTYLE.
     */
    String HOMS_POSITION = "homs_position";
    String HOMS_POSITIONRELATION = "homs_positionrelation";
    /**
     * 岗位详情权限点
     */
    String POSITION_DETAILS_PERM = "2O23NJWUF=WK";
    /**
     * 查看员工
     */
    String VIEWDETAILS = "viewdetails";
    /**
     * 异动单标识
     */
    String HJM_JOBHR = "hjm_jobhr";
    /**
     * 岗位详情element
     */
    String POSITION_HELPER = "position_helper";
    /**
     * 岗位详情-dealtScheme
     */
    String DEALT_SCHEME = "dealtScheme";
    /**
     * 关闭岗位图
     */
    String CLOSE_POSITIONCHART = "closePositionChart";
    /**
     * 刷新岗位图
     */
    String REFRESH_POSITIONCHART = "refreshPositionChart";
    /**
     * 初始化
     */
    String INITDATA = "initData";
    /**
     * 岗位管理员角色样式
     */
    String HOMS_POSITION_CHARTSTYLE = "homs_position_chartstyle";
    /**
     * 前端调用隐藏节点信息如编制、任职编号、任职数、任职编号、rworkrole等
     */
    String POSITION_CHART_HIDEINFO = "position_chart_hideInfo";
    /**
     * 人员接口
     */
    String STAFF_API = "staff_api";
    /**
     * 编制人数隐藏
     */
    String STAFF_ASTAFFCOUNT = "astaffcount";
    /**
     * 空闲编制人数隐藏
     */
    String STAFF_AVALIABLEASTAFFCOUNT = "avaliableastaffcount";
    /**
     * 空岗人数高亮
     */
    String DEFAULT_CAEDSTYLE7_ID = "1007";
    /**
     * 非空岗人数高亮
     */
    String DEFAULT_CAEDSTYLE8_ID = "1008";
    /**
     * 多人任职高亮
     */
    String DEFAULT_CAEDSTYLE9_ID = "1009";
    /**
     * 编制员工岗位关系
     */
    String HBPM_REPORTCORELTYPE = "hbpm_reportcoreltype";
    /**
     * 编制上下级匯报关系
     */
    String HBPM_REPORTINGRELATION = "hbpm_reportingrelation";
    /**
     * 岗位配置(hr)
     */
    String HBPM_POSITIONHR = "hbpm_positionhr";
    /**
     * 工作角色id
     */
    String WORK_ROLE = "workrole.id";
    /**
     * 卡片样式key
     */
    String HOMS_POSITION_CARDSTYLE = "homs_position_cardstyle";
    /**
     * 岗位卡片默认样式（个人卡片）
     */
    String DEFAULT_CAEDSTYLE4_ID = "1004";
    /**
     * 岗位卡片默认样式（岗位卡片）
     */
    String DEFAULT_CAEDSTYLE5_ID = "1005";
    /**
     * 岗位卡片默认样式（员工卡片）
     */
    String DEFAULT_CAEDSTYLE6_ID = "1006";

    /**
     * 当前搜索到的岗位ID 用于判断搜索结果的高亮展示
     */
    String CURRENT_SEARCH_POSITION_ID = "CURRENT_SEARCH_POSITION_ID";

    /**
     * 岗位图权限检测-结果
     */
    String POSITION_CHART_PERM_QUERY = "positionChartPermQuery";

    /**
     * Key without a doc comment; like POSITION_ID and QUERY_DATE, its value is the camel-case
     * spelling of the constant name, while CURRENT_SEARCH_POSITION_ID keeps upper case, so callers
     * should use the constant rather than retype the literal.
     */
    String POSITION_NODE_DATA = "positionNodeData";
}
