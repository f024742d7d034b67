// Stand-in for the position module's constants: the change type of a new position.
package kd.hrmp.hbpm.common.constants;

public interface PositionConstants {
    /** The change type "new" (the same id the project writes for new positions). */
    Long CHANGETYPE_NEW_ID = 1010L;
}
