/*
 * Pairs the codes of five organisation fields with localized display names and looks up a name by
 * code, returning null for an unknown code.
 */
package kd.hr.homs.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

public enum OrgDiffTempRequiredEnum {

    /**
     * ResManager resolves each name once, when the enum class is initialized, and the result is
     * stored; unlike AuditStatusEnum, the name is not reloaded on later calls.
     */
    NUMBER("number", ResManager.loadKDString("行政组织编码", "OrgDiffTempRequiredEnum_0", "odc-homs-common", new Object[0])),
    NAME("name", ResManager.loadKDString("行政组织名称", "OrgDiffTempRequiredEnum_1", "odc-homs-common", new Object[0])),
    ESTABLISHMENTDATE("establishmentdate", ResManager.loadKDString("成立日期", "OrgDiffTempRequiredEnum_2", "odc-homs-common", new Object[0])),
    ADMINORGTYPE("adminorgtype", ResManager.loadKDString("行政组织类型", "OrgDiffTempRequiredEnum_3", "odc-homs-common", new Object[0])),
    PARENTORG("parentorg", ResManager.loadKDString("上级行政组织", "OrgDiffTempRequiredEnum_4", "odc-homs-common", new Object[0]));
    /**
     * 字段代码
     */
    private String fieldCode;

    /**
     * 字段名称
     */
    private String fieldName;



    OrgDiffTempRequiredEnum (String fieldCode, String fieldName) {
        this.fieldCode = fieldCode;
        this.fieldName = fieldName;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    /**
     * Setters overwrite the shared constant, which changes what getFieldNameByFieldCode returns
     * for every caller.
     */
    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }


    /**
     * Example: "parentorg" matches PARENTORG and returns its stored name; "code" matches nothing
     * and returns null.
     */
    public static String getFieldNameByFieldCode(String fieldCode) {
        OrgDiffTempRequiredEnum[] enums = OrgDiffTempRequiredEnum.values();

        for (int i = 0; i < enums.length; i++) {
            OrgDiffTempRequiredEnum entryEnum = enums[i];
            if (HRStringUtils.equals(entryEnum.getFieldCode(), fieldCode)) {
                return entryEnum.getFieldName();
            }
        }

        return null;
    }

}
