/*
 * Holds the shared constants of the org checks, including per-scenario lists of fully qualified
 * check-service class names, which the compiler does not check when a service class is moved or
 * renamed. The batch list has nine services, and the parent-bill list is the same minus the
 * effective-date and disable checks. The fast-change list reuses the single-org base-data service,
 * and the chart-disable list holds only the batch disable service. Each service list is a mutable
 * ArrayList and the field lists are non-final, so a change by any caller is seen by every later
 * reader.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 只存放常量类
 */
public class OrgBatchCheckConstants {


    /**
     * 单个组织校验使用的服务
     */
    public static final List<String> SINGLE_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgbatch.OrgChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgUniqueNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"
    ));

    /*** 批量创建修改单据时单据校验使用的服务 ***/
    public static final List<String> BATCH_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgbatch.OrgBatchChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchUniqueNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgBatchCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchDisableCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl"
    ));

    /*** 父组织单据校验使用的服务 ***/
    public static final List<String> PARENT_BATCH_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgbatch.OrgBatchChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchUniqueNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgBatchCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl"
    ));

    /*** 快速变更时单据校验使用的服务 ***/
    public static final List<String> FAST_CHG_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgfast.FastOrgChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastParentOrgCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastCoopOrgInfoCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"
    ));

    /**
     * 组织树启禁用单据校验使用的服务
     */
    public static final List<String> CHART_DISABLE_SERVICE_NAME_LIST = new ArrayList<>(
            Collections.singletonList("kd.hr.homs.business.service.orgbatch.OrgBatchDisableCheckServiceImpl"
            ));

    /*** 分级分类-行政组织类型预置id及层级范围 ***/
    public static final List<Long> ADMINORGTYPE_SYSPRESET_ID = Arrays.asList(1010L, 1020L, 1030L, 1040L);
    /**
     * Each level list is a subset of the four preset type ids, and 1030 is in every one of them
     * except LEVEL4_COMPANY_GROPU. As Arrays.asList views these lists have a fixed size: set
     * works, but add or remove throws UnsupportedOperationException.
     */
    public static final List<Long> LEVEL4_ABOVE_GROUP = Arrays.asList(1010L, 1030L);
    public static final List<Long> LEVEL4_ABOVE_COMPANY = Arrays.asList(1010L, 1020L, 1030L);
    public static final List<Long> LEVEL4_LOWER_COMPANY = Arrays.asList(1020L, 1030L, 1040L);
    public static final List<Long> LEVEL4_LOWER_DEPT = Arrays.asList(1030L, 1040L);
    /**
     * Equals LEVEL4_ABOVE_COMPANY without 1030, and it is the only level list with no matching
     * *_REF string below.
     */
    public static final List<Long> LEVEL4_COMPANY_GROPU = Arrays.asList(1010L, 1020L);

    /**
     * The four keys share name suffixes with four of the LEVEL4_* lists above, but nothing in this
     * class links a key to its list.
     */
    public static final String LEVEL4_ABOVE_GROUP_REF = "level4_above_group";
    public static final String LEVEL4_ABOVE_COMPANY_REF = "level4_above_company";
    public static final String LEVEL4_LOWER_COMPANY_REF = "level4_lower_company";
    public static final String LEVEL4_LOWER_DEPT_REF = "level4_lower_dept";

    /**
     * 信息维护页签中进行校验的字段清单
     */
    public static List<String> INFOCHG_CHECK_BASE_FIELD = Lists.newArrayList(
            "number", "name", "simplename", "adminorgtype", "corporateorg",
            "adminorglayer",
            "adminorgfunction", "tobedisableflag",
            "companyarea", "city", "workplace", "detailaddress", "index",
            "description", "positioning", "mainduty",
            "safelevel", "safetype", "safedescription",
            "companytype", "industrytype", "groupvision", "groupmission", "departmenttype"
    );

    /**
     * 变更单页签中不存在的字段清单
     */
    public static List<String> BILL_ENTRY_NOTEXIST_FIELD = Lists.newArrayList(
            "detailaddress", "index", "description", "positioning",
            "mainduty", "safelevel", "safetype", "safedescription", "cooprelentryentity",
            "companytype", "industrytype", "groupvision", "groupmission", "departmenttype"
    );

    /**
     * 公司、集团相关的校验字段
     */
    public static Set<String> INFOCHG_CHECK_COMPANY_GROUP_FIELD = Sets.newHashSet(
            "companytype", "industrytype", "groupvision", "groupmission", "departmenttype");

    /*** 视为生效的数据状态 ***/
    public static Set<String> DATASTATUS_EFFECT_SET = Sets.newHashSet("1", "2");

    /*** 校验类型 ***/
    /*** 批量单据，完整校验 ***/
    public static final String CHECK_BILL_BATCH = "billBatch";
    /*** 单个组织，完整校验 ***/
    public static final String CHECK_BILL_SINGLE = "billSingle";
    /*** 父组织单据，变更校验 ***/
    public static final String CHECK_BILL_CHART_PARENT = "billChartParent";
    /*** 启禁用单据，缺少上级校验 ***/
    public static final String CHECK_BILL_CHART_DISABLE = "billChartDisable";
    /*** 快速变更，完整校验 ***/
    public static final String CHECK_ORG_FAST_CHG = "orgFastChg";
    /*** 快速添加，添加组织操作校验 ***/
    public static final String CHECK_ORG_FAST_IMPORT_ADD = "orgFastImportAdd";
    /*** 问号：? ***/
    public static final char QUESTION_MARK = (char) 63;
    /*** 右括号：) ***/
    public static final char RIGHT_BRACKET = (char) 41;



}
