/*
 * Extends the platform TreeNode with organisation chart data: a map of fields shown on the card,
 * organisation type and class, the bill boid, org id, number, sort index, depth level and a
 * permission flag. It holds no logic of its own.
 */
package kd.hr.homs.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * @Description 组织主视图树节点实体类
 */
public class OrgChartTreeNode extends TreeNode {

    /**
     * Keep unchanged so that serialized nodes still deserialize.
     */
    private static final long serialVersionUID = 202204669469187540L;

    /**
     * 显示字段
     */
    private Map<String, Object> showFields = new HashMap<>();
    /**
     * 组织类型
     */
    private String orgType;

    /**
     * 行政组织类型
     */
    private String otclassify;

    /**
     * 单据数据boId
     */
    private String boid;
    /*
     * 组织ｉｄ
     */
    private String org;
    /*
     * 组织编码
     */
    private String number;
    /*
     * 序号
     */
    private Long index;

    /**
     * 表示组织节点在树形里的层级，根节点在第0层，依次+1。
     */
    private Integer level;

    /**
     * 是否有组织权限 1有0没有
     */
    private Integer isPermOrg = 1;

    public OrgChartTreeNode(){}

    /**
     * Passes null as the fifth TreeNode constructor argument.
     */
    public OrgChartTreeNode(String parentId, String id, String text, boolean isParent){
        super(parentId, id, text, isParent, null);
    }


    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    /**
     * Defaults to 1, so a node counts as permitted until it is set to 0.
     */
    public Integer getIsPermOrg() {
        return isPermOrg;
    }

    public void setIsPermOrg(Integer isPermOrg) {
        this.isPermOrg = isPermOrg;
    }

    public String getOtclassify() {
        return otclassify;
    }

    public void setOtclassify(String otclassify) {
        this.otclassify = otclassify;
    }

    /**
     * Starts as an empty HashMap, so callers can put entries without a null check unless the
     * setter was given null.
     */
    public Map<String, Object> getShowFields() {
        return showFields;
    }

    public void setShowFields(Map<String, Object> showFields) {
        this.showFields = showFields;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getBoid() {
        return boid;
    }

    public void setBoid(String boid) {
        this.boid = boid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    /**
     * Example: under a root at level 0, a child is at level 1 and its child at level 2; the value
     * is null until set.
     */
    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
