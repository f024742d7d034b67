/*
 * Mutable serializable holder for the query conditions of an org chart or a position relation
 * chart. It holds a query date, several lists of id strings that narrow which orgs or relations
 * are included, and display options such as level and direction. It also holds the ids of the
 * chart style, personal style, root node, query scheme and position. Each field has a plain getter
 * and setter, and no setter copies or checks its argument. Lists and dates are therefore shared
 * with the caller, and every field may be null.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * @Description 组织架构图/岗位关系图的查询条件（前端传入，并缓存在页面中）
 */
public class SearchChartData implements Serializable {

    /**
     * An explicit serialVersionUID keeps serialized instances readable after compatible changes
     * such as added fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 查询日期
     */
    private Date datefield;

    /**
     * 团队分类ID集合
     */
    private List<String> teamotclassify;

    /**
     * 行政组织类型ID集合
     */
    private List<String> adminorgtypes;

    /**
     * 协作关系类型ID集合
     */
    private List<String> coopreltypes;

    /**
     * 主管责任单位ID集合
     */
    private List<String> orgs;

    /**
     * 显示层级
     */
    private String showlevel;

    /**
     * 结构图方向
     */
    private String orgchartdirection;

    /**
     * 结构图样式ID
     */
    private String chartStyleId;

    /**
     * 个性化样式ID
     */
    private String personalStyleId;

    /**
     * 是否打开个性化样式；null表示未指定
     */
    private Boolean openPersonalStyle;

    /**
     * 当前结构图根节点ID
     */
    private String currentOrgChartRootNodeId;

    /**
     * 查询方案ID
     */
    private String schemeId;

    /**
     * 岗位ID（岗位关系图）
     */
    private String positionId;

    public Date getDatefield() {
        return datefield;
    }

    /**
     * The Date is stored by reference, so changing it afterwards also changes the query date held
     * here.
     */
    public void setDatefield(Date datefield) {
        this.datefield = datefield;
    }

    public List<String> getTeamotclassify() {
        return teamotclassify;
    }

    public void setTeamotclassify(List<String> teamotclassify) {
        this.teamotclassify = teamotclassify;
    }

    public List<String> getAdminorgtypes() {
        return adminorgtypes;
    }

    public void setAdminorgtypes(List<String> adminorgtypes) {
        this.adminorgtypes = adminorgtypes;
    }

    public List<String> getCoopreltypes() {
        return coopreltypes;
    }

    public void setCoopreltypes(List<String> coopreltypes) {
        this.coopreltypes = coopreltypes;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public String getShowlevel() {
        return showlevel;
    }

    public void setShowlevel(String showlevel) {
        this.showlevel = showlevel;
    }

    public String getOrgchartdirection() {
        return orgchartdirection;
    }

    public void setOrgchartdirection(String orgchartdirection) {
        this.orgchartdirection = orgchartdirection;
    }

    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    public String getPersonalStyleId() {
        return personalStyleId;
    }

    public void setPersonalStyleId(String personalStyleId) {
        this.personalStyleId = personalStyleId;
    }

    /**
     * Returns the Boolean object, not a primitive, so unboxing it in a condition throws
     * NullPointerException when it was never set.
     */
    public Boolean isOpenPersonalStyle() {
        return openPersonalStyle;
    }

    public void setOpenPersonalStyle(Boolean openPersonalStyle) {
        this.openPersonalStyle = openPersonalStyle;
    }

    public String getCurrentOrgChartRootNodeId() {
        return currentOrgChartRootNodeId;
    }

    public void setCurrentOrgChartRootNodeId(String currentOrgChartRootNodeId) {
        this.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }
}
