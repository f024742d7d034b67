/*
 * Picks the comma-separated field list to load for a base entity, with one entry for
 * haos_changescene and a fallback for all others.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

public enum BaseSelectEnum {

    CHANGESCENE("haos_changescene", "id,name,number,status,enable,orgchangetype,changereason"),

    DEFAULT("", "id,name,number,status,enable");

    private final String baseEntityId;

    private final String selectProps;

    BaseSelectEnum(String baseEntityId, String selectProps){
        this.baseEntityId = baseEntityId;
        this.selectProps = selectProps;
    }

    public String getSelectProps() {
        return selectProps;
    }

    /**
     * A null or unlisted id falls through to DEFAULT; DEFAULT's empty id matches only an empty
     * argument.
     */
    public static BaseSelectEnum getBaseSelectByEntityId(String baseEntityId){
        for (BaseSelectEnum value : BaseSelectEnum.values()) {
            if (value.baseEntityId.equals(baseEntityId)){
                return value;
            }
        }
        return DEFAULT;
    }

}
