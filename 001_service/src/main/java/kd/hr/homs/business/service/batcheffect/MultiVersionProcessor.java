/*
 * Builds the version history, kept in memory, that an administrative-org bill would produce. It
 * loads the master, structure and sort-code versions of the orgs the bill touches, then adds,
 * splits and cuts versions to match the bill's entries. A caller sets the bill data, calls init to
 * query and filter the history and build the BO-to-structure-number map, then calls execute. After
 * that the getters expose the edited history lists and the virtual org, structure and sort-code
 * objects. Each virtual object shares its id with the history row it describes, so the two can be
 * joined by id.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;

/**
 * 生成多版本数据处理的工具类
 */
public class MultiVersionProcessor {
    /**
     * Source of every entry list, BO set, bill type and effective date; must be set through
     * setBillData before init.
     */
    private BillData billData;

    /**
     * This and the next two lists hold master, structure and sort-code versions; queryHisData
     * fills them, filterVersion replaces them with filtered lists, execute edits them in place,
     * and the getters return them as they are.
     */
    private List<DynamicObject> hisMasterDyList;
    private List<DynamicObject> hisStructDyList;
    private List<DynamicObject> hisSortCodeDyList;
    /**
     * BO to structure number, built once at init from the filtered master versions;
     * setStructNumber reads it for every virtual org, so it reflects history before execute edits
     * it.
     */
    private Map<Long, String> orgBoVsStructNumber;

    /**
     * Virtual org, structure and sort-code objects built by execute, each sharing its id with a
     * history row; nothing in the class clears it, so a second execute call appends more.
     */
    private List<DynamicObject> virtualVersionDyList = new ArrayList<>();

    /**
     * Must run after setBillData and before execute. The filter keeps a version if it is not
     * current, or if it is current and in temporary status; current versions in any other status
     * are dropped from all three lists.
     */
    public void init() {
        queryHisData();
        filterVersion(dy -> (dy.getBoolean("iscurrentversion")
                && EnumHisDataVersionStatus.TEMP.getStatus().equals(dy.get("datastatus")))
                // 非当前版本
                || !dy.getBoolean("iscurrentversion"));
        initStructNumberMap();
    }

    /**
     * Order matters: createAddVersion gives new ids to the first history row of each new org,
     * splitAddVersion then reuses those same rows as the later part of a split, and overlapHisData
     * last cuts and replaces versions of changed, moved and disabled orgs.
     */
    public void execute() {
        createAddVersion();
        splitAddVersion();
        overlapHisData();
    }

