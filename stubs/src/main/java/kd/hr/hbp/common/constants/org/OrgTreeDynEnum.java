// Stand-in for the HR org tree entities: the admin org structure and the admin org itself.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {
    ADMIN_STRUCT("haos_adminorgstruct"),
    ADMIN_MAIN_ENTITY("haos_adminorgdetail");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
