/*
 * Maps one-letter audit status codes, plus "LD", to display names loaded through a multi-language
 * bridge; getName(String) does a reverse lookup from a stored field value to its localized name.
 */
package kd.hr.homs.common.enums;

import kd.bos.coderule.util.MultiLangEnumBridge;

public enum AuditStatusEnum {
    /**
     * getName matches codes case-sensitively, so "a" finds nothing; DELETED is the only constant
     * with a two-letter code.
     */
    TEMP_SAVE("A", new MultiLangEnumBridge("暂存", "AuditStatusEnum_0", "odc-homs-formplugin")),
    SUBMITTED("B", new MultiLangEnumBridge("已提交", "AuditStatusEnum_1", "odc-homs-formplugin")),
    AUDIT_PASS("C", new MultiLangEnumBridge("审批通过", "AuditStatusEnum_2", "odc-homs-formplugin")),
    AUDITING("D", new MultiLangEnumBridge("审批中", "AuditStatusEnum_3", "odc-homs-formplugin")),
    AUDIT_FAILED("E", new MultiLangEnumBridge("审批不通过", "AuditStatusEnum_4", "odc-homs-formplugin")),
    DISCARD("F", new MultiLangEnumBridge("已废弃", "AuditStatusEnum_5", "odc-homs-formplugin")),
    FOR_RE_SUBMIT("G", new MultiLangEnumBridge("待重新提交", "AuditStatusEnum_6", "odc-homs-formplugin")),
    DELETED("LD", new MultiLangEnumBridge("已删除", "AuditStatusEnum_7", "odc-homs-formplugin"));


    private String code;
    private MultiLangEnumBridge bridge = null;

    private AuditStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * 审核状态的中文名
     *
     * @param code 审核状态字段值
     */
    public static String getName(String code) {
        // A null code returns null here, because code.equals would otherwise throw.
        if (code == null) {
            return null;
        }
        for (AuditStatusEnum se : values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }


    public String getName() {
        // The name is loaded on each call rather than stored when the constant is built.
        return this.bridge.loadKDString();
    }
}
