/*
 * Maps each of the four organisation change kinds (new, parent change, info change, disable) to
 * the data that goes with it: a change type id, a short prefix used as the operate key, a bill
 * entry name, a localized label template and a list of field names. The static lookups translate
 * between these keys by scanning values() or by explicit if-chains, so a change to one constant's
 * values must stay consistent with both. Each lookup returns an empty string, an empty list or 0L
 * when nothing matches, rather than null.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * @description 单据分录转换计划枚举类
 */

public enum BillEntryHelperEnum {

    /**
     * 组织新设 -> add
     */
    addEntry(OrgBatchChgBillConstants.CHANGE_TYPE_ADD, "add", "entryentity_add", BillEntryHelperEnum::getOrgAddLocaleName),

    /**
     * 上级调整 -> parent
     */
    parentEntry(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, "parent", "entryentity_parent",
            BillEntryHelperEnum::getParentChangeLocaleName),

    /**
     * 信息变更 -> info
     */
    infoEntry(OrgBatchChgBillConstants.CHANGE_TYPE_INFO, "info", "entryentity_info", BillEntryHelperEnum::getInfoChangeLocaleName),

    /**
     * 组织停用 -> disable
     */
    disableEntry(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE, "disable", "entryentity_disable", BillEntryHelperEnum::getOrgDisableLocaleName);

    /**
     * Fields of the new-organisation entry, returned as is by both list lookups; Arrays.asList
     * gives a fixed-size list, so callers cannot add or remove items. Unlike the other three lists
     * it has no "adminorg".
     */
    private static List<String> addEntryFields =
        Arrays.asList("id", "number", "name", "simplename", "adminorgtype", "parentorg", "parentorg_name",
            "establishmentdate", "corporateorg", "changescene", "changereason", "changedescription", "adminorglayer",
            "adminorgfunction", "companyarea", "city", "workplace", "org", "safelevel", "safetype");

    /**
     * Fields of the parent-change entry; the only list that carries both "oriparentorg" and
     * "oriparentorg_name".
     */
    private static List<String> parentEntryFields =
        Arrays.asList("id", "adminorg", "number", "name", "oriparentorg", "oriparentorg_name", "parentorg",
            "parentorg_name", "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag",
            "changescene", "changereason", "changedescription", "adminorglayer", "adminorgfunction", "companyarea",
            "city", "workplace", "org", "safelevel", "safetype");

    private static List<String> infoEntryFields =
        Arrays.asList("id", "adminorg", "number", "name", "parentorg", "oriparentorg_name", "simplename", "adminorgtype",
            "establishmentdate", "corporateorg", "tobedisableflag", "changescene", "changereason", "changedescription", "adminorglayer",
            "adminorgfunction", "companyarea", "city", "workplace", "org", "safelevel", "safetype");

    private static List<String> disableEntryFields =
        Arrays.asList("id", "adminorg", "parentorg", "oriparentorg_name", "adminorgtype", "tobedisableflag",
            "changescene", "changereason", "changedescription", "org");

    /**
     * Called on each getLocaleName call, so the resource string is loaded then and not once when
     * the enum is initialised.
     */
    private final Supplier<String> localeNameSupplier;

    private Long changeTypeId;

    private String operateKey;

    private String entryName;


    BillEntryHelperEnum(Long changeTypeId, String operateKey, String entryName, Supplier<String> localeNameSupplier) {
        this.changeTypeId = changeTypeId;
        this.operateKey = operateKey;
        this.entryName = entryName;
        this.localeNameSupplier = localeNameSupplier;
    }

    /**
     * Label templates hold one %s placeholder, so callers must format them with a value before
     * display.
     */
    private static String getOrgAddLocaleName() {
        return ResManager.loadKDString("组织新设(%s)", "BillEntryHelperEnum_0", "odc-homs-business");
    }

    private static String getParentChangeLocaleName() {
        return ResManager.loadKDString("上级调整(%s)", "BillEntryHelperEnum_1", "odc-homs-business");
    }

    private static String getInfoChangeLocaleName() {
        return ResManager.loadKDString("信息变更(%s)", "BillEntryHelperEnum_2", "odc-homs-business");
    }

    private static String getOrgDisableLocaleName() {
        return ResManager.loadKDString("组织停用(%s)", "BillEntryHelperEnum_3", "odc-homs-business");
    }

