/*
 * Describes the four change entries of an organisation change bill, each with an entry key, a
 * change type and a display name, and offers static lookups: all entry keys, the field prefix for
 * an entry key, and the name for a change type. Lookups scan values() in declaration order and
 * return null when nothing matches.
 */
package kd.hr.homs.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 分录实体枚举
 *
 */
public enum EntryEntityEnum {

    /**
     * 组织新设
     */
    addEntry("entryentity_add", "add", "组织新设"),
    /**
     * 上级调整
     */
    parentEntry("entryentity_parent", "parent", "上级调整"),
    /**
     * 信息变更
     */
    infoEntry("entryentity_info", "info", "信息变更"),
    /**
     * 组织停用
     */
    disableEntry("entryentity_disable", "disable", "组织停用");

    /**
     * 分录标识
     */
    private String entryKey;

    /**
     * 变更类型
     */
    private String changeType;

    /**
     * 分录名
     */
    private String entryName;

    EntryEntityEnum(String entryKey, String changeType, String entryName) {
        this.entryKey = entryKey;
        this.changeType = changeType;
        this.entryName = entryName;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /**
     * Setters change the enum constant itself, so every caller and the static lookups see the new
     * value for the rest of the JVM's life.
     */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Returns a new list in declaration order: entryentity_add, entryentity_parent,
     * entryentity_info, entryentity_disable.
     */
    public static List<String> getEntryKeys() {

        EntryEntityEnum[] enums = EntryEntityEnum.values();

        List<String> list = new ArrayList<>(enums.length);

        for (int i = 0; i < enums.length; i++) {
            EntryEntityEnum entryEnum = enums[i];
            list.add(entryEnum.getEntryKey());
        }

        return list;
    }

    /**
     * Example: "entryentity_info" matches infoEntry and returns "info_"; an unknown key returns
     * null.
     */
    public static String getPrefixByEntryKey(String entryKey) {
        EntryEntityEnum[] enums = EntryEntityEnum.values();

        for (int i = 0; i < enums.length; i++) {
            EntryEntityEnum entryEnum = enums[i];
            if (HRStringUtils.equals(entryEnum.getEntryKey(), entryKey)) {
                return entryEnum.getChangeType() + "_";
            }
        }

        return null;
    }

    /**
     * Example: "disable" matches disableEntry and returns its entry name.
     */
    public static String getEntryNameByChangeType (String changeType) {
        EntryEntityEnum[] enums = EntryEntityEnum.values();

        for (EntryEntityEnum entityEnum : enums) {
            if (HRStringUtils.equals(entityEnum.getChangeType(), changeType)) {
                return entityEnum.getEntryName();
            }
        }

        return null;
    }

}
