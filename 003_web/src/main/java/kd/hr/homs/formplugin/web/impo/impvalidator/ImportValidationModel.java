/*
 * Holds the state shared by all threads that validate one import. Two thread-local slots hold the
 * row being checked and its org business object, so validators can read them without a parameter;
 * ImportValidationService sets both before each row and removes them after it. Batch-wide maps and
 * sets describe Excel rows, applying bills and database data, and most of them are package-private
 * fields that validators read directly. Three results are loaded lazily by double-checked locking
 * on the model with volatile fields, so each load runs at most once per model and the first call's
 * arguments decide the result for every later caller.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.model.CoopInfoModel;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.OrgNameBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 行政组织导入校验对象
 **/
public class ImportValidationModel {

    /**
     * Row being validated by the current thread; it is null outside ImportValidationService's
     * per-row loop, which sets it and removes it.
     */
    static ThreadLocal<MultiSheetRowData> rowData = new ThreadLocal<>();
    //静态变量，当前行组织业务对象
    static ThreadLocal<ImportValidationOrgBO> importValidationOrgBO  = new ThreadLocal<>();
    //所有线程共用的锁
    final Object lock = new Object();

    //当前批次号
    int curBatchNo = 0;

    // 生效日期
    private Date effDate;

    //变更类型信息，key:变更类型id
    Map<Long, DynamicObject> changeTypeInfo;

    // 申请中的组织编码
    Set<String> applyingOrgNumbers = Sets.newHashSetWithExpectedSize(16);

    //单据当前行组织存在于申请中组织上级：{父组织id: {新组织名：[bill_entryentry单据+分录得BOID]}}
    Map<Long, Map<String, Set<String>>> applyingOrgNameUnderParent = Maps.newHashMapWithExpectedSize(16);

    Map<Long, Set<Long>> applyingChgTypeOrgMap = Maps.newHashMapWithExpectedSize(4);

    //key: 申请中的行政组织id  value:申请中行政组织元数据
    Map<Long, OrgInfoVO> applyingChgOrgMap = Maps.newHashMapWithExpectedSize(16);

    // 某业务单据组织，key:单据编号 value:组织id列表
    Map<String, Set<Long>> billNoOrgMap = Maps.newHashMapWithExpectedSize(4);

    //关联当前批次的变更类型组织，key:变更类型 ，value:行政组织ID
    Map<Long, Set<Long>> curExcelChgTypeOrgMap = Maps.newHashMapWithExpectedSize(4);

    //分录编号：变更类型Id
    Map<String, Long> entryNumberChgTypeMap = Maps.newHashMapWithExpectedSize(4);

    //excel中被停用组织
    Set<Long> stopUseOrgInCurExcel = Sets.newHashSetWithExpectedSize(16);

    //当前批次行政组织编码已存在的组织，key:numbers,  value:已有的组织
    Map<String, List<DynamicObject>> curBatchNewNumberExistInDb = Maps.newHashMapWithExpectedSize(2);

    //web(导入所属组织)存在的父组织与新组织名字集合的MAP关系
    Map<Long, Map<String, Set<OrgNameBean>>> curBatchUnderParentOrgNameSetMap = Maps.newHashMapWithExpectedSize(4);

    //当前批次变更组织在库中的数据，key: 组织id; value: 组织数据
    Map<Long, DynamicObject> curBatchChgOrgInfoInDB = Maps.newHashMapWithExpectedSize(16);

    //已有的父子关联数据, key:父组织id, value:子组织
    Map<Long, List<DynamicObject>> curBatchOrgChildrenMap = Maps.newHashMapWithExpectedSize(0);

    //当前批次导入组织NUMBER的集合
    Set<String> curExcelNewNumbers = Sets.newHashSetWithExpectedSize(16);

    //当前Excel父子组织名称重复项
    //key:父组织名称;  value:key:子组织名称,value: new number
    Map<String, Map<String, Set<String>>> curExcelUnderParentOrgNameSetMap = Maps.newHashMapWithExpectedSize(16);

    //当前Excel新增组织的编码名称Map
    //key:Pair(新组织名称,新组织编码);  value: 新增组织元数据
    Map<Pair<String, String>, MultiSheetRowData> newAddOrgNumberNamePairMap = Maps.newHashMapWithExpectedSize(16);

    //组织类型与组织类型标准关系
    //key:组织类型; value:组织类型标准
    Map<Long, Long> orgTypeAndTypeStdMap = Maps.newHashMapWithExpectedSize(4);

    //组织标准类型id与该标准的组织类型名称集合
    //key:组织类型标准; value:组织类型
    Map<Long, List<String>> orgTypeStdIdAndTypeNameMap = Maps.newHashMapWithExpectedSize(4);

    //当前Excel中的数据
    //key:编码;  value: 当前导入组织
    Map<String, MultiSheetRowData> curExcelOrgCache = Maps.newHashMapWithExpectedSize(16);

    //当前Excel中父组织与子组织编号的关系
    //key:父组织编码;  value: 子组织编码集合
    Map<String, Set<String>> parentNumberAndChildrenNumberMapInExcel = Maps.newHashMapWithExpectedSize(16);

