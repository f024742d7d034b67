package kd.hr.homs.business.service.batcheffect.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public interface EffectBillConstant {

    // 变更场景编码
    Long ADD = 1010L; // 新增
    Long PARENT =  1020L; // 上下级
    Long INFO = 1030L; // 基础信息
    /**
     * DISABLE shares the value 1040 with DEPARTMENT_TYPE_ID, but they are different domains, so
     * never compare one against the other.
     */
    Long DISABLE = 1040L; // 撤销

    // Standard org types whose belonging company follows the parent: region and department
    Set<Long> BELONG_COMPANY_FOLLOW_TYPE = new HashSet<Long>(Arrays.asList(OrgBatchChgBillConstants.ADMINORGORGTYPE_AREA, OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT));
    // Standard org types that are their own belonging company: company and group
    Set<Long> BELONG_COMPANY_SELF_TYPE = new HashSet<Long>(Arrays.asList(OrgBatchChgBillConstants.ADMINORGORGTYPE_COMPANY, OrgBatchChgBillConstants.ADMINORGORGTYPE_GROUP));

    // 部门的组织类型ID
    long DEPARTMENT_TYPE_ID = 1040L;

    /**
     * 上级组织的boid字段
     */
    String PARENT_ORG_BO_ID = "parentorg.boid";

    /**
     * 原上级组织的boid字段
     */
    String ORI_PARENT_ORG_BO_ID = "oriparentorg.boid";

    /**
     * 行政组织的boid字段
     */
    String ORG_BO_ID = "adminorg.boid";

    /**
     * This is a dotted property path, so the change scene id is read through changescene and then
     * orgchangetype rather than taken from a direct field.
     */
    String CHANGE_SCENE_ID = "changescene.orgchangetype.id";

    /**
     * 组织类型标准ID
     */
    String ORG_TYPE_STD = "adminorgtype.adminorgtypestd.id";

    String BELONGCOMPANY_ID = "belongcompany.id";
    // 成立日期字段
    String ESTABLISHMENT_DATE = "establishmentdate";

    /**
     * 包含下级子组织类型的匹配符
     */
    String LIKE_CONTAINS_SELF_DESCRIPTOR = "%";
    /**
     * 不包含自己的子组织匹配符
     */
    String LIKE_NO_SELF_DESCRIPTOR = "!%";

    /**
     * = 失效标记，只操作同一条时间轴的才是合法的
     */
    int DISABLE_TAG = 0;

    /**
     * = 新增标记，创建后自动失效的才是合法的
     */
    int ADD_TAG = 1;

    /**
     * = 基础信息变更标记 ，只操作同一条时间轴，上一个节点失效后才执行，下一个节点创建后失效
     */
    int INFO_CHANGE_TAG = 2;

    /**
     * 上下级变更标记,只操作同一条时间轴，上一个节点失效后才执行，
     * 由于父组织支持跨时间轴变更，下一个节点是由下级追溯处理
     */
    int PARENT_CHANGE_TAG = 3;

    /**
     * 级联变更标记,只操作同一条时间轴，上一个节点失效后才执行，
     * 由于更新上级支持跨时间轴变更，下一个节点是由下级追溯处理
     */
    int CASCADE_TAG = 4;

    /**
     * = 特殊新增标记，由于父组织变更导致的时间轴之间合并的新增变更
     */
    int SPECIAL_ADD_TAG = 5;

    /**
     * = 启用标记， 启用类型不需要设置失效时间
     */
    int ENABLE_TAG = 6;

    /**
     * 属性值比较时需要忽略的key 无需比较、无需检测冲突的key
     */
    Set<String> IGNORE_KEYS = new HashSet<String>(
            Arrays.asList("enable", "status", "initstatus", "parentorg_id"));

    /**
     * This set is kept apart from IGNORE_KEYS, so ids are skipped only where this set is applied
     * on its own.
     */
    Set<String> ID_IGNORE_KEYS = new HashSet<String>(
            Arrays.asList("id", "masterid"));
}
