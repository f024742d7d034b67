/*
 * Gathers the keys shared by the organization chart pages: form and entity identifiers, dotted
 * query field paths, default ids, custom-control event keys, permission item ids and string return
 * codes. Every field is an interface constant, so it is implicitly public, static and final, and
 * the String, char and long values are compile-time constants inlined into referencing classes.
 * Several values repeat under two names, which therefore resolve to the same field.
 */
package kd.hr.homs.common.constants.orgchart;

public interface OrgChartConstants {
    /**
     * 团队归属标识
     **/
    String ORGTEAM_PARENT_FLAG = "parentorgteam";
    /**
     * Differs from OrgFastChgBillConstants.HAOS_ADMINORGSTRUCT, whose value ends in "struct", so
     * the two keys are not interchangeable.
     */
    String PAGE_ORG_STRUCTURE = "haos_adminorgstructure";
    /**
     * Same value as OrgFastChgBillConstants.HAOS_ADMINORGDETAIL.
     */
    String HAOS_ADMINORG_DETAIL = "haos_adminorgdetail";
    String HOMS_CHARTSTYLE = "homs_chartstyle";
    String HOMS_ADMINORG_CHART_TEMPLATE = "homs_adminorgchart";
    String HOMS_ORG_CHART = "homs_orgchart";
    String HOMS_CARDSTYLE = "homs_cardstyle";
    String HOMS_PERSONNALSTYLE = "homs_personalstyle";
    String HOMS_CARDEDIT = "homs_cardedit";

