package kd.hr.homs.common.constants.orgdifftemp;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * 组织变更暂存（homs_orgdifftemp）常量
 */
public interface OrgDiffTempConstants {

    /**
     * 行政组织类型标准：集团。The ids match OrgFastChgBillConstants.ID_ORGTYPE_*; they are Long so
     * that equals against a boxed type id works.
     */
    Long ADMINORG_TYPE_GROUP = 1010L;
    /**
     * 行政组织类型标准：公司
     */
    Long ADMINORG_TYPE_CONPANEY = 1020L;
    /**
     * 行政组织类型标准：区域
     */
    Long ADMINORG_TYPE_AREA = 1030L;
    /**
     * 行政组织类型标准：部门
     */
    Long ADMINORG_TYPE_DEPARTMENT = 1040L;

    /**
     * 按主管责任单位控制使用范围的基础资料：基础资料实体标识 -> 字段标识。
     * Switching the responsible org clears every field listed here, and save checks each one
     * against the org's use range.
     */
    Map<String, String> BASE_DATA_MAP = ImmutableMap.<String, String>builder()
            .put("haos_adminorgtype", "adminorgtype")
            .put("hbss_lawentity", "corporateorg")
            .put("haos_adminorglayer", "adminorglayer")
            .put("haos_adminorgfunction", "adminorgfunction")
            .put("haos_companytype", "companytype")
            .put("haos_departmenttype", "departmenttype")
            .put("haos_safelevel", "safelevel")
            .put("haos_safetype", "safetype")
            .build();
}
