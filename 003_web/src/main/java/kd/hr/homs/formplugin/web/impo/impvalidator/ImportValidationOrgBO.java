/*
 * Plain holder for the display values of the org on one import row. It holds the old name and
 * number, the new Chinese and English names, the new number, and a name and number for each of the
 * org type, parent org, corporate org and change scene. ImportValidationService builds one per row
 * and keeps it in ImportValidationModel's thread-local slot while that row is validated. It has no
 * logic, and each field stays null until its setter runs.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

public class ImportValidationOrgBO {

    /**
     * Old and new values sit side by side; nothing here requires them to differ or to be set
     * together.
     */
    private String oldName;
    private String oldNumber;
    private String newChName;
    private String newEnName;
    private String newNumber;
    /**
     * From here on, each referenced item is kept as a separate name and number string, with no
     * check that the two match.
     */
    private String orgTypeName;
    private String orgTypeNumber;
    private String parentOrgName;
    private String parentOrgNumber;
    private String corporateOrgName;
    private String corporateOrgNumber;
    private String changeSceneName;
    private String changeSceneNumber;

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public String getNewChName() {
        return newChName;
    }

    public void setNewChName(String newChName) {
        this.newChName = newChName;
    }

    public String getNewEnName() {
        return newEnName;
    }

    public void setNewEnName(String newEnName) {
        this.newEnName = newEnName;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }

    public String getOrgTypeName() {
        return orgTypeName;
    }

    public void setOrgTypeName(String orgTypeName) {
        this.orgTypeName = orgTypeName;
    }

    public String getOrgTypeNumber() {
        return orgTypeNumber;
    }

    public void setOrgTypeNumber(String orgTypeNumber) {
        this.orgTypeNumber = orgTypeNumber;
    }

    public String getParentOrgName() {
        return parentOrgName;
    }

    public void setParentOrgName(String parentOrgName) {
        this.parentOrgName = parentOrgName;
    }

    public String getParentOrgNumber() {
        return parentOrgNumber;
    }

    public void setParentOrgNumber(String parentOrgNumber) {
        this.parentOrgNumber = parentOrgNumber;
    }

    public String getCorporateOrgName() {
        return corporateOrgName;
    }

    public void setCorporateOrgName(String corporateOrgName) {
        this.corporateOrgName = corporateOrgName;
    }

    public String getCorporateOrgNumber() {
        return corporateOrgNumber;
    }

    public void setCorporateOrgNumber(String corporateOrgNumber) {
        this.corporateOrgNumber = corporateOrgNumber;
    }

    public String getChangeSceneName() {
        return changeSceneName;
    }

    public void setChangeSceneName(String changeSceneName) {
        this.changeSceneName = changeSceneName;
    }

    public String getChangeSceneNumber() {
        return changeSceneNumber;
    }

    public void setChangeSceneNumber(String changeSceneNumber) {
        this.changeSceneNumber = changeSceneNumber;
    }
}
