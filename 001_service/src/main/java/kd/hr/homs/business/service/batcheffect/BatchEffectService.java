/*
 * Carries a batch organisation change bill through to effect, preparing everything in the private
 * constructor and writing results in the public methods. The constructor builds the bill model and
 * runs MultiVersionProcessor, then MultiVersionTree, then AdminOrgDataCreator, and finally
 * OrgHisParamCreator, each step feeding the next. saveAdminOrg submits the effecting and invalid
 * version lists to HisModelController and passes team versions to the org team sync. It also fills
 * versionRecorder and companyChangeOrgList from the effecting response. Because setEntryAfterValue
 * and saveBillEntry read versionRecorder, they must run after saveAdminOrg. All history and team
 * calls share one eventId.
 */
package kd.hr.homs.business.service.batcheffect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.LogUtil;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.EffectBillBo;
import kd.hr.homs.business.service.batcheffect.bo.VersionHolder;
import kd.hr.homs.business.service.batcheffect.bo.VersionRecorder;
import kd.hr.homs.business.service.batcheffect.cascade.tree.MultiVersionTree;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.OrgStrategyHelper;

public class BatchEffectService {

    /**
     * Bill model built in the constructor; its adminOrgDataEntryBO is filled only at the end of
     * the constructor, after OrgHisParamCreator has run.
     */
    private EffectBillBo effectBillBo;
    /**
     * Configured and executed in the constructor; saveAdminOrg later asks it for the effecting and
     * invalid version lists.
     */
    private OrgHisParamCreator orgHisParamCreator;
    /**
     * Boids of info entries whose change scene id is 1070, computed once in the constructor and
     * read by effectOrgTeam and synOrgUnit.
     */
    private Set<Long> enableEntryOrgIdSet;
    /**
     * Cascade entries keyed by org boid as a string; stays null when there is no cascade data,
     * which handleCompanyChangeData checks for.
     */
    private Map<String, DynamicObject> cascadeOrgMap;
    /**
     * Stays null until saveAdminOrg passes a non-empty effecting response to
     * handleCompanyChangeData.
     */
    private List<DynamicObject> companyChangeOrgList;

    // 记录变更属性
    private FieldChangeRecorder<Long> adminOrgTypeChgRecorder = new FieldChangeRecorder<>();

    // 记录生效后的版本
    private VersionRecorder versionRecorder = new VersionRecorder();