    // 单据组织类型
    String ORGTYPE = "adminorgtype";
    //默认组织类型
    String DEFAULT_ORGTYPE = "1010";
    //默认联合建组关系类型
    String DEFAULT_COOPRELTYPE = "1010";
    //默认显示团队层级(包括租户的层级)
    String DEFAULT_SHOWLEVEL = "3";
    //默认团队子类
    Long DEFAULT_OTCCLASSIFY_ID = 1010L;
    //组织图默认样式
    String DEFAULT_CHARTSTYLE_ID = "1001";
    //showType=1，团队层级
    String DEFAULT_CAEDSTYLE1_ID = "1001";
    //showType=2，团队+员工层级
    String DEFAULT_CAEDSTYLE2_ID = "1002";
    //showType=3，员工层级
    String DEFAULT_CAEDSTYLE3_ID = "1003";
    /**
     * Same value as ORGTEAM_OTCLASSIFY, a dotted path that reaches otclassify through the orgteam
     * reference.
     */
    String OTC_CLASSIFY_ID = "orgteam.otclassify";
    String HAOS_TEAM_COOPREL_TYPE = "haos_teamcoopreltype";
    /**
     * The name starts with HOMS but the value carries the haos prefix; callers get the value, not
     * the name.
     */
    String HOMS_OTCLASSIFY = "haos_otclassify";
    String HAOS_ORGTEAM = "haos_adminorgteam";
    /**
     * Plain field name with no orgteam prefix, unlike the dotted paths around it.
     */
    String STRUCT_LONG_NUMBER_FIELD = "structlongnumber";
    //orgTeam排序字段
    String ORGTEAM_ORDER_BY = "index asc,orgteam.number asc";
    String ORGTEAM_BOID = "orgteam.boid";
    /**
     * Same value as ORG_ID further down.
     */
    String ORGTEAM_ORG_ID = "orgteam.org";
    //查询日期
    String QUERY_DATE = "datefield";
    //查询组织id
    String QUERY_ORG_ID = "queryOrgId";
    //变更后组织id
    String NEW_ORG_ID = "newOrgId";
    //组织图样式
    String CURRENT_CHART_STYLE_ID = "currentChartStyleId";
    //当前方案id
    String SCHEME_QUERY_ID = "schemeId";
    //当前方案名称
    String SCHEME_NAME = "schemeName";
    // 组织图样式列表
    String SCHEME_LIST = "schemes";
    //团队子类列表
    String OT_CLASSIFY_LIST = "otclassifys";
    //是否显示员工
    String BSED = "bsed";
    //是否显示人员个人信息
    String BSLED = "bsled";
    String ORGTEAM_OTCLASSIFY = "orgteam.otclassify";
    // 前端切换树时需要提供的names
    String ORG_CHART_KEY = "customcontrolap";
    /**
     * Second custom control key beside ORG_CHART_KEY, whose value matches
     * OrgchartStyleConstants.CUSTOMCONTROLAP.
     */
    String ORG_CHART_KEY1 = "customcontrolap1";
    /**
     * Dotted path through orgteam, whereas ORGTYPE holds the bare adminorgtype field.
     */
    String ADMINORG_TYPE = "orgteam.adminorgtype";
    //当前选中节点id
    String CURRENT_NODE_ID = "CURRENT_NODE_ID";
    //搜索时点击节点id
    String CLICK_NODE_ID = "CLICK_NODE_ID";
    //前端节点图搜索时唯一标识(解决后台重复查同一份数据)
    String CURRENT_SEARCH_CHART_ID = "CURRENT_SEARCH_CHART_ID";
    //返回code码标识
    String SUCCESS_CODE = "200";
    /**
     * Codes are strings, so compare with equals; an int 500 never equals this value.
     */
    String ERROR_CODE = "500";
    //查询树模型下
    String QUERY_DATA_FLAG = "queryTreeNodeData";
    //设置个人样式弹窗打开时
    String PERSONALSTYLE_DATA_FLAG = "personalStyleData";
    //初始化组织图树模型时
    String INIT_DATA_FLAG = "initData";
    //搜索节点图时
    String SEARCH_CHART_DATA_KEY = "searchChartData";
    //卡片编辑
    String CARDEDIT_KEY = "cardedit";
    //初始化页面请求参数id
    String INIT_PARAMS_KEY = "initParamsKey";
    //打开全局组织图样式F7
    String OPEN_ORGCHARTSTYLE_F7_KEY = "openOrgChartStyleF7";
    //打开行政组织类型F7
    String OPEN_ADMINORGTYPE_F7_KEY = "openAdminOrgTypeF7";
    //打开联合建组类型F7
    String OPEN_TEAMCOOPRELTYPE_F7_KEY = "openTeamCooprelTypeF7";
    //打开组织团队F7
    String OPEN_ORGTEAM_F7_KEY = "openOrgTeamF7";
    //打开设置个人样式
    String OPEN_PERSONALSTYLE_KEY = "openPersonalStyle";
    //关闭设置个人样式
    String CLOSE_PERSONALSTYLE_KEY = "closePersonalStyle";
    //打开设置个人样式F7
    String OPEN_PERSONALSTYLE_F7_KEY = "openPersonalStyleF7";
    //保存设置个人样式
    String SAVE_PERSONALSTYLE_KEY = "savePersonalStyle";
    //保存方案
    String SAVE_AND_UPDATE_SCHEME_KEY = "saveOrUpdateScheme";
    //设置默认方案
    String SET_DEFAULT_SCHEME_KEY = "setDefaultScheme";
    //删除方案
    String DELETE_SCHEME_KEY = "deleteScheme";
    //根据方案id请求是否已经初始化
    String DATA_ROUTE_KEY = "dataRouteKey";
    //常用查询-方案查看初始化列表树
    String NOT_INIT_ROOT_ID = "notInit100000";
    //跟新个人样式
    String UPDATE_PERSONALSTYLE_KEY = "updatePersonalStyle";
    //显示组织树
    String SHOW_TREEVIEW_KEY = "showTreeView";
    //刷新组织图
    String REFRESH_ORGCHART_KEY = "refreshOrgChart";
    //查询方案刷新组织图
    String SCHEME_QUERY_ORGCHART_KEY = "schemeQueryOrgChart";
    //统计方案数据
    String ANALYSE_SCHEME_KEY = "analyseScheme";
    /**
     * Event keys without a comment, in the same camel-case form as the other event keys.
     */
    String CLOSE_ORGCHART_KEY = "closeOrgChart";
    String CHANGE_QUERY_CONDITION_KEY = "changeQueryCondition";
    //常用查询
    String COMMON_CONDITION_QUERY_KEY = "commonConditionQuery";
    // 最大层级
    String MAX_LEVEL_KEY = "MAX_LEVEL_KEY";
    // 匹配的组织图样式数据
    String MATCH_CHART_STYLE_KEY = "MATCH_CHART_STYLE_KEY";
    // 匹配的组织图样式id标识
    String MATCH_CHART_STYLE_ID = "MATCH_CHART_STYLE_ID";
    // 当前选中的组织图样式数据
    String CHART_STYLE_KEY = "CHART_STYLE_KEY";
    /**
     * Same values as OrgchartStyleConstants.CHARTSTYLEENTRY and CHASTYORGENTRY.
     */
    String CHART_STYLE_ENTRY = "chartstyleentry";
    String CHART_CHASTYORG_ENTRY = "chastyorgentry";
    String CARDSTYLE_ID = "cardstyle.id";
    String ADMINORG_ID = "adminorg.id";
    /**
     * Duplicates ORGTEAM_ORG_ID; both resolve to the orgteam.org field.
     */
    String ORG_ID = "orgteam.org";
    // 获取入职人数api
    String POSITION_API = "position_api";
    // 获取人员信息api
    String PERSON_API = "person_api";
    // 获取任职信息api
    String STAFF_API = "staff_api";
    // 获取组织人员数量api
    String CALCULATE_API = "calculate_api";
    //设置个人样式时记住组织数
    String ORG_COUNT = "orgcount";
    //设置个人样式时记住总人数数
    String TOTAL_PERSON_COUNT = "totalpersoncount";
    /**
     * char values, not Strings, so they suit indexOf or charAt checks rather than equals.
     */
    char QUESTION_MARK = '?';
    char RIGHT_BRACKET = ')';
    /**
     * The text "0", not a number or boolean.
     */
    String ISOPEN_PERSONALSTYLE = "0";
    //切换树根的key
    String CHANGE_TREEROOT_KEY = "changeTreeRoot";
    //查询方案回调函数
    String SCHEME_QUERY_CALLBACK_KEY = "schemeQueryCallbackKey";
    /**
     * Order-by fragments in the same form as ORGTEAM_ORDER_BY, so they can be comma-joined with
     * it.
     */
    String NUMBER_ASC = "number asc";
    String CREATETIME_ASC = "createtime asc";
    String CHART_STYLE = "chartstyle";
    String CHART_STYLE_ID = "chartStyleId";
    String PERSONAL_CONTENT_TAG = "content_tag";
    //节点id
    String ORGTEAM_ID = "orgteam.id";
    //数据权限根节点id
    String ROOTORG_ID = "rootorg";
    /**
     * Subpaths under the ROOTORG_ID reference.
     */
    String ROOTORG_BOID = "rootorg.boid";
    String ROOTORG_ORG = "rootorg.org.id";
    String ROOTORG_ENABLE = "rootorg.enable";
    //自定义图字段标识
    String NEED_SHOWFIELDS = "needShowFields";
    /**
     * Control and parameter keys the code carries without comments.
     */
    String CHART_SPLITCONTAINERAP = "splitcontainerap";
    String TREEVIEW_SHOWTYPE = "showType";
    String INIT_STATUS = "initstatus";
    String CARD_EDIT_TYPE = "cardEditType";
    String IS_HIDE_TREE = "isHideTree";
    String OPERATE_TYPE = "operateType";
    String HAS_ORG_PERM = "hasOrgPerm";
    String SHOW_ERROR_INFO = "showErrorInfo";
    /**
     * Opaque permission item ids; they must stay verbatim to match.
     */
    String CARD_EDIT_PERM_ID = "0AQ3YJ2LET+U";
    String CARD_EXPORT_PERM_ID = "4730fc9f000004ae";
    String CARD_DIMENSION = "carddimension";
    /**
     * A primitive long, so unlike the boxed DEFAULT_OTCCLASSIFY_ID it compares correctly with ==.
     */
    long SHOW_CARD_COUNT = 3000L;
    /**
     * Id path under the ORGTEAM_PARENT_FLAG reference.
     */
    String TEAM_ORG_PARENT_ID = "parentorgteam.id";
    /**
     * The literal word, not a parsed date.
     */
    String DEFAULT_QUERY_DATE = "today";
    String ADMINORG_DETAILS_PERM = "2IGF5UN0V4EG";
    /**
     * Same pattern as ImportConstants.DATE_FORMAT.
     */
    String DATE_FMT = "yyyy-MM-dd";
    /**
     * Same value as ImportConstants.IMPORT_DATA and OrgchartStyleConstants.DATA.
     */
    String DATA_KEY = "data";
    /**
     * Keys without comments, in the same camel-case form as the F7 and query keys above.
     */
    String OPEN_ORG_F7 = "openOrgF7";
    String ORG_CHART_PERM_QUERY = "orgChartPermQuery";
    String QUERY_ERROR = "queryError";
    // 组织图树模型 默认根节点
    String DEFAULT_TREE_MODEL_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
}
