// Stand-in for the sibling org module's change transaction constants: the change scenes of initialised orgs.
package kd.hr.haos.common.constants.changetransaction;

public interface ChangeTransactionConstants {
    /** Preset haos_changescene rows: initial creation and initial disable. */
    Long CHANGE_SCENE_NEW = 1050L;
    Long CHANGE_SCENE_DISABLE = 1060L;
}