    /**
     * Generated once per service instance; both batchHisVersionChange calls and the org team sync
     * use this same id.
     */
    private long eventId = ORM.create().genLongId(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    /**
     * Master rows taken from the processor after execute; effectOrgTeam builds one team row from
     * each of them.
     */
    private List<DynamicObject> hisMasterDyList;

    private BatchEffectService(DynamicObject bill, DynamicObject[] entryOrg) {
        TimeLogger createServiceTimeLogger = TimeLogger.create();
        createServiceTimeLogger.start();
        this.effectBillBo = EffectBillBo.createEffectBillBo(bill, entryOrg);
        createServiceTimeLogger.check("createEffectBillBo");

        // Logs the add entries' dates and the JVM default time zone before any version processing
        // starts.
        logAddEstablishmentDate(effectBillBo.billData.getAddEntry());

        MultiVersionProcessor multiVersionProcessor = new MultiVersionProcessor();
        multiVersionProcessor.setBillData(effectBillBo.billData);
        multiVersionProcessor.init();

        // Runs before execute, so the old org type values are read from the master list as it
        // stands before the processor executes.
        recordChangeFields(multiVersionProcessor.getHisMasterDyList());

        multiVersionProcessor.execute();

        createServiceTimeLogger.check("MultiVersionProcessor execute");

        // The tree is built only after execute, from the master, structure and sort code lists the
        // processor produced.
        MultiVersionTree multiVersionTree = MultiVersionTree.buildTree(
            multiVersionProcessor.getHisMasterDyList(),
            multiVersionProcessor.getHisStructDyList(),
            multiVersionProcessor.getHisSortCodeDyList()
        );
        this.hisMasterDyList = multiVersionProcessor.getHisMasterDyList();

        // traverse must run before getBoVsNodeList and getChangedCascadeResult are read below.
        multiVersionTree.traverse();

        createServiceTimeLogger.check("MultiVersionTree execute");

        AdminOrgDataCreator adminOrgDataCreator = new AdminOrgDataCreator();
        adminOrgDataCreator.setBillData(effectBillBo.billData);
        adminOrgDataCreator.setBoVsNodeList(multiVersionTree.getBoVsNodeList());
        adminOrgDataCreator.setCascadeResultList(multiVersionTree.getChangedCascadeResult());
        adminOrgDataCreator.setVirtualVersionDyList(multiVersionProcessor.getVirtualVersionDyList());
        adminOrgDataCreator.create();

        List<AdminOrgData> cascadeOrgDataList = adminOrgDataCreator.getCascadeOrgDataList();

        // Fills cascadeOrgMap, which handleCompanyChangeData relies on later in saveAdminOrg.
        initCascadeOrgEntry(bill, cascadeOrgDataList);

        Set<Long> addBoSet = effectBillBo.billData.getAddBoSet();
        // Splits cascade data into newly added orgs (TRUE) and existing orgs (FALSE); a key that
        // has no elements is absent, so the getOrDefault calls below fall back to empty lists.
        Map<Boolean, List<AdminOrgData>> isAddVsOrgDataList = cascadeOrgDataList.stream()
            .collect(Collectors.groupingBy(adminOrgData -> addBoSet.contains(adminOrgData.getOrgBoId())));

        createServiceTimeLogger.check("AdminOrgDataCreator execute");

        this.orgHisParamCreator = new OrgHisParamCreator();
        orgHisParamCreator.setAdminOrgTypeChangedRecorder(this.adminOrgTypeChgRecorder);
        orgHisParamCreator.setBillData(effectBillBo.billData);
        // Computed here so the same set goes both to the param creator and to the later sync
        // steps.
        this.enableEntryOrgIdSet = getEnableEntryOrgIdSet();
        orgHisParamCreator.setEnableEntryOrgIdSet(this.enableEntryOrgIdSet);
        orgHisParamCreator.setCascadeOrgDataList(isAddVsOrgDataList.getOrDefault(Boolean.FALSE, Collections.emptyList()));
        orgHisParamCreator.setAddCascadeOrgDataList(isAddVsOrgDataList.getOrDefault(Boolean.TRUE, Collections.emptyList()));
        orgHisParamCreator.setEntryOrgDataListBO(adminOrgDataCreator.getEntryOrgDataListBO());
        orgHisParamCreator.execute();

        createServiceTimeLogger.check("OrgHisParamCreator execute");

        this.effectBillBo.adminOrgDataEntryBO = adminOrgDataCreator.getEntryOrgDataListBO();
    }

    /**
     * Builds one batch-org entry per cascade org that has a non-null orgDy, copying the bill and
     * then overriding the org fields; a repeated boid replaces the earlier entry.
     */
    private void initCascadeOrgEntry(DynamicObject bill, List<AdminOrgData> cascadeOrgDataList) {
        if (CollectionUtils.isEmpty(cascadeOrgDataList)) {
            return;
        }
        this.cascadeOrgMap = Maps.newHashMapWithExpectedSize(cascadeOrgDataList.size());
        for (AdminOrgData data : cascadeOrgDataList) {
            DynamicObject org = data.orgDy;
            if (org == null) {
                continue;
            }
            DynamicObject dataEntity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            // The bill is copied first so that the explicit sets below override any copied values
            // with the same name.
            HRDynamicObjectUtils.copy(bill, dataEntity);
            dataEntity.set("billid", bill.getLong("id"));
            dataEntity.set("adminorgboid", org.getString("boid"));
            dataEntity.set("number", org.getString("number"));
            dataEntity.set("name", org.getString("name"));
            dataEntity.set("parentorg", org.getString("parentorg.id"));
            dataEntity.set("adminorgtype", org.getString("adminorgtype.id"));
            // The entry's bsed comes from the bill's effdt, not from the org row.
            dataEntity.set("bsed", bill.getDate("effdt"));
            dataEntity.set("beforebaseinfoid", org.getString("id"));
            cascadeOrgMap.put(org.getString("boid"), dataEntity);
        }
    }

    /**
     * Picks new haos_adminorgdetail rows with the FOLLOW_CHANGE company change type and
     * iscurrentversion false, then fills the matching cascade entry with the after values. Rows
     * without a cascade entry are skipped, and empty input leaves companyChangeOrgList null.
     */
    private void handleCompanyChangeData(List<VersionChangeRespData> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        this.companyChangeOrgList = Lists.newArrayListWithExpectedSize(dataList.size());
        for (VersionChangeRespData his : dataList) {
            if (HRStringUtils.equals(his.getEntityNumber(), "haos_adminorgdetail")) {
                DynamicObject[] dyns = his.getNewDynamicObjects();
                for (DynamicObject org : dyns) {
                    if (HRStringUtils.equals(org.getString("companychangetype"),
                        AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code())
                        && !org.getBoolean("iscurrentversion")) {
                        String boId = org.getString("boid");
                        DynamicObject entryOrg = this.cascadeOrgMap == null ? null : this.cascadeOrgMap.get(boId);
                        if (entryOrg == null) {
                            continue;
                        }
                        entryOrg.set("aftercompanyid", org.getString("belongcompany.id"));
                        entryOrg.set("afterbaseinfoid", org.getString("id"));
                        entryOrg.set("adminorg", org);
                        this.companyChangeOrgList.add(entryOrg);
                    }
                }
            }
        }
    }

    /**
     * 记录变更的属性
     */
    private void recordChangeFields(List<DynamicObject> hisMasterDyList) {

        // Union of parent-change and info-change boids; only these orgs get an old org type value.
        Set<Long> changeBoSet = Stream.of(effectBillBo.billData.getParentBoSet(),
            effectBillBo.billData.getInfoBoSet()).flatMap(Collection::stream).collect(Collectors.toSet());

        // Maps boid to org type standard id from EFFECTING master rows only; Collectors.toMap
        // throws IllegalStateException if two such rows share a boid.
        Map<Long, Long> boVsOrgTypeStdId = hisMasterDyList.stream().filter(dy -> changeBoSet.contains(dy.getLong("boid")))
            .filter(dy -> EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dy.getString("datastatus")))
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("adminorgtype.adminorgtypestd.id")));

        // Example: an entry for boid 10 with standard id 2, whose effecting master row has
        // standard id 1, records new 2 and old 1. With no effecting row, the old value is null.
        Stream.of(effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
            .flatMap(Collection::stream)
            .forEach(entryOrg -> {
                long boId = entryOrg.getLong("adminorg.boid");
                adminOrgTypeChgRecorder.setNewValue(boId, entryOrg.getLong("adminorgtype.adminorgtypestd.id"));
                adminOrgTypeChgRecorder.setOldValue(boId, boVsOrgTypeStdId.get(boId));
            });
    }

    /**
     * Logs bsed and establishment date for each add entry under the
     * check_effect_daylight_saving_time tag.
     */
    private void logAddEstablishmentDate(List<DynamicObject> dynamicObjectList) {
        String message = dynamicObjectList.stream()
            .map(dy -> "[entry bsed:" + dy.getDate("bsed") + ", establishment date: " + dy.getDate("establishmentdate") + "]")
            .collect(Collectors.joining("], ", "check_effect_daylight_saving_time {", "}"));
        LOGGER.info(message);

        LOGGER.info(ZoneId.systemDefault().toString());
    }

    /**
     * Same as the two-argument factory with entryOrg passed as null.
     */
    public static BatchEffectService createBatchEffectService(DynamicObject bill) {
        return new BatchEffectService(bill, null);
    }

    public static BatchEffectService createBatchEffectService(DynamicObject bill, DynamicObject[] entryOrg) {
        return new BatchEffectService(bill, entryOrg);
    }

    /**
     * Order matters: team versions are pulled out first, the effecting list is submitted, then the
     * invalid list, then the team sync. Only after that are company-change entries and version ids
     * taken from the effecting response.
     */
    public void saveAdminOrg() {
        timeLogger.start();

        List<HisVersionParamBo> effectingVersionList = orgHisParamCreator.createEffectingVersionList();
        List<HisVersionParamBo> invalidVersionList = orgHisParamCreator.createInvalidVersionList();
        // Removes team and team structure params from both lists in place, so those versions go
        // only to effectOrgTeam and not to HisModelController.
        OtHisVersion otHisVersion = removeOtVersion(effectingVersionList, invalidVersionList);

        logHisVersion(effectingVersionList, invalidVersionList);

        timeLogger.check("before effecting version batchHisVersionChange");
        HisResponse<BatchVersionChangeRespData> batchVersionChangeRespDataHisResponse =
            batchVersionChangeRespDataHisResponse(effectingVersionList);
        timeLogger.check("after effecting version batchHisVersionChange");

        timeLogger.check("before invalid version batchHisVersionChange");
        // The response for invalid versions is discarded; only the effecting response feeds the
        // two steps below.
        batchVersionChangeRespDataHisResponse(invalidVersionList);
        timeLogger.check("after invalid version batchHisVersionChange");

        timeLogger.check("before effect orgteam");
        effectOrgTeam(otHisVersion);
        timeLogger.check("after effect orgteam");

        // Both handleCompanyChangeData and recordVersion read only the effecting response.
        this.handleCompanyChangeData(batchVersionChangeRespDataHisResponse.getData().getVersionChangeRespDataList());
        recordVersion(batchVersionChangeRespDataHisResponse);
    }

    private void logHisVersion(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        LogUtil logUtil = new LogUtil(LOGGER);
        logUtil.infoHisVersion(effectingVersionList);

        logUtil.infoHisVersion(invalidVersionList);
    }

    /**
     * 移除行政组织团队及其结构版本
     */
    private OtHisVersion removeOtVersion(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        // Each lambda removes only the first param bo with the matching entity number from a list
        // and returns its his rows. It returns right after remove, so the shifted indexes are
        // never visited.
        OtHisVersion otHisVersion = new OtHisVersion();

        Function<List<HisVersionParamBo>, List<DynamicObject>> removeAndGetLOtList = versionList -> {
            for (int i = 0; i < versionList.size(); i++) {
                HisVersionParamBo hisVersionParamBo = versionList.get(i);
                if ("haos_adminorgteam".equals(hisVersionParamBo.getEntityNumber())) {
                    versionList.remove(i);
                    return Arrays.asList(hisVersionParamBo.getHisDyns());
                }
            }
            return Collections.emptyList();
        };
        // Effecting rows are appended before invalid rows, and the same order is used for the
        // structure list below.
        otHisVersion.otList.addAll(removeAndGetLOtList.apply(effectingVersionList));
        otHisVersion.otList.addAll(removeAndGetLOtList.apply(invalidVersionList));

        Function<List<HisVersionParamBo>, List<DynamicObject>> removeAndGetLOtStructList = versionList -> {
            for (int i = 0; i < versionList.size(); i++) {
                HisVersionParamBo hisVersionParamBo = versionList.get(i);
                if ("haos_adminorgstructure".equals(hisVersionParamBo.getEntityNumber())) {
                    versionList.remove(i);
                    return Arrays.asList(hisVersionParamBo.getHisDyns());
                }
            }
            return Collections.emptyList();
        };
        otHisVersion.otStructList.addAll(removeAndGetLOtStructList.apply(effectingVersionList));
        otHisVersion.otStructList.addAll(removeAndGetLOtStructList.apply(invalidVersionList));
        return otHisVersion;
    }

    /**
     * 团队组织同步
     */
    private HisResponse<BatchVersionChangeRespData> effectOrgTeam(OtHisVersion otHisVersion) {
        // Builds a team row from each master row and places it in one scene bucket: 0 new, 1 info
        // change, 2 parent change, 3 status change. The else-if order sets precedence; for
        // example, a boid in both parentBoSet and infoBoSet goes only to bucket 2.
        Date date2999 = MethodHelper.getDate2999();
        Set<Long> addBoSet = effectBillBo.billData.getAddBoSet();
        Set<Long> parentBoSet = effectBillBo.billData.getParentBoSet();
        Set<Long> disableBoSet = effectBillBo.billData.getDisableBoSet();
        Set<Long> infoBoSet = effectBillBo.billData.getInfoBoSet();

        List<DynamicObject>[] sceneVsDyList = new List[4];
        for (int i = 0; i < sceneVsDyList.length; i++) {
            sceneVsDyList[i] = new ArrayList<>();
        }

        for (DynamicObject adOrg : hisMasterDyList) {
            DynamicObject ot = createOt(adOrg,
                EntityMetadataCache.getSubDataEntityType("haos_orgteamquery", Arrays.asList("id", "boid", "parentid", "bsed", "bsled", "structnumber", "enable")));
            long otBo = ot.getLong("boid");
            // An add is matched on either the row id or its boid.
            if (addBoSet.contains(ot.getLong("id")) || addBoSet.contains(otBo)) {
                // 新增
                sceneVsDyList[0].add(ot);

            } else if (!date2999.equals(ot.getDate("bsled"))) {
                // 失效
            } else if (parentBoSet.contains(otBo)) {
                sceneVsDyList[2].add(ot);
            } else if (enableEntryOrgIdSet.contains(otBo)) {
                // Enable takes precedence over disable because this branch is checked first.
                ot.set("enable", "1");
                sceneVsDyList[3].add(ot);
            } else if (disableBoSet.contains(otBo)) {
                ot.set("enable", "0");
                sceneVsDyList[3].add(ot);
            } else if (infoBoSet.contains(otBo)) {
                // 信息变更
                sceneVsDyList[1].add(ot);

            }
        }

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();

        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setEventId(getEventId());
        batchSynModel.setSaveList(otHisVersion.otList);

        // Maps each new team's org id to its structure row id, keeping only structure rows whose
        // bsled equals the getDate2999 value; toMap throws if two kept rows share an org id.
        Map<Long, Long> newAdOrgBoVsStructBo = otHisVersion.otStructList.stream()
            .filter(otStruct -> addBoSet.contains(MethodHelper.smartGetId(otStruct, "orgteam")))
            .filter(otStruct -> date2999.equals(otStruct.getDate("bsled")))
            .collect(Collectors.toMap(otStruct -> MethodHelper.smartGetId(otStruct, "orgteam"),
                otStruct -> otStruct.getLong("id")));
        batchSynModel.setNewOtBoVsStructBo(newAdOrgBoVsStructBo);

        batchSynModel.setNewList(sceneVsDyList[0]);
        batchSynModel.setStatusChgList(sceneVsDyList[3]);
        batchSynModel.setChgInfoList(sceneVsDyList[1]);
        batchSynModel.setChgParentList(sceneVsDyList[2]);
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        // saveAdminOrg ignores this response.
        return orgTeamBatchSynService.syn();
    }

    /**
     * Copies id, boid, parent org id and structure number, and copies the effective date range
     * through LocalDateRangeUtils.synEffectRange.
     */
    private DynamicObject createOt(DynamicObject adOrg, DynamicObjectType otDt) {
        DynamicObject ot = new DynamicObject(otDt);
        ot.set("id", adOrg.get("id"));
        ot.set("boid", adOrg.get("boid"));
        ot.set("parentid", adOrg.get("parentorg.id"));
        ot.set("structnumber", adOrg.get("structnumber"));
        LocalDateRangeUtils.synEffectRange(adOrg, ot);
        return ot;
    }

    /**
     * Submits one list non-atomically under the shared eventId.
     */
    private HisResponse<BatchVersionChangeRespData> batchVersionChangeRespDataHisResponse(List<HisVersionParamBo> hisBoList) {
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setEventId(this.eventId);
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * For the five org entity types, records the id of each new row whose org id is an entry boid
     * and whose id differs from its boid. Example: a detail row with boid 100 and id 205 gives
     * setMasterData(100, 205), and a struct row with adminorg.id 100 and id 300 gives
     * setStruct(100, 300).
     */
    private void recordVersion(HisResponse<BatchVersionChangeRespData> batchVersionChangeRespData) {
        Set<Long> entryOrgIdSet = effectBillBo.billData.getAllBoSet();
        List<String> checkEntityNumberList = Arrays.asList(
            "haos_adminorggroup",
            "haos_adminorgdetail",
            "haos_adminorgstruct",
            "haos_adminorgcompany",
            "haos_adminorgdepartment");

        batchVersionChangeRespData.getData().getVersionChangeRespDataList().stream()
            .filter(versionChangeRespData -> checkEntityNumberList.contains(versionChangeRespData.getEntityNumber()))
            .forEach(versionChangeRespData -> {
                DynamicObject[] hisDyns = versionChangeRespData.getNewDynamicObjects();

                String entityNumber = versionChangeRespData.getEntityNumber();
                Function<DynamicObject, Long> orgIdGetter = getOrgIdGetter(entityNumber);
                if (hisDyns != null && hisDyns.length > 0) {
                    Arrays.stream(hisDyns).filter(hisDy -> entryOrgIdSet.contains(orgIdGetter.apply(hisDy)))
                        .filter(dy -> dy.getLong("id") != dy.getLong("boid"))
                        .forEach(hisDyn -> {
                            switch (entityNumber) {
                                case "haos_adminorgdetail":
                                    versionRecorder.setMasterData(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                    break;

                                case "haos_adminorgstruct":
                                    versionRecorder.setStruct(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                    break;

                                case "haos_adminorgcompany":
                                    versionRecorder.setCompany(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                    break;

                                case "haos_adminorggroup":
                                    versionRecorder.setGroup(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                    break;

                                case "haos_adminorgdepartment":
                                    versionRecorder.setDepartment(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                    break;

                                default:
                                    break;
                            }
                        });
                }
            });
    }

    /**
     * 按实体获取行政组织ID的取值函数
     */
    private Function<DynamicObject, Long> getOrgIdGetter(String entityNumber) {
        // Detail rows are keyed by their own boid, while the other four entities are keyed by
        // adminorg.id; any other entity number throws.
        switch (entityNumber) {
            case "haos_adminorgcompany":
            case "haos_adminorggroup":
            case "haos_adminorgdepartment":
            case "haos_adminorgstruct":
                return dynamicObject -> dynamicObject.getLong("adminorg.id");
            case "haos_adminorgdetail":
                return dynamicObject -> dynamicObject.getLong("boid");
            default:
                throw new RuntimeException("un support type");
        }
    }

    /**
     * Sends every effecting org row from the bill entries to syncOrgChgUnit, with no split by
     * scene.
     */
    public void synOrgUnitByHR() {
        DynamicObject[] dyArray = this.effectBillBo.getBillEntryEffectingHisData().stream()
            .map(adminOrgData -> adminOrgData.orgDy)
            .toArray(DynamicObject[]::new);
        AdminOrgUnitSyncService.getInstance().syncOrgChgUnit(dyArray);
    }

    public void synOrgUnit() {

        // Add and disable entry boids; effecting org rows whose id is in this set go to
        // syncOrgUnit.
        Set<Long> addAndDisableOrgIdSet = Stream.of(effectBillBo.billData.getAddEntry(), effectBillBo.billData.getDisableEntry())
            .flatMap(Collection::stream).map(dynamicObject -> dynamicObject.getLong("adminorg.boid")).collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> isAddOrDisableVsDyList =
            this.effectBillBo.getBillEntryEffectingHisData().stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> addAndDisableOrgIdSet.contains(orgDy.getLong("id"))));

        AdminOrgUnitSyncService.getInstance().syncOrgUnit(isAddOrDisableVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList()).toArray(new DynamicObject[0]));

        // The remaining rows are split by boid: those outside enableEntryOrgIdSet go to
        // syncOrgChgUnit, and those inside go to syncEnableBaseOrg.
        List<DynamicObject> updateUnitOrg = isAddOrDisableVsDyList.getOrDefault(Boolean.FALSE, Collections.emptyList());
        AdminOrgUnitSyncService.getInstance().syncOrgChgUnit(
            updateUnitOrg.stream().filter(org -> !(enableEntryOrgIdSet.contains(org.getLong("boid")))).toArray(DynamicObject[]::new));
        AdminOrgUnitSyncService.getInstance().syncEnableBaseOrg(
            updateUnitOrg.stream().filter(org -> enableEntryOrgIdSet.contains(org.getLong("boid"))).toArray(DynamicObject[]::new));
    }

    /**
     * Recomputed on each call from the info entries; synStrategy calls it again instead of reading
     * the field.
     */
    private Set<Long> getEnableEntryOrgIdSet() {
        return this.effectBillBo.billData.getInfoEntry().stream()
            .filter(dynamicObject -> dynamicObject.getLong("changescene.id") == 1070L)
            .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
            .collect(Collectors.toSet());
    }

    /**
     * Writes the five recorded version ids onto each entry, keyed by adminorg.boid, so it depends
     * on recordVersion having run in saveAdminOrg.
     */
    public void setEntryAfterValue() {
        effectBillBo.billData.getAllEntry().forEach(entryDy -> {
            long orgId = entryDy.getLong("adminorg.boid");
            VersionHolder version = versionRecorder.getVersion(orgId);
            entryDy.set("afterbaseinfoid", version.masterData);
            entryDy.set("afterstructid", version.struct);
            entryDy.set("aftergroupid", version.group);
            entryDy.set("aftercompanyid", version.company);
            entryDy.set("afterdepartmentid", version.department);
        });
    }

    public void saveBillEntry() {
        // After values are set first, then the ids of added orgs are swapped, and only then is
        // everything persisted.
        setEntryAfterValue();

        changeAddOrgVId();

        QueryHelper.updateBillEntryData(effectBillBo.billData.getAllEntry().toArray(new DynamicObject[0]));
    }

    /**
     * For added orgs, stores the boid in adminorgboid and points adminorg at the new master
     * version id. Example: a new org with boid 100 and version 205 gets adminorg_id 205, and any
     * add or parent entry whose parentorg.boid is 100 gets parentorg_id 205.
     */
    private void changeAddOrgVId() {
        Set<Long> addEntryBoIdSet = effectBillBo.billData.getAddEntry().stream().map(dy -> dy.getLong("adminorg.boid"))
            .collect(Collectors.toSet());
        effectBillBo.billData.getAddEntry().forEach(entryDy -> {
            long boId = entryDy.getLong("adminorg.boid");
            entryDy.set("adminorgboid", boId);
            long orgHisId = versionRecorder.getVersion(boId).masterData;
            entryDy.set("adminorg_id", orgHisId);
            // Both the id field and the referenced object's id are set, so the two stay consistent
            // when the entries are saved.
            entryDy.getDynamicObject("adminorg").set("id", orgHisId);
        });
        Stream.of(effectBillBo.billData.getAddEntry(), effectBillBo.billData.getParentEntry())
            .flatMap(Collection::stream)
            .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("parentorg.boid")))
            .forEach(entryDy -> {
                long parentHisId = versionRecorder.getVersion(entryDy.getLong("parentorg.boid")).masterData;
                entryDy.set("parentorg_id", parentHisId);
                entryDy.getDynamicObject("parentorg").set("id", parentHisId);
            });

    }

    /**
     * Applies strategies by scene: add entries are added; parent and info entries outside the
     * enable set are changed; disable entries are disabled; info entries inside the enable set are
     * enabled.
     */
    public void synStrategy() {
        Set<Long> enableOrgIdSet = getEnableEntryOrgIdSet();
        OrgStrategyHelper.addStrategy4BatchModify(
            effectBillBo.billData.getAddEntry());

        List<DynamicObject> changeList = Stream.of(effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
            .flatMap(Collection::stream)
            .filter(org -> !(enableOrgIdSet.contains(org.getLong("adminorg.boid"))))
            .collect(Collectors.toList());
        // The change call is skipped when the list is empty; the other three calls run even on
        // empty lists.
        Optional.of(changeList).filter(list -> list.size() != 0)
            .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);

        OrgStrategyHelper.disableStrategy4BatchModify(
            effectBillBo.billData.getDisableEntry());

        List<DynamicObject> enableList = effectBillBo.billData
            .getInfoEntry()
            .stream()
            .filter(org -> enableOrgIdSet.contains(org.getLong("adminorg.boid")))
            .collect(Collectors.toList());

        OrgStrategyHelper.enableStrategy4BatchModify(
            enableList);
    }

    /**
     * Loads the bill by id from homs_orgbatchchgbill and sets both billstatus and auditstatus to
     * C.
     */
    public void auditBill() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        DynamicObject dynamicObject = serviceHelper.queryOne("billstatus,auditstatus",
            new QFilter("id", "=", effectBillBo.billData.getBillId()).toArray());
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("auditstatus", "C");
        serviceHelper.updateOne(dynamicObject);
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * Null until saveAdminOrg has run with a non-empty effecting response.
     */
    public List<DynamicObject> getCompanyChangeOrgList() {
        return companyChangeOrgList;
    }

    /**
     * Holds the team and team structure his rows that removeOtVersion took out of the version
     * lists.
     */
    static class OtHisVersion {
        List<DynamicObject> otList = new ArrayList<>();
        List<DynamicObject> otStructList = new ArrayList<>();
    }

    private static final Log LOGGER = LogFactory.getLog(BatchEffectService.class);
    /**
     * Instance logger used by saveAdminOrg, separate from the local one the constructor times
     * with.
     */
    private TimeLogger timeLogger = TimeLogger.create();
}