    /**
     * @param changeTypeId 变更类型ID
     * @return 返回变更类型在模板中的字段
     */
    public static List<String> getEntryListByChangeType(Long changeTypeId) {
        // Throws NullPointerException for a null id, since equals is called on the argument; an
        // unknown id gets a new empty list.
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_ADD)) {
            return addEntryFields;
        } else if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT)) {
            return parentEntryFields;
        } else if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_INFO)) {
            return infoEntryFields;
        } else if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)) {
            return disableEntryFields;
        }
        return new ArrayList<>();
    }

    /**
     * @param changeTypeId 变更类型ID
     * @return 根据changeTypeId表示来返回国际化字段
     */
    public static String getEntryDescriptionByChangeType(Long changeTypeId) {
        // Same branches as the list lookup but returns the plain label without a placeholder; an
        // unknown id gives "".
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_ADD)) {
            return ResManager.loadKDString("组织新设", "BillEntryHelperEnum_4", "odc-homs-business");
        } else if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT)) {
            return ResManager.loadKDString("上级调整", "BillEntryHelperEnum_5", "odc-homs-business");
        } else if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_INFO)) {
            return ResManager.loadKDString("信息变更", "BillEntryHelperEnum_6", "odc-homs-business");
        } else if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)) {
            return ResManager.loadKDString("组织停用", "BillEntryHelperEnum_7", "odc-homs-business");
        }
        return "";
    }

    /**
     * 获取变更类型对应字段
     */
    public static List<String> getEntryListByPrefix(String prefix) {
        // Keyed by the prefix strings that match each constant's operateKey; a null prefix throws,
        // an unknown one gives a new empty list.
        if (prefix.equals("add")) {
            return addEntryFields;
        } else if (prefix.equals("parent")) {
            return parentEntryFields;
        } else if (prefix.equals("info")) {
            return infoEntryFields;
        } else if (prefix.equals("disable")) {
            return disableEntryFields;
        }
        return new ArrayList<>();
    }

    /**
     * 根据变更类型ID，获取对应前缀
     */
    public static String getPrefixByChangeTypeId(Long changeTypeId) {
        // Scans the constants in declaration order and returns the first match, e.g. the
        // parent-change id gives "parent"; no match gives "".
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEnum.getOperateKey();
            }
        }
        return "";
    }

    /**
     * 根据变更类型ID，获取对应分录名
     */
    public static String getEntryNameByChangeTypeId(long changeTypeId) {
        // The primitive argument is boxed to Long before equals, so the comparison works against
        // the stored Long ids.
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEnum.getEntryName();
            }
        }
        return "";
    }

    /**
     * 获取所有分录
     */
    public static List<String> getAllEntryName() {
        // Order follows declaration: entryentity_add, entryentity_parent, entryentity_info,
        // entryentity_disable.
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        return Arrays.stream(entryEnums).map(BillEntryHelperEnum::getEntryName).collect(Collectors.toList());
    }

    /**
     * 获取除新设分录外的所有分录
     */
    public static List<String> getEntryNameExcludeAdd() {
        // Excludes by comparing entry names with the literal "entryentity_add", so it must stay in
        // step with addEntry's entry name.
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        return Arrays.stream(entryEnums)
                .filter(entryEnum -> !"entryentity_add".equals(entryEnum.getEntryName()))
                .map(BillEntryHelperEnum::getEntryName).collect(Collectors.toList());
    }

    /**
     * Reverse of the prefix mapping, e.g. "parent" gives "entryentity_parent" and "unknown" gives
     * "".
     */
    public static String getEntryNameByPrefix(String prefix) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (HRStringUtils.equals(entryEnum.getOperateKey(), prefix)) {
                return entryEnum.getEntryName();
            }
        }
        return "";
    }

    /**
     * Returns the unformatted template of the matching constant, still holding its %s placeholder.
     */
    public static String getOperateLocaleNameByPrefix(String prefix) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (HRStringUtils.equals(entryEnum.getOperateKey(), prefix)) {
                return entryEnum.getLocaleName();
            }
        }
        return "";
    }

    /**
     * Unlike the two lookups above, this one calls equals on the stored key, and falls back to 0L
     * instead of "" when no prefix matches.
     */
    public static Long getChangeTypeIdByPrefix(String prefix) {
        BillEntryHelperEnum[] entryEnums = BillEntryHelperEnum.values();
        for (BillEntryHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getOperateKey().equals(prefix)) {
                return entryEnum.getChangeTypeId();
            }
        }
        return 0L;
    }

    public String getLocaleName() {
        return localeNameSupplier.get();
    }


    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }
}
