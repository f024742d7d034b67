/*
 * Carries the query options for the project chart view, with the same fields and defaults as the
 * organisation chart parameters except that there is no position id. Every field starts with a
 * default except adminorgtypes and orgs, which stay null until set. Setters replace values
 * outright, including with null.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.hr.homs.common.constants.orgchart.OrgChartConstants;

/**
 * @Description 项目视图查询参数
 */
public class ProjectChartQueryParam implements Serializable {

    /**
     * Changing this value stops instances serialized earlier from being read.
     */
    private static final long serialVersionUID = 3485752145458983558L;

    /**
     * 查询日期
     */
    private String queryDate = "today";
    /**
     * 团队分类ID集合
     */
    private List<String> teamotclassify = Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID + "");
    /**
     * 卡片样式ID
     */
    private String chartStyleId = "1001";
    /**
     * 个人卡片样式
     */
    private String personalStyleId = "";
    /**
     * 是否开启个人卡片样式
     */
    private boolean isOpenPersonalStyle = false;
    /**
     * 组织图方向
     */
    private String orgchartdirection = "1";
    /**
     * 默认展开层级
     */
    private String showlevel = "3";
    /**
     * 行政组织类型
     */
    private List<String> adminorgtypes;
    /**
     * 合作关联类型
     */
    private List<String> coopreltypes = Collections.singletonList("1010");
    /**
     * 当前根节点ID
     */
    private String currentOrgChartRootNodeId= "100000";
    /**
     * 组织ID
     */
    private List<String> orgs;

    /**
     * orgs has no default; a caller that never sets it gets null back.
     */
    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    /**
     * The default is the word "today" rather than a date string.
     */
    public String getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(String queryDate) {
        this.queryDate = queryDate;
    }

    /**
     * The default list comes from Collections.singletonList and cannot be modified; add or remove
     * on it throws UnsupportedOperationException, so pass a new list to the setter.
     */
    public List<String> getTeamotclassify() {
        return teamotclassify;
    }

    public void setTeamotclassify(List<String> teamotclassify) {
        this.teamotclassify = teamotclassify;
    }

    /**
     * The default chart style id is "1001".
     */
    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    /**
     * Defaults to an empty string, which is not null.
     */
    public String getPersonalStyleId() {
        return personalStyleId;
    }

    public void setPersonalStyleId(String personalStyleId) {
        this.personalStyleId = personalStyleId;
    }

    public boolean isOpenPersonalStyle() {
        return isOpenPersonalStyle;
    }

    /**
     * Bean tools see this boolean as the property openPersonalStyle.
     */
    public void setOpenPersonalStyle(boolean openPersonalStyle) {
        isOpenPersonalStyle = openPersonalStyle;
    }

    public String getOrgchartdirection() {
        return orgchartdirection;
    }

    public void setOrgchartdirection(String orgchartdirection) {
        this.orgchartdirection = orgchartdirection;
    }

    public String getShowlevel() {
        return showlevel;
    }

    /**
     * Held as a String with default "3"; convert it before comparing levels numerically.
     */
    public void setShowlevel(String showlevel) {
        this.showlevel = showlevel;
    }

    public List<String> getAdminorgtypes() {
        return adminorgtypes;
    }

    public void setAdminorgtypes(List<String> adminorgtypes) {
        this.adminorgtypes = adminorgtypes;
    }

    /**
     * The default is an unmodifiable list that holds "1010".
     */
    public List<String> getCoopreltypes() {
        return coopreltypes;
    }

    public void setCoopreltypes(List<String> coopreltypes) {
        this.coopreltypes = coopreltypes;
    }

    /**
     * The default root node id is "100000".
     */
    public String getCurrentOrgChartRootNodeId() {
        return currentOrgChartRootNodeId;
    }

    public void setCurrentOrgChartRootNodeId(String currentOrgChartRootNodeId) {
        this.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
    }
}
