/*
 * Models one node of an organisation view tree that has its own child list, so a whole subtree can
 * be built and serialized as nested nodes. The constructors fill id, text and parent through
 * setFields, which skips blank values, and the parent id reads as "0" whenever none was stored.
 * addChildren creates the child list on first use and returns the node for chaining.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 组织视图树节点实体类
 */
public class OrgCubeTreeNode implements Serializable {

    private static final long serialVersionUID = 7109721237566787551L;

    /**
     * 节点ID
     */
    private String id;
    /**
     * 节点名称
     */
    private String text;

    /**
     * 节点全名
     */
    private String longText;
    /**
     * 父节点ID
     */
    private String parentid;
    /**
     * 是否最底层
     */
    private boolean isLeaf;

    /**
     * 变更类型
     */
    private String changeType;

    /**
     * 是否有组织权限 1有0没有
     */
    private String hasPermission;

    /**
     * 负责人名字
     */
    private String managerName;
    /**
     * 负责人头像
     */
    private String managerImg;

    /**
     * 人员数
     */
    private int personSum;

    /**
     * 岗位数
     */
    private int positionSum;

    /**
     * 节点BOID
     */
    private Long boId;

    /**
     * 组织的全路径-编码（包含根节点）
     */
    private String longStructNumber;

    /**
     * 子节点列表
     */
    private List<OrgCubeTreeNode> children;

    private String longNumber;



    /**
     * Leaves every field unset; children stays null until setChildren or addChildren is called.
     */
    public OrgCubeTreeNode() {

    }




    /**
     * longStructNumber is stored as given, blank or not, unlike id, text and parentId.
     */
    public OrgCubeTreeNode(String id, String text, String parentId, String longStructNumber) {
        super();
        setFields(id, text, parentId);
        this.longStructNumber = longStructNumber;
    }

    /**
     * changeType and hasPermission are stored as given, without the blank check.
     */
    public OrgCubeTreeNode(String id, String text, String parentId, String changeType, String hasPermission) {
        super();
        setFields(id, text, parentId);
        this.changeType = changeType;
        this.hasPermission = hasPermission;
    }

    /**
     * Blank arguments are skipped, which leaves the field null. Example: setFields("", "HR", null)
     * leaves id null, sets text to "HR" and leaves parentid null, which getParentid then reports
     * as "0".
     */
    private void setFields(String id, String text, String parentId){
        if (StringUtils.isNotBlank(parentId)) {
            this.setParentid(parentId);
        }
        if (StringUtils.isNotBlank(id)) {
            this.setId(id);
        }
        if (StringUtils.isNotBlank(text)) {
            this.setText(text);
        }
    }



    public List<OrgCubeTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<OrgCubeTreeNode> children) {
        this.children = children;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    /**
     * A null parent reads as "0", so this getter never returns null.
     */
    public String getParentid() {
        return parentid == null ? "0" : parentid;
    }

    /**
     * Null is stored as "0"; a blank but non-null id is kept as it is.
     */
    public void setParentid(String parentid) {
        this.parentid = parentid == null ? "0" : parentid;
    }

    /**
     * Defaults to false; nothing here derives it from the children list.
     */
    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(String hasPermission) {
        this.hasPermission = hasPermission;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public String getManagerImg() {
        return managerImg;
    }

    public void setManagerImg(String managerImg) {
        this.managerImg = managerImg;
    }

    /**
     * Counts default to 0, so an unset count reads the same as a real zero.
     */
    public int getPersonSum() {
        return personSum;
    }

    public void setPersonSum(int personSum) {
        this.personSum = personSum;
    }

    public int getPositionSum() {
        return positionSum;
    }

    public void setPositionSum(int positionSum) {
        this.positionSum = positionSum;
    }

    /**
     * Creates the list on the first call, then appends the given nodes by reference without
     * checking for duplicates. Example: on a node with no children, addChildren(null) leaves an
     * empty list, and a later addChildren(List.of(a, b)) makes it [a, b].
     */
    public OrgCubeTreeNode addChildren(List<OrgCubeTreeNode> nodes) {
        if (this.getChildren() == null) {
            this.setChildren(new ArrayList<>());
        }
        if (nodes != null) {
            this.getChildren().addAll(nodes);
        }
        return this;
    }

}
