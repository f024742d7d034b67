// Stand-in for the sibling org module's cooperation relation constants: the preset "person affiliation" relation type.
package kd.hr.haos.common.constants;

public interface TeamCoopRelConstants {
    /** Preset row of haos_teamcoopreltype (stand-in preset data). */
    Long AFFILIATION_ID = 1010L;
}
