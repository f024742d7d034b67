// Stand-in for the HR org tree model: which entities an org tree list reads, and how (history tree, permission filter, subordinates included).
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {
    private final String structEntityName;
    private final String mainEntityName;
    private final boolean hisTree;
    private final boolean filterTreePerm;
    private boolean includeChild;

    /**
     * @param structEntityName the structure entity the tree is built from (parent, long number)
     * @param mainEntityName the org entity its nodes stand for
     * @param hisTree whether the tree shows a past date
     * @param filterTreePerm whether nodes are limited to the permitted orgs
     * @param includeChild whether a node stands for its whole subtree (until changed)
     */
    public OrgTreeModel(String structEntityName, String mainEntityName, Boolean hisTree, Boolean filterTreePerm, Boolean includeChild) {
        this.structEntityName = structEntityName;
        this.mainEntityName = mainEntityName;
        this.hisTree = Boolean.TRUE.equals(hisTree);
        this.filterTreePerm = Boolean.TRUE.equals(filterTreePerm);
        this.includeChild = Boolean.TRUE.equals(includeChild);
    }

    public String getStructEntityName() {
        return structEntityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public boolean isFilterTreePerm() {
        return filterTreePerm;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }
}