    /**
     * An org with several versions yields the same boid more than once; MethodHelper.overlapMerger
     * resolves those duplicates.
     */
    private void initStructNumberMap() {
        orgBoVsStructNumber = hisMasterDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        dy -> dy.getString("structnumber"),
                        MethodHelper.overlapMerger()
                ));
    }

    /**
     * 创建临时版本的新增记录
     */
    private void createAddVersion() {
        // Versions grouped per BO: master by boid, structure and sort code by adminorg.id, which
        // holds the org's BO. Each added org's BO must be present in all three maps, or the get(0)
        // calls below fail.
        Map<Long, List<DynamicObject>> boVsMasterDys = hisMasterDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsStructDys = hisStructDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("adminorg.id"),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsSortCodeDys = hisSortCodeDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("adminorg.id"),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        // One IdCreator for this call supplies three ids per add entry, one for each entity type.
        IdCreator idCreator = new IdCreator();

        billData.getAddEntry().forEach(entryOrg -> {
            AdminOrgData newAdminOrgData = createNewAdminOrgData(entryOrg);
            setStructNumber(newAdminOrgData);

            // 组织
            long masterVid = idCreator.getId();
            // The first version of the new org takes the generated id and the virtual org gets the
            // same id, so the pair matches; the history row is changed in place, so the list field
            // sees the new id.
            DynamicObject effectingHisMaster = boVsMasterDys.get(entryOrg.getLong("adminorg.boid")).get(0);
            effectingHisMaster.set("id", masterVid);
            newAdminOrgData.orgDy.set("id", masterVid);
            virtualVersionDyList.add(newAdminOrgData.orgDy);

            // 结构
            long structVid = idCreator.getId();
            DynamicObject hisStructDy = boVsStructDys.get(entryOrg.getLong("adminorg.boid")).get(0);
            hisStructDy.set("id", structVid);
            // The virtual structure takes the history row's own boid, which is the structure
            // record's BO, not the org BO used as the map key.
            newAdminOrgData.structDy.set("boid", hisStructDy.getLong("boid"));
            newAdminOrgData.structDy.set("id", structVid);
            virtualVersionDyList.add(newAdminOrgData.structDy);

            // 排序
            long sortCodeVid = idCreator.getId();
            // Same pairing for sort code: history row and virtual row share sortCodeVid and the
            // history row's boid.
            DynamicObject hisSortCodeDy = boVsSortCodeDys.get(entryOrg.getLong("adminorg.boid")).get(0);
            hisSortCodeDy.set("id", sortCodeVid);
            newAdminOrgData.sortCodeDy.set("boid", hisSortCodeDy.getLong("boid"));
            newAdminOrgData.sortCodeDy.set("id", sortCodeVid);
            virtualVersionDyList.add(newAdminOrgData.sortCodeDy);
        });
    }

    /**
     * 查询行政组织的多版本的组织、结构、排序数据
     * 此处查询规则：
     * 1. 若新增组织的成立日期早于单据生效日期，则按这些成立日期中最早的一个，补充查询其父组织的版本。
     * 2. 查询行政组织的：假定与该单据相关的组织为单据上所有组织，及其相关的父组织，在此时存在的版本。
     * 需要特别注意的是，这里所提到的相关的父组织，也包括本单据上，父组织变更后的父组织（原父组织及新父组织都要查询）
     */
    private void queryHisData() {
        // Only its emptiness is used here; addEarliestVersion4ParentOfAdd builds the same list
        // again.
        List<Pair<Long, Date>> parentBoOfAddVsEstDt = getParentBoOfAddVsEstDtBeforeBillEffDt();
        // Base data at the query date; extra parent versions are merged into this same result
        // before it is stored in the fields.
        OrgDataQueryResult orgDataQueryResult = getOrgDataQueryResultByBillEffDt();
        if (!CollectionUtils.isEmpty(parentBoOfAddVsEstDt)) {
            // Needed when a new org is established before the bill's effective date, since its
            // parent's versions from that earlier date are not in the base result.
            addEarliestVersion4ParentOfAdd(orgDataQueryResult);
        }
        this.hisMasterDyList = orgDataQueryResult.masterDys;
        this.hisStructDyList = orgDataQueryResult.structDys;
        this.hisSortCodeDyList = orgDataQueryResult.sortCodeDys;
    }

    /**
     * 为新增组织的父组织添加最早的版本
     */
    private void addEarliestVersion4ParentOfAdd(OrgDataQueryResult orgDataQueryResult) {
        // Called only when this list is non-empty, so min.get() below cannot fail. Example:
        // establishment dates on day 3 and day 8 give earliestBsed on day 3, and every listed
        // parent BO is queried from that date.
        List<Pair<Long, Date>> parentBoOfAddVsEstDt = getParentBoOfAddVsEstDtBeforeBillEffDt();
        Optional<Date> min = parentBoOfAddVsEstDt.stream().map(Pair::getValue).min(Date::compareTo);
        List<Long> boList = parentBoOfAddVsEstDt.stream().map(Pair::getKey).collect(Collectors.toList());
        Date earliestBsed = min.get();

        DynamicObject[] masterDys = QueryHelper.queryHisMasterDataByOrgBoId(boList, earliestBsed);
        DynamicObject[] structDys = QueryHelper.queryHisStructByOrgBoId(boList, earliestBsed);
        DynamicObject[] sortCodeDys = QueryHelper.queryHisSortCodeByOrgBoId(boList, earliestBsed);
        // One id set spans all three entity types. A queried row whose id is already in it is
        // skipped, and each added row's id goes into the set, so a duplicate later in the same
        // query is skipped too.
        Set<Long> vidSet = Stream.of(orgDataQueryResult.masterDys, orgDataQueryResult.structDys, orgDataQueryResult.sortCodeDys)
                .flatMap(Collection::stream)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());

        Predicate<DynamicObject> isNotExistFilter = dy -> !vidSet.contains(dy.getLong("id"));
        Consumer<DynamicObject> setAccumulator = dy -> vidSet.add(dy.getLong("id"));

        Arrays.stream(masterDys).filter(isNotExistFilter).peek(setAccumulator).forEach(orgDataQueryResult.masterDys::add);
        Arrays.stream(structDys).filter(isNotExistFilter).peek(setAccumulator).forEach(orgDataQueryResult.structDys::add);
        Arrays.stream(sortCodeDys).filter(isNotExistFilter).peek(setAccumulator).forEach(orgDataQueryResult.sortCodeDys::add);
    }

    /**
     * 根据单据生效日期查询组织多版本数据
     * @return 组织多版本数据查询结果
     */
    private OrgDataQueryResult getOrgDataQueryResultByBillEffDt() {
        // Collects the org, current-parent and original-parent BOs of every entry, so that both
        // old and new parents are loaded.
        ThisBillEntryOrgBo thisBillEntryOrgBo = new ThisBillEntryOrgBo();
        // 对本次单据上用到的Bo进行统计
        billData.getAllEntry().forEach(dy -> {
            thisBillEntryOrgBo.parentBoIdSet.add(dy.getLong("parentorg.boid"));
            thisBillEntryOrgBo.oldParentBoIdSet.add(dy.getLong("oriparentorg.boid"));
            thisBillEntryOrgBo.boIdSet.add(dy.getLong("adminorg.boid"));
        });

        // 根据生效日期进行结构数据查询
        Date effDt = getEffDt4Query();
        // The cascade query returns structure rows for every collected BO at effDt; their
        // structlongnumber values drive the second, wider structure query.
        DynamicObject[] cascadeStructDys = QueryHelper.queryHisStruct4InitCascade(new ArrayList<>(thisBillEntryOrgBo.getAllBoIdSet()), effDt);

        // Only these BOs may keep temporary structure versions in the filter below.
        Set<Long> curBillOrgBoIdSet = new HashSet<>(thisBillEntryOrgBo.boIdSet);
        // 需要查询子代的组织的BO（父组织变更的组织、组织类型变更的组织）
        Set<Long> needQuerySubOrgBoSet = Stream.of(
                billData.getParentBoSet(),
                billData.getOrgTypeChangedBoSet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // 本次单据所处理的组织，及所需查询下级的组织
        Map<Boolean, Set<String>> isEntryOrgVsStructLongNumberList = Arrays.stream(cascadeStructDys)
                .collect(Collectors.groupingBy(
                        structDy -> needQuerySubOrgBoSet.contains(structDy.getLong("adminorg.id")),
                        Collectors.mapping(
                                dy -> dy.getString("structlongnumber"),
                                Collectors.toSet()
                        )));
        // Rows of orgs outside needQuerySubOrgBoSet are matched by exact long number; rows of orgs
        // inside it go to the second set, so their subordinates are fetched too. A missing group
        // becomes an empty set rather than null.
        Set<String> equalsStructLongNumberList = isEntryOrgVsStructLongNumberList.getOrDefault(false, Collections.emptySet());
        Set<String> likeStructLongNumberList = isEntryOrgVsStructLongNumberList.getOrDefault(true, Collections.emptySet());

        // 查询结构数据
        DynamicObject[] structDys = QueryHelper.queryHisStructByStructLongNumber(equalsStructLongNumberList, likeStructLongNumberList, effDt);
        // Temporary struct versions are kept only for orgs on this bill. This filtered list
        // decides which BOs get master and sort-code data, and is the struct data stored in the
        // result.
        List<DynamicObject> structDyList = Arrays.stream(structDys)
                .filter(structDy -> !EnumHisDataVersionStatus.TEMP.getStatus().equals(structDy.getString("datastatus"))
                        || curBillOrgBoIdSet.contains(structDy.getLong("adminorg.id")))
                .collect(Collectors.toList());
        // BOs come from the filtered structure rows, so master and sort-code data are loaded only
        // for orgs that kept a structure row; the list may hold a BO more than once.
        List<Long> orgBoIdList = structDyList.stream().map(structDy -> structDy.getLong("adminorg.id")).collect(Collectors.toList());
        // 根据BO查询有效版本的主数据
        DynamicObject[] masterDataDys = QueryHelper.queryHisMasterDataByOrgBoId(orgBoIdList, effDt);
        // 查询有效版本的排序数据
        DynamicObject[] sortCodeDys = QueryHelper.queryHisSortCodeByOrgBoId(orgBoIdList, effDt);
        // Its lists may later be appended to in place by addEarliestVersion4ParentOfAdd.
        OrgDataQueryResult orgDataQueryResult = new OrgDataQueryResult();
        orgDataQueryResult.masterDys = Arrays.stream(masterDataDys).collect(Collectors.toList());
        orgDataQueryResult.structDys = structDyList;
        orgDataQueryResult.sortCodeDys = Arrays.stream(sortCodeDys).collect(Collectors.toList());
        return orgDataQueryResult;
    }

    /**
     * 获取查询依据的生效日期
     * 在单据类型为"4"时，获取所有变更记录中的最小生效日期。
     * 在其他规则下，获取单据生效日期
     * @return 生效日期
     */
    private Date getEffDt4Query() {
        Date effectDate;
        switch (billData.getBillType()) {
            case "2":
            case "3":
            case "1":
                effectDate = billData.getEffectDate();
                break;
            case "4":
                // Earliest bsed among add, info and parent entries; disable entries take no part.
                // Example: entries dated D2, D1 and D3, with D1 the earliest, reduce to D1. If all
                // three lists are empty, orElseThrow raises.
                effectDate = Stream.of(billData.getAddEntry(), billData.getInfoEntry(), billData.getParentEntry())
                        .flatMap(Collection::stream)
                        .map(dy -> dy.getDate("bsed"))
                        .reduce((date, date2) -> {
                            // On equal dates date2 is kept, which is the same instant.
                            if (date.before(date2)) {
                                return date;
                            } else {
                                return date2;
                            }
                        })
                        .orElseThrow(() -> new RuntimeException("no element in parent entry or info entry"));
                break;
            default:
                // Any bill type other than 1 to 4 stops the whole load here.
                throw new RuntimeException("no support bill type");
        }
        return effectDate;
    }

    /**
     * 通过指定的规则，对多版本数据进行过滤
     * @param versionFilter 规则
     */
    private void filterVersion(Predicate<DynamicObject> versionFilter) {
        // Each list is replaced by a new filtered list, so the field references change here.
        hisMasterDyList = hisMasterDyList.stream().filter(versionFilter).collect(Collectors.toList());
        hisSortCodeDyList = hisSortCodeDyList.stream().filter(versionFilter).collect(Collectors.toList());
        hisStructDyList = hisStructDyList.stream().filter(versionFilter).collect(Collectors.toList());
    }


    /**
     * 根据本次单据生效日期，更新对应的行政组织多版本数据
     */
    private void overlapHisData() {
        // 信息修改、父组织变更、停用的分录
        List<DynamicObject> entryOrgList = Stream.of(
                        billData.getInfoEntry(),
                        billData.getParentEntry(),
                        billData.getDisableEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Rebuilt from the current master list, which splitAddVersion may have extended. It is
        // captured before removeVersion, so a BO whose versions are all removed still has its
        // structure number.
        Map<Long, String> boVsStructNumber = hisMasterDyList.stream().collect(Collectors.toMap(
                dy -> dy.getLong("boid"),
                dy -> dy.getString("structnumber"),
                MethodHelper.overlapMerger()
        ));
        // BO对应的结构的有效版本数据
        Map<Long, DynamicObject> orgBoVsEffectingStruct = getOrgBoVsEffectingDy(hisStructDyList);
        // BO对应的排序的有效版本数据
        Map<Long, DynamicObject> orgBoVsEffectingSortCode = getOrgBoVsEffectingDy(hisSortCodeDyList);

        // Types are read from the first row of each list, so all three lists must be non-empty
        // when execute reaches this step.
        DynamicObjectType masterDyType = hisMasterDyList.get(0).getDynamicObjectType();
        DynamicObjectType structDyType = hisStructDyList.get(0).getDynamicObjectType();
        DynamicObjectType sortCodeDyType = hisSortCodeDyList.get(0).getDynamicObjectType();

        // 移除需要重新添加或更新的数据
        removeVersion(entryOrgList.stream().map(entryOrg -> entryOrg.getLong("adminorg.boid")).collect(Collectors.toSet()));

        // Each entry gets three fresh ids; for every entity type the virtual object and the new
        // history row share one id.
        IdCreator idCreator = new IdCreator();
        entryOrgList.forEach(entryOrg -> {
            // 绑定更新数据
            AdminOrgData changeAdminOrgData = null;
            // Disabled BOs get the disable variant, which clears the to-be-disabled flag and date
            // on the virtual org.
            if (billData.getDisableBoSet().contains(entryOrg.getLong("adminorg.boid"))) {
                changeAdminOrgData = getDisableAdminOrgData(entryOrg);
            } else {
                changeAdminOrgData = getChangeAdminOrgData(entryOrg);
            }
            // The structure number comes from the map built at init, not from boVsStructNumber.
            setStructNumber(changeAdminOrgData);

            // 构造主数据
            long masterVid = idCreator.getId();
            DynamicObject newMasterDy = changeAdminOrgData.orgDy;
            newMasterDy.set("id", masterVid);
            virtualVersionDyList.add(newMasterDy);

            // New open-ended master version: it starts on the date from setBsed, ends on the 2999
            // date, and carries the entry's parent BO, index, standard type and the captured
            // structure number.
            DynamicObject master = new DynamicObject(masterDyType);
            master.set("id", masterVid);
            long adminBo = entryOrg.getLong("adminorg.boid");
            master.set("boid", adminBo);
            master.set("index", entryOrg.get("index"));
            master.set("structnumber", boVsStructNumber.get(entryOrg.getLong("adminorg.boid")));
            // The org is its own belonging company when its standard type is in
            // BELONG_COMPANY_SELF_TYPE; otherwise 0 is stored.
            master.set(
                    "belongcompany.id",
                    EffectBillConstant.BELONG_COMPANY_SELF_TYPE
                            .contains(entryOrg.getLong("adminorgtype.adminorgtypestd.id"))
                            ? adminBo : 0L
            );
            master.set("parentorg.id", entryOrg.get("parentorg.boid"));
            master.set("adminorgtype.adminorgtypestd.id", entryOrg.get("adminorgtype.adminorgtypestd.id"));
            setBsed(master, adminBo);
            master.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            hisMasterDyList.add(master);

            // 构造结构数据
            long structVid = idCreator.getId();
            long orgId = entryOrg.getLong("adminorg.boid");
            // Every entry BO needs an effecting structure version, or effectingStruct is null
            // here; its boid, long number and level carry over to the new version unchanged.
            DynamicObject effectingStruct = orgBoVsEffectingStruct.get(orgId);

            DynamicObject newStructDy = changeAdminOrgData.structDy;
            newStructDy.set("id", structVid);
            newStructDy.set("boid", effectingStruct.get("boid"));
            newStructDy.set("structlongnumber", effectingStruct.get("structlongnumber"));
            newStructDy.set("level", effectingStruct.get("level"));
            virtualVersionDyList.add(newStructDy);

            DynamicObject structDy = new DynamicObject(structDyType);
            structDy.set("id", structVid);
            structDy.set("adminorg.id", orgId);
            structDy.set("structlongnumber", effectingStruct.get("structlongnumber"));
            structDy.set("level", effectingStruct.get("level"));
            setBsed(structDy, adminBo);
            structDy.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            hisStructDyList.add(structDy);

            // 排序
            long sortCodeVid = idCreator.getId();
            // Sort code keeps the effecting version's sortcode and boid; only the validity period
            // changes.
            DynamicObject effectingSortCode = orgBoVsEffectingSortCode.get(orgId);
            DynamicObject newSortCodeDy = changeAdminOrgData.sortCodeDy;
            newSortCodeDy.set("id", sortCodeVid);
            newSortCodeDy.set("boid", effectingSortCode.get("boid"));
            newSortCodeDy.set("sortcode", effectingSortCode.get("sortcode"));
            virtualVersionDyList.add(newSortCodeDy);

            DynamicObject sortCodeDy = new DynamicObject(sortCodeDyType);
            sortCodeDy.set("id", sortCodeVid);
            sortCodeDy.set("adminorg.id", orgId);
            sortCodeDy.set("sortcode", effectingSortCode.get("sortcode"));
            setBsed(sortCodeDy, adminBo);
            sortCodeDy.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            hisSortCodeDyList.add(sortCodeDy);
        });
    }

    /**
     * 设置对应的生效日期
     * @param dynamicObject 动态数据体
     * @param adminBo 行政组织BO值
     */
    private void setBsed(DynamicObject dynamicObject, long adminBo) {
        // Types 1 to 3 use the bill date for every org; type 4 uses the date on that org's own
        // entry, so orgs on one bill can start on different days.
        switch (billData.getBillType()) {
            case "2":
            case "3":
            case "1":
                dynamicObject.set("bsed", billData.getEffectDate());
                break;
            case "4":
                dynamicObject.set("bsed", billData.getEntryOrgEffectDate(adminBo));
                break;
            default:
                throw new RuntimeException("no support bill type");
        }
    }

    /**
     * 从多版本数据中获取BO与有效版本的对应关系
     * @param hisDyList 多版本数据
     * @return BO与有效版本的对应关系
     */
    private Map<Long, DynamicObject> getOrgBoVsEffectingDy(List<DynamicObject> hisDyList) {
        // Only BOs from info, parent-change and disable entries are looked up; new orgs are not
        // included.
        Set<Long> orgBoSet = Stream.of(
                        billData.getInfoBoSet(),
                        billData.getParentBoSet(),
                        billData.getDisableBoSet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Rows are grouped by adminorg.id, which fits structure and sort-code rows; master rows
        // keep their BO in boid.
        return hisDyList.stream()
                .filter(dy -> orgBoSet.contains(dy.getLong("adminorg.id")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")))
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> findEffectingDy(entry.getValue())));
    }

    /**
     * 查找生效动态数据体
     * @param dynamicObjectList 对应的多版本动态数据体
     */
    private DynamicObject findEffectingDy(List<DynamicObject> dynamicObjectList) {
        // A version counts as effecting when its bsled equals the 2999 date to the millisecond; if
        // several match, findAny may return any one. Groups come from groupingBy, so get(0) in the
        // message always has a row.
        return dynamicObjectList.stream()
                .filter(dy -> dy.getDate("bsled").getTime()
                        == HisEffDateCommonService.getInstance().getDate2999(null).getTime())
                .findAny()
                .orElseThrow(() -> new RuntimeException("no effecting his version, entity name :" + dynamicObjectList.get(0).getDynamicObjectType().getName()));
    }

    /**
     * 获取生效日期（根据单据类型判断是获取单据生效日期，还是该组织分录上的生效日期）
     * @param boId 组织BO
     * @return 生效日期
     */
    private Date getEffectDate(Long boId) {
        // Same rule as setBsed, except that any bill type other than 4 falls back to the bill date
        // instead of throwing.
        Date effectDate = billData.getEffectDate();
        if ("4".equals(billData.getBillType())) {
            effectDate = billData.getEntryOrgEffectDate(boId);
        }
        return effectDate;
    }

    /**
     * Makes room for the new versions from each BO's effective date onward, in all three lists.
     * With R running from that date to the 2999 date, a version enclosed by R is removed and one
     * that overlaps R is cut to end the day before. Example: effective date day 10; day 1–2999
     * becomes day 1–9, day 12–20 is removed, day 1–5 is kept.
     */
    private void removeVersion(Set<Long> changeSceneBoSet) {
        // groupingBy builds separate lists, so removing from the field list while iterating a
        // group does not disturb the iteration.
        Map<Long, List<DynamicObject>> boVsDyList = hisMasterDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        boVsDyList.entrySet().stream().filter(entry -> changeSceneBoSet.contains(entry.getKey())).map(Map.Entry::getValue).forEach(dyList -> {
            Date effectDate = getEffectDate(dyList.get(0).getLong("boid"));
            LocalDateRange newEffectRange = LocalDateRange.ofClosed(effectDate, HisEffDateCommonService.getInstance().getDate2999(null));
            dyList.forEach(hisMaster -> {
                LocalDateRange effectDateRangeFromHisDy = MethodHelper.getEffectDateRangeFromHisDy(hisMaster);
                if (newEffectRange.encloses(effectDateRangeFromHisDy)) {
                    hisMasterDyList.remove(hisMaster);
                } else if (newEffectRange.overlaps(effectDateRangeFromHisDy)) {
                    hisMaster.set("bsled", HRDateTimeUtils.addDay(effectDate, -1L));
                }
            });
        });

        // Structure and sort-code rows are grouped by adminorg.id, which holds the org BO.
        Map<Long, List<DynamicObject>> boVsStructDyList = hisStructDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        boVsStructDyList.entrySet().stream().filter(entry -> changeSceneBoSet.contains(entry.getKey())).map(Map.Entry::getValue).forEach(dyList -> {
            Date effectDate = getEffectDate(dyList.get(0).getLong("adminorg.id"));
            LocalDateRange newEffectRange = LocalDateRange.ofClosed(effectDate, HisEffDateCommonService.getInstance().getDate2999(null));
            dyList.forEach(hisStruct -> {
                LocalDateRange effectDateRangeFromHisDy = MethodHelper.getEffectDateRangeFromHisDy(hisStruct);
                if (newEffectRange.encloses(effectDateRangeFromHisDy)) {
                    hisStructDyList.remove(hisStruct);
                } else if (newEffectRange.overlaps(effectDateRangeFromHisDy)) {
                    hisStruct.set("bsled", HRDateTimeUtils.addDay(effectDate, -1L));
                }
            });
        });

        Map<Long, List<DynamicObject>> boVsSortCodeDyList = hisSortCodeDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        boVsSortCodeDyList.entrySet().stream().filter(entry -> changeSceneBoSet.contains(entry.getKey())).map(Map.Entry::getValue).forEach(dyList -> {
            Date effectDate = getEffectDate(dyList.get(0).getLong("adminorg.id"));
            LocalDateRange newEffectRange = LocalDateRange.ofClosed(effectDate, HisEffDateCommonService.getInstance().getDate2999(null));
            dyList.forEach(hisSortCode -> {
                LocalDateRange effectDateRangeFromHisDy = MethodHelper.getEffectDateRangeFromHisDy(hisSortCode);
                if (newEffectRange.encloses(effectDateRangeFromHisDy)) {
                    hisSortCodeDyList.remove(hisSortCode);
                } else if (newEffectRange.overlaps(effectDateRangeFromHisDy)) {
                    hisSortCode.set("bsled", HRDateTimeUtils.addDay(effectDate, -1L));
                }
            });
        });
    }

    /**
     * 拆分新增的临时版本数据
     * 当一组织的父组织在本次单据生效后，在其成立日期前该组织的最新父组织不存在，
     * 则在该组织的成立日期至父组织存在的第一天的版本，调整其父组织为0
     */
    private void splitAddVersion() {
        // Rebuilt from the current lists, so the rows given new ids by createAddVersion are the
        // ones found by get(0) below.
        Map<Long, List<DynamicObject>> boVsMasterDys = hisMasterDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsStructDys = hisStructDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("adminorg.id"),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsSortCodeDys = hisSortCodeDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("adminorg.id"),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        billData.getAddEntry().forEach(entryOrg -> {
            // The parent BO must have master versions here, or get returns null; span merges all
            // of the parent's ranges into one covering them.
            Optional<LocalDateRange> parentEffectRangeOpt = boVsMasterDys.get(entryOrg.getLong("parentorg.boid"))
                    .stream().map(MethodHelper::getEffectDateRangeFromHisDy).reduce(LocalDateRange::span);
            LocalDateRange parentEffectRange = parentEffectRangeOpt.get();
            // 查看父组织的有效范围（要大于等于新增组织的有效期）
            Date establishDate = entryOrg.getDate("establishmentdate");
            // Split only when the parent's span does not cover the new org's whole period from its
            // establishment date. Example: org established day 3, parent starting day 10: the
            // org's history row now starts day 10, and a copy covering day 3 to day 9 is added
            // with no parent.
            if (!parentEffectRange.encloses(LocalDateRange.ofClosed(establishDate, HisEffDateCommonService.getInstance().getDate2999(null)))) {
                // 修改原先数据
                DynamicObject effectingHisMaster = boVsMasterDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                // The existing first version now starts on the parent's first day, and the new
                // copy ends the day before it.
                Date newStartDate = MethodHelper.toDate(parentEffectRange.getStart());
                Date newEndDate = HRDateTimeUtils.addDay(newStartDate, -1L);
                effectingHisMaster.set("bsed", newStartDate);

                // 生成新增组织数据
                AdminOrgData newAdminOrgData = createNewAdminOrgData(entryOrg);
                setStructNumber(newAdminOrgData);

                // The copy gets a fresh ORM id, so it does not collide with the IdCreator id kept
                // by the original row; its parent is 0 because no parent exists in that period.
                DynamicObject newMasterHisDy = copySpecialHisDy(effectingHisMaster, establishDate, newEndDate);
                newMasterHisDy.set("parentorg.id", 0L);
                long belongCompanyId = EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(newMasterHisDy.getLong("adminorgtype.adminorgtypestd.id"))
                        ? newMasterHisDy.getLong("boid") : 0;
                newMasterHisDy.set("belongcompany.id", belongCompanyId);
                hisMasterDyList.add(newMasterHisDy);
                // Also recorded in the per-BO map, so a later add entry whose parent is this org
                // sees the earlier start in its parent span.
                boVsMasterDys.get(newAdminOrgData.getOrgBoId()).add(newMasterHisDy);

                // The virtual org takes the copy's id, drops the parent set by getAdminOrgData,
                // and gets an empty company object built for belongCompanyId.
                DynamicObject virtualHisMaster = newAdminOrgData.orgDy;
                virtualHisMaster.set("id", newMasterHisDy.getLong("id"));
                virtualHisMaster.set("parentorg", null);
                virtualHisMaster.set("belongcompany", QueryHelper.generateEmptySubEntityMasterDy(belongCompanyId));
                virtualVersionDyList.add(virtualHisMaster);

                // 结构
                DynamicObject hisStructDy = boVsStructDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                hisStructDy.set("bsed", newStartDate);
                // The structure copy becomes a top-level entry: level 1 and a long number equal to
                // the org's own structure number.
                DynamicObject newStructDy = copySpecialHisDy(hisStructDy, establishDate, newEndDate);
                newStructDy.set("structlongnumber", newMasterHisDy.getString("structnumber"));
                newStructDy.set("level", 1);
                hisStructDyList.add(newStructDy);

                DynamicObject virtualHisStruct = newAdminOrgData.structDy;
                virtualHisStruct.set("id", newStructDy.getLong("id"));
                virtualHisStruct.set("boid", newStructDy.getLong("boid"));
                // Virtual structure and sort code in a split get status C and enable 1, and the
                // structure has no parent.
                setDefaultValue(virtualHisStruct);
                virtualHisStruct.set("parentorg", null);
                virtualVersionDyList.add(virtualHisStruct);

                // 排序
                DynamicObject hisSortCodeDy = boVsSortCodeDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                hisSortCodeDy.set("bsed", newStartDate);
                DynamicObject newSortCodeDy = copySpecialHisDy(hisSortCodeDy, establishDate, newEndDate);
                // Sort code is the master index padded to five digits, e.g. index 7 gives 00007.
                newSortCodeDy.set("sortcode", String.format("%05d", newMasterHisDy.getInt("index")));
                hisSortCodeDyList.add(newSortCodeDy);

                DynamicObject VirtualHisSortCode = newAdminOrgData.sortCodeDy;
                VirtualHisSortCode.set("id", newSortCodeDy.getLong("id"));
                VirtualHisSortCode.set("boid", newSortCodeDy.getLong("boid"));
                setDefaultValue(VirtualHisSortCode);
                virtualVersionDyList.add(VirtualHisSortCode);
            }
        });
    }

    private void setEffectDate(DynamicObject dynamicObject, Date establishDate, Date newEndDate) {
        dynamicObject.set("bsed", establishDate);
        dynamicObject.set("bsled", newEndDate);
    }

    private void setStructNumber(AdminOrgData adminOrgData) {
        // Null when the BO had no master version at init.
        adminOrgData.orgDy.set("structnumber", orgBoVsStructNumber.get(adminOrgData.getOrgBoId()));
    }

    /**
     * All fields are copied from hisDy, then the id is replaced with a new one from ORM and the
     * period is set to establishDate through newEndDate.
     */
    private DynamicObject copySpecialHisDy(DynamicObject hisDy, Date establishDate, Date newEndDate) {
        DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
        HRDynamicObjectUtils.copy(hisDy, newDy);
        newDy.set("id", ORM.create().genLongId(hisDy.getDynamicObjectType()));
        newDy.set("bsed", establishDate);
        newDy.set("bsled", newEndDate);
        return newDy;
    }

    /**
     * The same status and enable values that getAdminOrgData puts on new orgs.
     */
    public void setDefaultValue(DynamicObject dynamicObject) {
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", "1");
    }

    /**
     * This and getChangeAdminOrgData delegate unchanged to getAdminOrgData.
     */
    public AdminOrgData createNewAdminOrgData(DynamicObject entryOrg) {
        return getAdminOrgData(entryOrg);
    }

    public AdminOrgData getChangeAdminOrgData(DynamicObject entryOrg) {
        return getAdminOrgData(entryOrg);
    }

    public AdminOrgData getDisableAdminOrgData(DynamicObject entryOrg) {
        AdminOrgData adminOrgData = getAdminOrgData(entryOrg);
        adminOrgData.orgDy.set("tobedisableflag", null);
        adminOrgData.orgDy.set("tobedisabledate", null);
        return adminOrgData;
    }

    /**
     * Builds detached org, structure and sort-code objects for one entry; their ids are assigned
     * by the callers.
     */
    private AdminOrgData getAdminOrgData(DynamicObject entryOrg) {
        DynamicObject adminOrg = BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject struct = BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        DynamicObject sortCode = BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());

        // 1.复制新增行上的信息至组织上
        HRDynamicObjectUtils.copy(entryOrg, adminOrg);

        // 2.另外设置一些特殊数据
        DynamicObject hisParent = entryOrg.getDynamicObject("parentorg");
        // The parent reference is a new org object whose id and boid are both the parent's BO, so
        // it points at the BO rather than at a version; with no parent on the entry it stays null.
        DynamicObject parentAdminOrg = null;
        if (hisParent != null) {
            parentAdminOrg = BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
            parentAdminOrg.set("id", hisParent.getLong("boid"));
            parentAdminOrg.set("boid", hisParent.getLong("boid"));
        }
        adminOrg.set("boid", entryOrg.get("adminorg.boid"));
        adminOrg.set("parentorg", parentAdminOrg);
        adminOrg.set("status", "C");
        adminOrg.set("enable", "1");
        adminOrg.set("firstbsed", entryOrg.get("establishmentdate"));

        // Runs after status and enable are set on adminOrg, so structure and sort code receive C
        // and 1.
        copySpecifyValue4AdminOrgPart(adminOrg, struct);
        copySpecifyValue4AdminOrgPart(adminOrg, sortCode);

        // 获取自己
        DynamicObject curOrg = BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        curOrg.set("id", adminOrg.getLong("boid"));
        struct.set("adminorg", curOrg);
        sortCode.set("adminorg", curOrg);
        struct.set("parentorg", adminOrg.get("parentorg"));
        sortCode.set("index", adminOrg.get("index"));

        // Runs last, so the company and department objects copy every field set above.
        setBelongCompany(adminOrg);
        setBelongDepartment(adminOrg);

        return new AdminOrgData(adminOrg, struct, sortCode);
    }

    /**
     * Always overwrites belongdept. For standard type id 1040 it is an object of the belongdept
     * property type from haos_adminorgdetail, filled from the org with the BO as id; for any other
     * type it becomes null.
     */
    private void setBelongDepartment(DynamicObject adminOrg) {
        DynamicObject belongDepartment;

        // 填充belongDepartment(信息放在adminOrg)
        if (1040L == adminOrg.getLong("adminorgtype.adminorgtypestd.id")) {
            MainEntityType orgDetail = MetadataServiceHelper.getDataEntityType("haos_adminorgdetail");
            DynamicProperty belongDepartmentProperty = orgDetail.getProperty("belongdept");
            DynamicObjectType belongDepartmentType = ((BasedataProp) belongDepartmentProperty).getDynamicComplexPropertyType();

            belongDepartment = new DynamicObject(belongDepartmentType);
            HRDynamicObjectUtils.copy(adminOrg, belongDepartment);
            belongDepartment.set("id", adminOrg.getLong("boid"));
        } else {
            belongDepartment = null;
        }
        adminOrg.set("belongdept", belongDepartment);
    }

    /**
     * Unlike setBelongDepartment, for types outside BELONG_COMPANY_SELF_TYPE the belongcompany
     * value copied from the entry is left as it is.
     */
    private void setBelongCompany(DynamicObject adminOrg) {
        // 填充belongCompany(信息放在adminOrg)
        if (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(adminOrg.getLong("adminorgtype.adminorgtypestd.id"))) {
            MainEntityType orgDetail = MetadataServiceHelper.getDataEntityType("haos_adminorgdetail");
            DynamicProperty belongCompanyProperty = orgDetail.getProperty("belongcompany");
            DynamicObjectType belongCompanyType = ((BasedataProp) belongCompanyProperty).getDynamicComplexPropertyType();

            DynamicObject belongCompany = new DynamicObject(belongCompanyType);
            HRDynamicObjectUtils.copy(adminOrg, belongCompany);
            belongCompany.set("id", adminOrg.getLong("boid"));
            adminOrg.set("belongcompany", belongCompany);
        }
    }

    /**
     * Copies only status and enable.
     */
    private static void copySpecifyValue4AdminOrgPart(DynamicObject from, DynamicObject to) {
        to.set("status", from.get("status"));
        to.set("enable", from.get("enable"));
    }

    /**
     * Pairs each add entry's parent BO with its establishment date, keeping only dates strictly
     * before the bill's effective date; the bill date is used whatever the bill type.
     */
    private List<Pair<Long, Date>> getParentBoOfAddVsEstDtBeforeBillEffDt() {
        Date billEffDt = billData.getEffectDate();
        return billData.getAddEntry().stream()
                .map(dy -> new Pair<>(dy.getLong("parentorg.boid"), dy.getDate("establishmentdate")))
                .filter(pair -> pair.getValue().before(billEffDt))
                .collect(Collectors.toList());
    }

    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    /**
     * Returns the live list, which execute changes in place.
     */
    public List<DynamicObject> getHisMasterDyList() {
        return hisMasterDyList;
    }

    public List<DynamicObject> getHisStructDyList() {
        return hisStructDyList;
    }

    public List<DynamicObject> getHisSortCodeDyList() {
        return hisSortCodeDyList;
    }

    /**
     * Filled only by execute.
     */
    public List<DynamicObject> getVirtualVersionDyList() {
        return virtualVersionDyList;
    }

    /**
     * 供存储在生成查询条件时，指代本次单据中，用到的所有BO值
     */
    static class ThisBillEntryOrgBo {
        // 父组织的BO
        Set<Long> parentBoIdSet = new HashSet<>();
        // 分录上组织的BO
        Set<Long> boIdSet = new HashSet<>();
        // 原父组织的BO
        Set<Long> oldParentBoIdSet = new HashSet<>();

        public ThisBillEntryOrgBo() {
        }

        /**
         * Returns a new set each call, the union of all three sets, so a BO that is both an entry
         * org and a parent appears once.
         */
        public Set<Long> getAllBoIdSet() {
            Set<Long> orgBoIdList = new HashSet<>();
            orgBoIdList.addAll(boIdSet);
            orgBoIdList.addAll(parentBoIdSet);
            orgBoIdList.addAll(oldParentBoIdSet);
            return orgBoIdList;
        }
    }

    /**
     * Holder passed from the base query to addEarliestVersion4ParentOfAdd and then into the
     * fields; its lists are appended to in place.
     */
    static class OrgDataQueryResult {
        List<DynamicObject> masterDys;
        List<DynamicObject> structDys;
        List<DynamicObject> sortCodeDys;
    }
}
