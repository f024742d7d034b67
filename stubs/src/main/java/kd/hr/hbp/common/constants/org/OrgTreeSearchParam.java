// Stand-in for the HR org tree search parameter: what a tree search looks for (the node searched, when known).
package kd.hr.hbp.common.constants.org;

public class OrgTreeSearchParam {
    private String searchNodeId;

    /** The id of the node searched for (opened when loaded), or null. */
    public String getSearchNodeId() {
        return searchNodeId;
    }

    public void setSearchNodeId(String searchNodeId) {
        this.searchNodeId = searchNodeId;
    }
}