    //当前Excel中隶属信息集合
    //key:单据编号+分录编号;  value: 隶属信息集合
    Map<String, List<CoopInfoModel<String>>> curExcelAffiliationRelInfos = Maps.newHashMapWithExpectedSize(16);

    //总部对应的区域总部
    //key:总部id;  value: 区域总部id
    Map<Long, Long> cityCompanyareaMapDB = Maps.newHashMapWithExpectedSize(16);

    //当前库中的组织编码，用于判定本次导入的编码是否为同一企业下的占用
    Set<String> bosOrgNumbers = Sets.newHashSetWithExpectedSize(16);

    // 业务单据组织上的基础资料的ID列表，key:basedata entity number ; value:basedata id set
    private Map<String, Set<Long>> entity2BaseData;

    /**
     * Login org id; DisableChgImportValidator passes it to the person lookup as the business-unit
     * org.
     */
    private long org;  // 登录组织
    private String orgName; // 登录组织名称

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    /**
     * Null until setEntity2BaseData runs; unlike most maps here it has no default instance.
     */
    public Map<String, Set<Long>> getEntity2BaseData() {
        return entity2BaseData;
    }

    public void setEntity2BaseData(Map<String, Set<Long>> entity2BaseData) {
        this.entity2BaseData = entity2BaseData;
    }
    //key:行政组织id,   value:下级正常任职人员名称
    private volatile Map<Long, List<String>> orgIdPersonMap;

    /**
     * Loaded once by getPermResult; it is volatile so the double-checked read sees a fully built
     * result.
     */
    private volatile AuthorizedOrgResult permResult;

    //key:当前导入行政组织id,   value:下级正常启用的所有行政组织id
    private volatile Map<Long, Set<Long>> disableAllSubOrgMap;

    /**
     * Loads the org-to-person map on the first call and caches it. Later calls ignore their
     * arguments and return the cached map, so the first caller must pass the full set of orgs.
     */
    public Map<Long, List<String>> getOrgIdPersonMap(Set<Long> orgIds ,Long buOrgId) {
        if (null == orgIdPersonMap) {
            // Locks on the model instance itself, which is a different monitor from the lock
            // field.
            synchronized (this) {
                // The second check keeps a thread that waited on the monitor from loading the map
                // again.
                if (null == orgIdPersonMap) {
                    orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(orgIds ,buOrgId);
                }
            }
        }
        return orgIdPersonMap;
    }

    public AuthorizedOrgResult getPermResult() {
        if (null == permResult) {
            synchronized (this) {
                if (null == permResult) {
                    permResult = ImportValidationHelper.getAuthorizedOrgResult();
                }
            }
        }
        return permResult;
    }

    /**
     * Uses the same once-only caching as getOrgIdPersonMap. The result maps each disabled org id
     * to its enabled subordinate ids and is built from the first orgList passed.
     */
    public Map<Long, Set<Long>> getDisableAllSubOrgMap(Set<Long> orgList) {
        if (disableAllSubOrgMap == null) {
            synchronized (this) {
                if (disableAllSubOrgMap == null) {
                    disableAllSubOrgMap = ImportValidationHelper.getDisableAllSubOrgMap(orgList);
                }
            }
        }
        return disableAllSubOrgMap;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    /**
     * These getters return the collections themselves, so a caller's changes are seen by every
     * thread that shares the model.
     */
    public Map<String, List<DynamicObject>> getCurBatchNewNumberExistInDb() {
        return curBatchNewNumberExistInDb;
    }

    public Map<Long, List<DynamicObject>> getCurBatchOrgChildrenMap() {
        return curBatchOrgChildrenMap;
    }

    public Map<Long, DynamicObject> getChangeTypeInfo() {
        return changeTypeInfo;
    }

    public void setChangeTypeInfo(Map<Long, DynamicObject> changeTypeInfo) {
        this.changeTypeInfo = changeTypeInfo;
    }

    /**
     * The disable check reads the values to find applying bills that place an org under the org
     * being disabled.
     */
    public Map<Long, OrgInfoVO> getApplyingChgOrgMap() {
        return applyingChgOrgMap;
    }

    public Map<Long, Set<Long>> getCurExcelChgTypeOrgMap() {
        return curExcelChgTypeOrgMap;
    }

    public Map<String, Long> getEntryNumberChgTypeMap() {
        return entryNumberChgTypeMap;
    }

    public Set<String> getCurExcelNewNumbers() {
        return curExcelNewNumbers;
    }

    public Map<String, Map<String, Set<String>>> getCurExcelUnderParentOrgNameSetMap() {
        return curExcelUnderParentOrgNameSetMap;
    }

    public Map<Long, Long> getOrgTypeAndTypeStdMap() {
        return orgTypeAndTypeStdMap;
    }

    public Map<Long, List<String>> getOrgTypeStdIdAndTypeNameMap() {
        return orgTypeStdIdAndTypeNameMap;
    }

    public Map<String, MultiSheetRowData> getCurExcelOrgCache() {
        return curExcelOrgCache;
    }

    /**
     * Keyed by parent org number; the disable check treats any entry for its org as an enabled
     * child in the Excel.
     */
    public Map<String, Set<String>> getParentNumberAndChildrenNumberMapInExcel() {
        return parentNumberAndChildrenNumberMapInExcel;
    }
}
