// Stand-in for the position module's history query fields: the position field each query control sets, and the list it picks from.
package kd.hrmp.hbpm.common.constants;

public enum PositionHisEnum {
    ORG("adminorg", "haos_adminorghr"),
    MAIN_ORG("org", "bos_org"),
    POSITION_TYPE("positiontype", "hbpm_positiontype"),
    POSITION_CLASSIFY("positionclassify", "hbpm_positionclassify"),
    GROUP("group", "hbpm_group"),
    KEY_POSITION("keyposition", "hbpm_keyposition"),
    DEPUTY_TYPE("deputytype", "hbpm_deputytype"),
    JOB_SCM("jobscm", "hbjm_jobscmhr"),
    JOB_SEQ("jobseq", "hbjm_jobseqhr"),
    JOB_FAMILY("jobfamily", "hbjm_jobfamilyhr"),
    JOB_CLASS("jobclass", "hbjm_jobclasshr"),
    JOB("job", "hbjm_jobhr"),
    IS_LEADER("isleader", ""),
    /** The search itself (its data carries the date, bsed). */
    QUERY("query", "");

    private final String operateName;
    private final String entityName;

    PositionHisEnum(String operateName, String entityName) {
        this.operateName = operateName;
        this.entityName = entityName;
    }

    /** The control event name, also the position field it filters. */
    public String getOperateName() {
        return operateName;
    }

    /** The entity picked from ("" for none). */
    public String getEntityName() {
        return entityName;
    }

    /** The pick list form the entity is shown in. */
    public String getEntityF7Name() {
        return "bos_listf7";
    }

    /** The field of an event name, or null. */
    public static PositionHisEnum getPositionHisByOperate(String operateName) {
        for (PositionHisEnum e : values()) {
            if (e.operateName.equals(operateName)) {
                return e;
            }
        }
        return null;
    }
}
