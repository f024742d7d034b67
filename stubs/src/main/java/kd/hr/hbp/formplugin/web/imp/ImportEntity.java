// Stand-in for the HR import entity description: an entity of an import row, whether it is the main one or a base-data reference, and the property linking it to the main one.
package kd.hr.hbp.formplugin.web.imp;

public class ImportEntity {
    private String entityName;
    private boolean mainEntity;
    private boolean baseRef;
    private String property;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isBaseRef() {
        return baseRef;
    }

    /** The property of this (sub) entity that refers to the main entity's object. */
    public String getProperty() {
        return property;
    }
}
