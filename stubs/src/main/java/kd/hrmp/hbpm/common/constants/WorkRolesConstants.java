// Stand-in for the position module's work role constants: where a work role comes from (preset hbpm_rolesourcetype rows).
package kd.hrmp.hbpm.common.constants;

public interface WorkRolesConstants {
    /** Roles of standard positions. Roles of positions come from source type 1010. */
    Long ROLE_SOURCE_TYPE_STDPOS = 1020L;
}
