/*
 * Turns the organizations of a batch effect bill into new history-version records and groups them
 * by entity so they can be saved. A caller first fills the inputs through the setters, then calls
 * execute, and only after that calls createEffectingVersionList or createInvalidVersionList.
 * execute loads business files, four-layer info, org teams and newly added org data from the
 * database into fields that the inner creator classes read. It then runs six creators, one per
 * scene, and each returns one OrgHisData bundle per organization. Every non-null object in those
 * bundles is appended to entityNameVsDyList under its entity name, and the two list methods split
 * that map on the bsled end date.
 */
package kd.hr.homs.business.service.batcheffect;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.adminorg.businessfile.AdminOrgBusinessFileService;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgInfoExpression;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgTypeChangeOnly4BatchChang;
import kd.hr.haos.business.service.adminorg.teamcoop.OrgTeamCoopRelService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.bo.OrgTeamData;
import kd.hr.homs.business.service.batcheffect.bo.OtherData;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeHolder;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;

/**
 * The instance holds state for a single batch. entityNameVsDyList is never cleared and execute
 * only appends to it, so calling execute twice on one instance would put every object into the map
 * twice.
 */
public class OrgHisParamCreator {

    /**
     * Organizations that follow the bill's changes. initOTData loads their org teams and
     * CascadeCreator builds their versions, so this list must be set and non-null before execute.
     */
    private List<AdminOrgData> cascadeOrgDataList;
    /**
     * Subordinates of newly added parent organizations. Only SpecialNewCreator reads this list,
     * and it streams it without a null check.
     */
    private List<AdminOrgData> addCascadeOrgDataList;
    /**
     * Supplies the bill type, the effect dates, the creator, the added, all and parent bo id sets,
     * and the belong-company change recorder that the creators consult.
     */
    private BillData billData;
    /**
     * Maps a DynamicObjectType name to every produced object of that entity. Each list holds a
     * single entity type, which getHisVersionParam relies on when it reads the entity name from
     * the first element.
     */
    private Map<String, List<DynamicObject>> entityNameVsDyList = new HashMap<>();
    /**
     * The bill's entry organizations, split into add, disable, info-change and parent-change
     * lists. getAll returns every entry.
     */
    private AdminOrgDataEntryBO entryOrgDataListBO;

    /**
     * Business-file rows keyed by their adminorg.id, filled by initBusinessFile. Only disabled
     * organizations and organizations being enabled are loaded, so only DisableCreator and
     * EnableCreator may look values up here.
     */
    private Map<Long, OtherData> otherDataMapLoadFromDB;

    /**
     * Org team data keyed by the team's boid but looked up with an org bo id. This relies on an
     * org team sharing its boid with its admin org.
     */
    private Map<Long, OrgTeamData> orgTeamDataMapLoadFromDB;
    /**
     * Database copies of the organizations in billData.getAddBoSet, keyed by bo id. NewCreator
     * merges the bill's values into these objects.
     */
    private Map<Long, AdminOrgData> tempAdminOrgDataLoadFromDB;

    /**
     * Existing group, company and department rows for every entry organization, keyed by org bo
     * id. Disable, Enable and New read them directly, and ChangeCreator passes them to the
     * four-layer rule engine.
     */
    private Map<Long, DynamicObject> oldGroupInfoDynMap;
    private Map<Long, DynamicObject> oldCompInfoDynMap;
    private Map<Long, DynamicObject> oldDepartmentInfoDynMap;

    /**
     * Holds the org-team number prefix, which is computed once per instance and passed to
     * OrgTeamSynService whenever a team is created or synchronized.
     */
    private OrgTeamInfo orgTeamInfo = new OrgTeamInfo();

    /**
     * Holds old and new admin-org type per bo id. ChangeCreator treats a missing holder as an
     * unchanged type, and this recorder must be set before execute reaches ChangeCreator.
     */
    private FieldChangeRecorder<Long> adminOrgTypeChangedRecorder;

    //参与启用操作的组织
    private Set<Long> enableEntryOrgIdSet;

    /**
     * Resolves the number prefix from the shared static basic-info object so every creator in this
     * instance uses the same prefix.
     */
    public OrgHisParamCreator(){
        orgTeamInfo.numberPrefix = OrgTeamSynService.getOrgTeamNumberPrefix(OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO.getNumberPrefix());
    }

    /**
     * Loads org teams and their structures for the disable, info-change, parent-change and cascade
     * organizations. Added organizations are not included, because NewCreator and
     * SpecialNewCreator build their teams rather than read them. Collectors.toMap throws
     * IllegalStateException if two team rows share a boid. A team without a structure row gets a
     * null structDy.
     */
    private void initOTData() {

        List<Long> needChangedOrgTeamIdList = Stream.of(entryOrgDataListBO.disableAdminOrgDataList,
                entryOrgDataListBO.infoChangeAdminOrgDataList,
                entryOrgDataListBO.parentChangeAdminOrgDataList,
                cascadeOrgDataList).flatMap(Collection::stream)
                .map(AdminOrgData::getOrgBoId)
                .collect(Collectors.toList());

        DynamicObject[] orgTeamDys = QueryHelper.loadOrgTeamByOrgBoId(needChangedOrgTeamIdList);
        DynamicObject[] orgTeamStructDys = QueryHelper.loadOrgTeamStructByOrgBoId(needChangedOrgTeamIdList);

        // Structures are indexed by the org team they point to, so each one can be matched to its
        // team below.
        Map<Long, DynamicObject> orgTeamIdVsStructDy = MethodHelper.toLongVsDyMap(Arrays.asList(orgTeamStructDys), "orgteam.id");

        orgTeamDataMapLoadFromDB = Arrays.stream(orgTeamDys)
                .map(orgTeamDy -> {
                    OrgTeamData orgTeamData = new OrgTeamData();
                    orgTeamData.orgTeamDy = orgTeamDy;
                    // Pairs each team with the structure whose orgteam.id equals the team's boid.
                    orgTeamData.structDy = orgTeamIdVsStructDy.get(orgTeamDy.getLong("boid"));
                    return orgTeamData;
                }).collect(Collectors.toMap(orgTeamData -> orgTeamData.orgTeamDy.getLong("boid"), orgTeamData -> orgTeamData));

    }


    /**
     * Loads business files for disabled organizations and for organizations being enabled.
     * enableEntryOrgIdSet must already be set, because addAll on an ArrayList throws
     * NullPointerException when given null.
     */
    private void initBusinessFile() {
        List<Long> entryAdminOrgIdList = Stream.of(entryOrgDataListBO.disableAdminOrgDataList)
                .flatMap(Collection::stream).map(AdminOrgData::getOrgBoId)
                .collect(Collectors.toList());

        entryAdminOrgIdList.addAll(enableEntryOrgIdSet);

        DynamicObject[] businessFileDys = QueryHelper.loadBusinessFileByOrgBoId(entryAdminOrgIdList);

        // Keys the business files by their admin org, so a second file for the same organization
        // makes toMap throw IllegalStateException.
        otherDataMapLoadFromDB = Arrays.stream(businessFileDys)
                .map(businessFileDy -> {
                    OtherData otherData = new OtherData();
                    otherData.businessFileDy = businessFileDy;
                    return otherData;
                }).collect(Collectors.toMap(otherData -> otherData.businessFileDy.getLong("adminorg.id"), otherData -> otherData));

    }

    /**
     * Runs one query per layer (group, company, department) over every entry org bo id. Each map
     * is keyed through the adminorg field named in the last argument, so one org bo id can appear
     * in any of the three maps.
     */
    private void initFourLayerDataFromDB() {
        //获取原先的四层 根据假设 一个bo id 只属于四层中的任意一层

        List<Long> entryOrgBoIdList = entryOrgDataListBO.getAll()
                .stream().map(AdminOrgData::getOrgBoId)
                .collect(Collectors.toList());

        oldGroupInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), "adminorg");

        oldCompInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), "adminorg");

        oldDepartmentInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), "adminorg");

    }

    /**
     * The load steps must run before the creators because the creators read the maps they fill.
     * initBusinessFile needs enableEntryOrgIdSet, initOTData needs cascadeOrgDataList, and
     * initTempData needs billData. Stream.of evaluates its arguments left to right, so the
     * creators run as cascade, new, disable, enable, change, special new. All of them finish
     * before any object reaches addToMap. NewCreator replaces objects inside entryOrgDataListBO,
     * so every creator that follows sees those replacements.
     */
    public void execute() {

        initBusinessFile();

        initFourLayerDataFromDB();

        initOTData();

        initTempData();

        Stream.of(new CascadeCreator().createWithCommonField(),  //联动组织的生效日期设置
                new NewCreator().createWithCommonField(),
                new DisableCreator().createWithCommonField(),
                new EnableCreator().createWithCommonField(),
                new ChangeCreator().createWithCommonField(),
                new SpecialNewCreator().createWithCommonField()
        ).flatMap(Collection::stream)
        .forEach(orgHisData -> {
            // A bundle contributes up to ten kinds of object, and the addToMap overloads drop
            // nulls. The coop relations go through the list overload because a bundle can hold
            // several of them.
            addToMap(entityNameVsDyList, orgHisData.adminOrg);
            addToMap(entityNameVsDyList, orgHisData.adminOrgStruct);
            addToMap(entityNameVsDyList, orgHisData.adminOrgSortCode);
            addToMap(entityNameVsDyList, orgHisData.orgTeam);
            addToMap(entityNameVsDyList, orgHisData.orgTeamStruct);
            addToMap(entityNameVsDyList, orgHisData.coopRelList);
            addToMap(entityNameVsDyList, orgHisData.group);
            addToMap(entityNameVsDyList, orgHisData.company);
            addToMap(entityNameVsDyList, orgHisData.department);
            addToMap(entityNameVsDyList, orgHisData.businessFile);
        });
    }

    /**
     * Loads the master, structure and sort-code rows of organizations the bill adds and wraps them
     * in AdminOrgData keyed by bo id. If a row is missing, that part of the AdminOrgData is null.
     */
    private void initTempData() {
        List<Long> orgBoIdList = new ArrayList<>(billData.getAddBoSet());

        DynamicObject[] structDataDys = QueryHelper.loadStructByOrgBoId(orgBoIdList);
        DynamicObject[] masterDataDys = QueryHelper.loadMasterDataByOrgBoId(orgBoIdList);
        DynamicObject[] sortCodeDys = QueryHelper.loadSortCodeByOrgBoId(orgBoIdList);

        Map<Long, DynamicObject> orgBoIdVsMasterData = MethodHelper.toLongVsDyMap(Arrays.asList(masterDataDys), "boid");
        Map<Long, DynamicObject> orgBoIdVsStruct = MethodHelper.toLongVsDyMap(Arrays.asList(structDataDys), "adminorg.id");
        Map<Long, DynamicObject> orgBoIdVsSortCode = MethodHelper.toLongVsDyMap(Arrays.asList(sortCodeDys), "adminorg.id");

        tempAdminOrgDataLoadFromDB = new HashMap<>();

        // The ids come from a set, so each bo id gets exactly one entry and no put replaces an
        // earlier one.
        orgBoIdList.stream()
                .map(orgBo -> new AdminOrgData(orgBoIdVsMasterData.get(orgBo),
                        orgBoIdVsStruct.get(orgBo), orgBoIdVsSortCode.get(orgBo)))
                .forEach(adminOrgData -> {
                    AdminOrgData data = tempAdminOrgDataLoadFromDB.put(adminOrgData.getOrgBoId(), adminOrgData);
                });

    }

    /**
     * Keeps objects whose bsled equals the date from MethodHelper.getDate2999. Date.equals
     * compares milliseconds and returns false for a null argument, so an object with a null bsled
     * always falls into the invalid list.
     */
    public List<HisVersionParamBo> createEffectingVersionList() {
        Date date2999 = MethodHelper.getDate2999();
        return createVersionList(dy -> date2999.equals(dy.getDate("bsled")));
    }

    /**
     * The exact complement of createEffectingVersionList, so each object in the map lands in one
     * of the two lists.
     */
    public List<HisVersionParamBo> createInvalidVersionList() {
        Date date2999 = MethodHelper.getDate2999();
        return createVersionList(dy -> !date2999.equals(dy.getDate("bsled")));
    }

    /**
     * Builds one HisVersionParamBo per entity group from the objects matching the predicate. For
     * example, a group of three objects where two end on the 2999 date gives a two-element
     * parameter to the effecting list and a one-element parameter to the invalid list. Attachment
     * processing is switched off for every parameter. Groups with no match are dropped after
     * conversion, so no empty parameter is returned.
     */
    private List<HisVersionParamBo> createVersionList(Predicate<DynamicObject> isEffecting) {
        List<HisVersionParamBo> hisBoList = new ArrayList<>();
        entityNameVsDyList.values()
                .stream()
                .map((dynamicObjectList) -> {
                    HisVersionParamBo hisVersionParam = getHisVersionParam(dynamicObjectList
                            .stream()
                            .filter(isEffecting)
                            .toArray(DynamicObject[]::new));
                    hisVersionParam.setNeedProcessAttachment(false);
                    return hisVersionParam;
                })
                .filter(hisVersionParamBo -> hisVersionParamBo.getHisDyns() != null && (hisVersionParamBo.getHisDyns()).length != 0)
                .forEach(hisBoList::add);
        return hisBoList;
    }

    //dynamicObjectList 一定是同一个类型 or is empty
    private void addToMap(Map<String, List<DynamicObject>> entityNameVsDyList, List<DynamicObject> dynamicObjectList) {
        if (dynamicObjectList != null && dynamicObjectList.size() != 0) {
            entityNameVsDyList.computeIfAbsent(dynamicObjectList.get(0).getDynamicObjectType().getName(),
                    key -> new ArrayList<>())
                    .addAll(dynamicObjectList);
        }
    }

    /**
     * A null object is skipped, so bundles whose parts are null add nothing for those parts.
     */
    private void addToMap(Map<String, List<DynamicObject>> entityNameVsDyList, DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            entityNameVsDyList.computeIfAbsent(dynamicObject.getDynamicObjectType().getName(), key -> new ArrayList<>())
                    .add(dynamicObject);
        }
    }

    /**
     * Reads the entity name from the first element, so the array must hold a single entity type.
     * The array and that name go to AdminOrgHisServiceHelper together with a fixed false flag.
     */
    public static HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns) {
        String entityNumber = "";
        if (hisDyns != null && hisDyns.length > 0) {
            entityNumber = hisDyns[0].getDynamicObjectType().getName();
        }
        return AdminOrgHisServiceHelper.getHisVersionParam(hisDyns, entityNumber, false);
    }

    public void setEntryOrgDataListBO(AdminOrgDataEntryBO entryOrgDataListBO) {
        this.entryOrgDataListBO = entryOrgDataListBO;
    }

    /**
     * Required before execute, because initOTData and CascadeCreator both stream this list.
     */
    public void setCascadeOrgDataList(List<AdminOrgData> cascadeOrgDataList) {
        this.cascadeOrgDataList = cascadeOrgDataList;
    }

    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    /**
     * Required before execute, because SpecialNewCreator streams this list.
     */
    public void setAddCascadeOrgDataList(List<AdminOrgData> addCascadeOrgDataList) {
        this.addCascadeOrgDataList = addCascadeOrgDataList;
    }

    /**
     * Used by initBusinessFile, which adds it to the business-file query. EnableCreator uses it to
     * select its organizations and ChangeCreator uses it to exclude them, so one organization is
     * versioned by only one of the two.
     */
    public void setEnableEntryOrgIdSet(Set<Long> enableEntryOrgIdSet) {
        this.enableEntryOrgIdSet = enableEntryOrgIdSet;
    }

    //复制为同类型的新对象
    private static DynamicObject copyToNewDy(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(dynamicObject.getDynamicObjectType().getName());
        HRDynamicObjectUtils.copy(dynamicObject, newDynamicObject);
        return newDynamicObject;
    }

    //复制为指定实体的新对象
    private static DynamicObject copyToNewDy(DynamicObject from, String entityName) {
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        HRDynamicObjectUtils.copy(from, newDynamicObject);
        return newDynamicObject;
    }

    /**
     * ChangeCreator.createFourLayerData calls getHolder on this recorder, so it must be set before
     * execute.
     */
    public void setAdminOrgTypeChangedRecorder(FieldChangeRecorder<Long> adminOrgTypeChangedRecorder) {
        this.adminOrgTypeChangedRecorder = adminOrgTypeChangedRecorder;
    }

    /**
     * Each implementation returns one OrgHisData bundle per organization it handles.
     */
    interface OrgHisCreator {
        List<OrgHisData> create();
    }

    /**
     * 生产 数据2999版本的地方
     */
    abstract class AbstractOrgHisCreator implements OrgHisCreator {
        /**
         * The subclass's instance initializer overrides this value. The default of 99 matches no
         * case, so a creator that never sets its tag fails in createWithCommonField. Tags 0, 2, 3
         * and 6 share setCommonField, 1 uses the add path, and 4 and 5 use the cascade path.
         */
        int sceneTag = 99;

        /**
         * Works as a template: the subclass builds its bundles, shared fields are applied
         * according to the scene tag, and then the subclass's companychangetype rule runs on each
         * admin-org object.
         */
        List<OrgHisData> createWithCommonField() {
            List<OrgHisData> orgHisDataList = create();
            switch (sceneTag) {
                case 0:  //disable
                case 2:  //info change
                case 3:  //parent change
                case 6:  //enable
                    setCommonField(orgHisDataList);
                    break;
                case 1: //new
                    setCommonField4Add(orgHisDataList);
                    break;
                case 4: //cascade
                case 5: //特殊 新增的上级组织下面的组织
                    setCommonField4Cascade(orgHisDataList);
                    break;
                default:
                    throw new RuntimeException("scene tag not found");
            }
            // Only the admin-org object of each bundle receives companychangetype. A bundle
            // without one, such as ChangeCreator's coop-only bundle, is skipped by
            // setChangeTransactionFields.
            orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.adminOrg)
                    .forEach(this::setChangeTransactionFields);
            return orgHisDataList;
        }

        /**
         * Splits bundles on onlyCoopRelTag. groupingBy creates only keys that occur, which is why
         * both lookups use getOrDefault. Normal bundles get audit fields on their base and team
         * objects without any date change, while the four-layer rows and the business file get the
         * bill's effect date. The coop-relation lists of normal bundles are not touched here. In
         * coop-only bundles, each relation gets the effect date of the organization in its org
         * field.
         */
        private void setCommonField(List<OrgHisData> orgHisDataList) {
            Map<Boolean, List<OrgHisData>> onlyCoopVsOrgHisDataList = orgHisDataList.stream()
                    .collect(Collectors.groupingBy(orgHisData -> orgHisData.onlyCoopRelTag));

            onlyCoopVsOrgHisDataList.getOrDefault(false, Collections.emptyList())
                    .forEach(orgHisData -> {
                        //设置创建人 创建时间等 非生效日期
                        setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                        setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                        setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                        setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                        setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);

                        //设置生效日期
                        //业务单据生效日期 如果有
                        Date effDate = getEffectDate(orgHisData.getOrgBoId());
                        setCommonFieldWithEffDt(orgHisData.group, effDate);
                        setCommonFieldWithEffDt(orgHisData.company, effDate);
                        setCommonFieldWithEffDt(orgHisData.department, effDate);
                        setCommonFieldWithEffDt(orgHisData.businessFile, effDate);
                    });

            onlyCoopVsOrgHisDataList.getOrDefault(true, Collections.emptyList())
                    .forEach(orgHisData -> orgHisData.coopRelList
                            .forEach(coopRel ->
                                    setCommonFieldWithEffDt(coopRel,
                                            getEffectDate(MethodHelper.smartGetId(coopRel, "org")))));
        }

        /**
         * setInitStatus receives only a DynamicObject, so the owning org bo id is passed through
         * the thread local for CascadeCreator's check. The finally block removes it so no stale id
         * reaches a later call on the same thread. Cascade bundles carry no four-layer rows or
         * business file, so no effective range is set.
         */
        private void setCommonField4Cascade(List<OrgHisData> orgHisDataList) {
            orgHisDataList.forEach(orgHisData -> {
                try {
                    OrgHisData.adminOrgBoIdThreadLocal.set(orgHisData.getOrgBoId());

                    //设置创建人 创建时间等 非生效日期
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                    setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                    setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);

                } finally {
                    OrgHisData.adminOrgBoIdThreadLocal.remove();
                }
            });
        }

        /**
         * Coop relations are dated first. Every four-layer row and business file starts on the
         * organization's establishmentdate, which change2TempDataFromDB also wrote into bsed.
         * adminOrg must be non-null here.
         */
        private void setCommonField4Add(List<OrgHisData> orgHisDataList) {
            //协作关系的特殊处理，生效日期 需要使用组织创建日期 和 组织团队创建日期的最大值
            setCoopRelEffDt(orgHisDataList);
            orgHisDataList.forEach(orgHisData -> {
                //组织的生效日期为 组织创建日期 即 establishmentdate
                Date establishmentDate = orgHisData.adminOrg.getDate("establishmentdate");
                //设置创建人 创建时间等 非生效日期
                setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                setCommonFieldWithEffDt(orgHisData.group, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.company, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.department, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.businessFile, establishmentDate);
                setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
            });
        }

        /**
         * Bill type "2" dates every coop relation with the bill's effect date, types "1", "3" and
         * "4" derive the date from establishment dates, and any other type throws.
         */
        private void setCoopRelEffDt(List<OrgHisData> orgHisDataList) {
            switch (billData.getBillType()) {
                case "2":
                    Date billEffDt = billData.getEffectDate();
                    orgHisDataList.forEach(orgHisData -> orgHisData.coopRelList
                            .forEach(coopRel ->
                                    setCommonFieldWithEffDt(coopRel, billEffDt)));
                    break;
                case "1":
                case "3":
                case "4":
                    batchSetCoopRelEffDtByEstDt(orgHisDataList);
                    break;
                default:
                    throw new RuntimeException("no support bill type");
            }
        }

        /**
         * Collects the partner teams outside this bill and queries their firstbsed, then adds
         * firstbsed from each entry org object, keyed by boid. Each relation's bsed becomes the
         * later of its org's and its partner's date. For example, an org date in March and a
         * partner date the following January gives January. Equal dates take the partner's, which
         * is the same value. The map must hold a date for both ids of every relation. Only bsed is
         * written on this path.
         */
        public void batchSetCoopRelEffDtByEstDt(List<OrgHisData> orgHisDataList) {
            Predicate<Long> noContainsCurBillFilter = id -> !billData.getAllBoSet().contains(id);
            Set<Long> parentOrgTeamBoSet = orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.coopRelList)
                    .flatMap(Collection::stream)
                    .map(coopRel -> coopRel.getLong("cooporgteam"))
                    .filter(noContainsCurBillFilter)
                    .collect(Collectors.toSet());
            //协作关系的特殊生效日期处理 如果要处理的协作关系的组织 团队数据已经存在 那我们获取其 组织团队的创建日期进行协作关系的生效日期处理
            Map<Long, Date> boIdVsEstDate = Stream.concat(Arrays.stream(QueryHelper.queryOrgTeamEstDateByVid(parentOrgTeamBoSet)),
                    entryOrgDataListBO.getAll()
                            .stream().map(adminOrgData -> adminOrgData.orgDy))
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("firstbsed")));


            // Runs before the per-bundle loop in setCommonField4Add, so an entry org's firstbsed
            // is read before NewCreator.setFirstBsed copies bsed into it.
            orgHisDataList
                    .stream()
                    .map(orgHisData -> orgHisData.coopRelList)
                    .flatMap(Collection::stream)
                    .forEach(coopRel -> {
                        Date curOrgEstDate = boIdVsEstDate.get(coopRel.getLong("org"));
                        Date coopOrgEstDate = boIdVsEstDate.get(coopRel.getLong("cooporgteam"));
                        coopRel.set("bsed", curOrgEstDate.after(coopOrgEstDate) ? curOrgEstDate : coopOrgEstDate);
                    });
        }

        /**
         * Passes the start date to MethodHelper.setEffectingRange before applying the audit
         * fields. That order means setFirstBsed can read the bsed just written. Null objects are
         * skipped.
         */
        private void setCommonFieldWithEffDt(DynamicObject dynamicObject, Date orgEffDate) {
            if (dynamicObject != null) {
                MethodHelper.setEffectingRange(dynamicObject, orgEffDate);
                setCommonField(dynamicObject);
            }
        }

        private void setCommonFieldWithoutEffectRange(DynamicObject dynamicObject) {
            if (dynamicObject != null) {
                setCommonField(dynamicObject);
            }
        }

        /**
         * The order matters: NewCreator's setFirstBsed reads bsed, so bsed must already be in
         * place when these run.
         */
        private void setCommonField(DynamicObject dynamicObject) {
            MethodHelper.setCreateTime(dynamicObject);
            setCreator(dynamicObject);
            setFirstBsed(dynamicObject);
            setInitStatus(dynamicObject);
        }

        /**
         * 设置初始化状态相关字段
         *
         * @see NewCreator
         */
        protected void setInitStatus(DynamicObject dynamicObject) {
            // nothing to do here
        }

        /**
         * 设置firstbsed 只有新增有用
         *
         * @see NewCreator
         */
        protected void setFirstBsed(DynamicObject dynamicObject) {
            // nothing to do here
        }

        /**
         * 设置创建人
         */
        protected void setCreator(DynamicObject dynamicObject) {
            // Stamps the bill's creator by default. CascadeCreator replaces this with the
            // administrator set by MethodHelper.
            dynamicObject.set("creator", billData.getCreator());
        }

        /**
         * Copies business fields from the admin org into its org team using this instance's number
         * prefix. Both objects must be present.
         */
        public void synOrgTeamBizFields(OrgHisData orgHisData) {
            OrgTeamSynService.getInstance()
                    .synOrgTeamBizFields(orgHisData.orgTeam, orgHisData.adminOrg, orgTeamInfo.numberPrefix);
        }

        /**
         * Synchronizes the team structure from the admin-org structure after the copies are made.
         * Cascade, Disable, Enable and Change call it.
         */
        public void synOrgTeamStructBizFields(OrgHisData orgHisData) {
            OrgTeamSynService.getInstance().synOrgTeamStructBizFields(orgHisData.orgTeamStruct, orgHisData.adminOrgStruct);
        }

        /**
         * A null org, as in a coop-only bundle, is skipped.
         */
        private void setChangeTransactionFields(DynamicObject org) {
            if (org != null) {
                belongCompanyChangeTypeSetter().accept(org);
            }
        }

        /**
         * Each scene decides companychangetype for the admin-org version it produced.
         */
        protected abstract Consumer<DynamicObject> belongCompanyChangeTypeSetter();

        /**
         * Bill types "1", "2" and "3" use one bill-wide date. Type "4" looks up the given
         * organization's own entry date. Any other type throws.
         */
        private Date getEffectDate(long adminOrgBo) {
            Date effectDate;
            switch (billData.getBillType()) {
                case "2":
                case "3":
                case "1":
                    effectDate = billData.getEffectDate();
                    break;
                case "4": //需要单独获取每个组织的生效日期
                    effectDate = billData.getEntryOrgEffectDate(adminOrgBo);
                    break;
                default:
                    throw new RuntimeException("no support bill type");
            }
            return effectDate;
        }

    }

    /**
     * 联动组织的特殊生成数据规则
     */
    class CascadeCreator extends AbstractOrgHisCreator {
        {
            // Scene 4 goes through setCommonField4Cascade, which sets no effective range.
            sceneTag = 4;
        }

        @Override
        protected void setCreator(DynamicObject dynamicObject) {
            MethodHelper.setCreatorAdministrator(dynamicObject);
        }

        /**
         * The thread-local id comes from setCommonField4Cascade. Init fields are applied only to
         * versions of organizations this bill adds.
         */
        @Override
        protected void setInitStatus(DynamicObject dynamicObject) {
            //如果是新增组织的版本数据 则需要 设置批量新增时的初始化状态字段值
            if (billData.getAddBoSet().contains(OrgHisData.adminOrgBoIdThreadLocal.get())) {
                MethodHelper.setInitFields(dynamicObject);
            }
        }


        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // Cascaded organizations always follow the change in belonging company.
            return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
        }

        /**
         * Copies each cascade organization's admin-org, structure and sort-code rows. The team
         * structure is copied from the loaded data and then synchronized from the new admin
         * structure. No team, four-layer rows, business file or coop relations are produced.
         */
        @Override
        public List<OrgHisData> create() {
            return cascadeOrgDataList
                    .stream()
                    .map(adminOrgData -> {
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                        orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(adminOrgData.getOrgBoId());

                        if (orgHisData.adminOrgStruct != null) {
                            // An organization with a structure must have an org team loaded by
                            // initOTData, otherwise orgTeamData is null at this point.
                            orgHisData.orgTeamStruct = copyToNewDy(orgTeamData.structDy);
                            synOrgTeamStructBizFields(orgHisData);
                        }
                        return orgHisData;
                    }).collect(Collectors.toList());
        }
    }

    /**
     * 特殊的处理，新增的上级组织的下级也需要进行创建生成版本 因为实际上的层级会发生变化
     * 新增的下级的下级的组织的相关的数据从数据库中查询数据进行生成，避免一切的变更同步规则
     */
    class SpecialNewCreator extends AbstractOrgHisCreator {
        {
            // Scene 5 shares the cascade common-field path, but unlike CascadeCreator it keeps the
            // bill creator and sets init fields on every object.
            sceneTag = 5;
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // The belonging company is recorded as unchanged for these subordinates.
            return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
        }

        @Override
        protected void setInitStatus(DynamicObject dynamicObject) {
            MethodHelper.setInitFields(dynamicObject);
        }

        /**
         * Copies the database rows of each subordinate and builds a fresh team and team structure
         * from them instead of reading existing teams, so no entry in orgTeamDataMapLoadFromDB is
         * needed.
         */
        @Override
        public List<OrgHisData> create() {
            return addCascadeOrgDataList.stream()
                    .map(adminOrgData -> {
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                        orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                        if (orgHisData.adminOrg != null) {
                            orgHisData.orgTeam = createOrgTeam(adminOrgData.orgDy);
                        }

                        if (orgHisData.adminOrgStruct != null) {
                            orgHisData.orgTeamStruct = createOrgTeamStruct(adminOrgData.structDy);
                        }

                        return orgHisData;
                    }).collect(Collectors.toList());
        }

        /**
         * Builds the team structure from the admin-org structure, pointing orgteam and
         * parentorgteam at the admin org and its parent. It keeps the copied boid, unlike
         * NewCreator's version, which moves the boid into id.
         */
        private DynamicObject createOrgTeamStruct(DynamicObject adminOrgStruct) {
            DynamicObject orgTeamStruct = copyToNewDy(adminOrgStruct, "haos_adminorgstructure");
            orgTeamStruct.set("orgteam", adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
            orgTeamStruct.set("boid", adminOrgStruct.getLong("boid"));
            return orgTeamStruct;
        }

        /**
         * The generated id is cleared and the team's boid is set to the organization's boid.
         */
        private DynamicObject createOrgTeam(DynamicObject adminOrg) {
            DynamicObject addNewOrgTeam = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(adminOrg, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            //新增时 boid 要跟组织的boid 保持一致
            addNewOrgTeam.set("id", null);
            addNewOrgTeam.set("boid", adminOrg.get("boid"));
            return addNewOrgTeam;
        }
    }

    /**
     * Scene 1 builds complete bundles for newly added organizations: admin org, structure, sort
     * code, business file, coop relations, a new team with its structure, and existing four-layer
     * rows.
     */
    class NewCreator extends AbstractOrgHisCreator {
        {
            sceneTag = 1;
        }

        @Override
        protected void setFirstBsed(DynamicObject dynamicObject) {
            // Runs after bsed has been set, either by the effective range or by
            // change2TempDataFromDB, so firstbsed starts equal to the first version's start date.
            dynamicObject.set("firstbsed", dynamicObject.get("bsed"));
        }

        @Override
        protected void setInitStatus(DynamicObject dynamicObject) {
            // Every object of a newly added organization gets the init fields.
            MethodHelper.setInitFields(dynamicObject);
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
        }

        /**
         * change2TempDataFromDB must run first, so that the bundle and the later builders see the
         * database objects with the bill's values merged in. Four-layer rows may be null and are
         * then skipped. createBusinessFile must return non-null because an id is set on it below.
         */
        @Override
        public List<OrgHisData> create() {
            List<OrgHisData> orgHisDataList = entryOrgDataListBO.addAdminOrgDataList.stream()
                    .map(adminOrgData -> {
                        long orgBoId = adminOrgData.getOrgBoId();
                        OrgHisData orgHisData = new OrgHisData();
                        change2TempDataFromDB(adminOrgData);
                        orgHisData.adminOrg = adminOrgData.orgDy;
                        orgHisData.adminOrgStruct = adminOrgData.structDy;
                        orgHisData.adminOrgSortCode = adminOrgData.sortCodeDy;
                        orgHisData.businessFile = createBusinessFile(adminOrgData);
                        orgHisData.coopRelList = createCoopRel(adminOrgData.orgDy);
                        orgHisData.orgTeam = createOrgTeam(adminOrgData.orgDy);
                        orgHisData.orgTeamStruct = createOrgTeamStruct(adminOrgData.structDy);
                        orgHisData.group = oldGroupInfoDynMap.get(orgBoId);
                        orgHisData.company = oldCompInfoDynMap.get(orgBoId);
                        orgHisData.department = oldDepartmentInfoDynMap.get(orgBoId);
                        return orgHisData;
                    }).collect(Collectors.toList());

            // One IdCreator serves every bundle, so the business-file and coop-relation ids of all
            // new organizations come from a single sequence. The coop ids cleared in createCoopRel
            // are filled here.
            IdCreator idCreator = new IdCreator();
            orgHisDataList.forEach(orgHisData -> {
                orgHisData.businessFile.set("id", idCreator.getId());
                orgHisData.coopRelList.forEach(dy -> {
                    dy.set("id", idCreator.getId());
                });
            });

            return orgHisDataList;
        }

        /**
         * Gives the team structure the organization's boid as its id and clears boid. This is the
         * other layout from SpecialNewCreator's version.
         */
        private DynamicObject createOrgTeamStruct(DynamicObject adminOrgStruct) {
            DynamicObject orgTeamStruct = copyToNewDy(adminOrgStruct, "haos_adminorgstructure");
            orgTeamStruct.set("orgteam", adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
            orgTeamStruct.set("id", adminOrgStruct.getLong("boid"));
            orgTeamStruct.set("boid", null);
            return orgTeamStruct;
        }

        private DynamicObject createOrgTeam(DynamicObject adminOrg) {
            DynamicObject addNewOrgTeam = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(adminOrg, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            //新增时 id 要跟组织的boid 保持一致
            addNewOrgTeam.set("id", adminOrg.get("boid"));
            return addNewOrgTeam;
        }

        private DynamicObject createBusinessFile(AdminOrgData adminOrgData) {
            return AdminOrgBusinessFileService.createAddNewBusinessFile(adminOrgData.orgDy);
        }

        /**
         * Builds add-type coop relation versions for this single organization and clears their ids
         * so create can assign fresh ones. Arrays.asList wraps the array as a fixed-size list, and
         * callers only set fields on it.
         */
        private List<DynamicObject> createCoopRel(DynamicObject adminOrg) {
            Map<Long, List<TeamCoopRelBO>> addCurBatchOrgCoopRelBOMap = AdminOrgHisServiceHelper.getCurBatchOrgCoopRelBOMap(new DynamicObject[]{adminOrg});
            HisVersionParamBo addHisVersionParamBo = OrgTeamCoopRelService.getInstance().buildAddNewHisParam(addCurBatchOrgCoopRelBOMap);
            Arrays.stream(addHisVersionParamBo.getHisDyns())
                    .forEach(dy -> dy.set("id", null));
            return Arrays.asList(addHisVersionParamBo.getHisDyns());
        }

        /**
         * The bo id must be in billData.getAddBoSet, otherwise no database copy exists.
         * establishmentdate is read before the copy so that the bill's values cannot overwrite it.
         * The bill's values are then merged into the loaded objects, leaving
         * EffectBillConstant.ID_IGNORE_KEYS out. adminOrgData is repointed at those objects, and
         * they are marked as current versions starting at the stored establishment date.
         */
        private void change2TempDataFromDB(AdminOrgData adminOrgData) {
            AdminOrgData tempAdminOrgData = tempAdminOrgDataLoadFromDB.get(adminOrgData.getOrgBoId());
            Date estDate = tempAdminOrgData.orgDy.getDate("establishmentdate");

            HRDynamicObjectUtils.copy(adminOrgData.orgDy, tempAdminOrgData.orgDy, EffectBillConstant.ID_IGNORE_KEYS);
            adminOrgData.orgDy = tempAdminOrgData.orgDy;
            adminOrgData.orgDy.set("iscurrentversion", true);
            adminOrgData.orgDy.set("bsed", estDate);

            HRDynamicObjectUtils.copy(adminOrgData.structDy, tempAdminOrgData.structDy, EffectBillConstant.ID_IGNORE_KEYS);
            adminOrgData.structDy = tempAdminOrgData.structDy;
            adminOrgData.structDy.set("iscurrentversion", true);
            adminOrgData.structDy.set("bsed", estDate);

            HRDynamicObjectUtils.copy(adminOrgData.sortCodeDy, tempAdminOrgData.sortCodeDy, EffectBillConstant.ID_IGNORE_KEYS);
            adminOrgData.sortCodeDy = tempAdminOrgData.sortCodeDy;
            adminOrgData.sortCodeDy.set("iscurrentversion", true);
            adminOrgData.sortCodeDy.set("bsed", estDate);
        }
    }

    /**
     * Scene 0 produces disabled copies of each disabled organization's rows, coop relations
     * included.
     */
    class DisableCreator extends AbstractOrgHisCreator {
        {
            sceneTag = 0;
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // Records the version's belonging company in the shared recorder and compares it with
            // the stored value. A changed company gives FOLLOW_CHANGE and an unchanged one gives
            // NO_CHANGE. The recorder must hold a holder for every boid.
            return org -> {
                long boId = org.getLong("boid");
                FieldChangeHolder<Long> belongCompanyChangeHolder = billData.getBelongCompanyChangedRecorder().getHolder(boId);
                belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
                if (belongCompanyChangeHolder.isChanged()) {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
                } else {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
                }
            };
        }

        /**
         * Loads the enabled coop relations of the disabled organizations and groups them by org.
         * Each bundle first points at the loaded rows and then peek swaps them for disabled copies
         * during collection. Every disabled organization must have a business file and org-team
         * data loaded, because both lookups are dereferenced.
         */
        @Override
        public List<OrgHisData> create() {

            DynamicObject[] disableCoopInfo = QueryHelper.loadCoopRelationByOrgBoId(
                    entryOrgDataListBO.disableAdminOrgDataList.stream().map(AdminOrgData::getOrgBoId).collect(Collectors.toList()),
                    new QFilter("enable", "=", "1"));

            Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(disableCoopInfo)
                    .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
            List<OrgHisData> collect = entryOrgDataListBO.disableAdminOrgDataList
                    .stream()
                    .map(adminOrgData -> {
                        long orgBoId = adminOrgData.getOrgBoId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = adminOrgData.orgDy;
                        orgHisData.adminOrgStruct = adminOrgData.structDy;
                        orgHisData.adminOrgSortCode = adminOrgData.sortCodeDy;
                        OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
                        orgHisData.businessFile = otherData.businessFileDy;
                        orgHisData.group = oldGroupInfoDynMap.get(orgBoId);
                        orgHisData.company = oldCompInfoDynMap.get(orgBoId);
                        orgHisData.department = oldDepartmentInfoDynMap.get(orgBoId);
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                        orgHisData.orgTeam = orgTeamData.orgTeamDy;
                        orgHisData.orgTeamStruct = orgTeamData.structDy;
                        orgHisData.coopRelList = orgIdVsCoopRelList.getOrDefault(orgBoId, Collections.emptyList());
                        return orgHisData;
                    })
                    .peek(this::disableCopy)
                    .collect(Collectors.toList());
            collect.forEach(this::synOrgTeamStructBizFields);
            return collect;
        }

        /**
         * 将历史数据copy一份 并设置字段
         *
         * @param orgHisData 历史数据
         */
        private void disableCopy(OrgHisData orgHisData) {

            // The copies leave the loaded rows in the shared maps untouched, so other creators
            // reading oldGroupInfoDynMap and the others still see the stored values.
            orgHisData.adminOrg = copy2NewDy4Disable(orgHisData.adminOrg);
            orgHisData.adminOrgStruct = copy2NewDy4Disable(orgHisData.adminOrgStruct);
            orgHisData.adminOrgSortCode = copy2NewDy4Disable(orgHisData.adminOrgSortCode);
            orgHisData.businessFile = copy2NewDy4Disable(orgHisData.businessFile);
            orgHisData.company = copy2NewDy4Disable(orgHisData.company);
            orgHisData.group = copy2NewDy4Disable(orgHisData.group);
            orgHisData.department = copy2NewDy4Disable(orgHisData.department);
            orgHisData.orgTeam = copy2NewDy4Disable(orgHisData.orgTeam);
            orgHisData.orgTeamStruct = copy2NewDy4Disable(orgHisData.orgTeamStruct);
            orgHisData.coopRelList = orgHisData.coopRelList
                    .stream()
                    .map(this::copy2NewDy4Disable)
                    .collect(Collectors.toList());
        }

        /**
         * Copies the row and marks it disabled. Null parts stay null.
         */
        private DynamicObject copy2NewDy4Disable(DynamicObject dynamicObject) {
            if (dynamicObject == null) {
                return null;
            } else {
                DynamicObject newDy = copyToNewDy(dynamicObject);
                setDisableField(newDy);
                return newDy;
            }
        }

        /**
         * Uses the bill-wide effect date for bsed and disabledate even for bill type 4. The later
         * setCommonField pass then applies getEffectDate to the four-layer rows and the business
         * file.
         */
        private void setDisableField(DynamicObject dynamicObject) {
            dynamicObject.set("enable", "0");
            dynamicObject.set("bsed", billData.getEffectDate());
            dynamicObject.set("disabledate", billData.getEffectDate());
            dynamicObject.set("creator", billData.getCreator());
        }
    }

    /**
     * Scene 6 produces enabled copies for info-change organizations listed in enableEntryOrgIdSet.
     */
    class EnableCreator extends AbstractOrgHisCreator {
        {
            sceneTag = 6;
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // Same rule as DisableCreator: the recorded belonging company decides between
            // FOLLOW_CHANGE and NO_CHANGE.
            return org -> {
                long boId = org.getLong("boid");
                FieldChangeHolder<Long> belongCompanyChangeHolder = billData.getBelongCompanyChangedRecorder().getHolder(boId);
                belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
                if (belongCompanyChangeHolder.isChanged()) {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
                } else {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
                }
            };
        }

        /**
         * Reads non-current history coop relations of the enabled organizations and groups them by
         * org. Bundles are built only for info-change entries present in enableEntryOrgIdSet.
         * Every row is copied with enable set to 1. Four-layer rows are chosen by the admin-org
         * type id, and each organization must have a business file and org-team data.
         */
        @Override
        public List<OrgHisData> create() {


            HRBaseServiceHelper coopRelationHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
            QFilter hisFilter = new QFilter("datastatus", "=", "1").and("iscurrentversion", "=", "0");
            QFilter adminOrgFilter = new QFilter("org.id", "in", enableEntryOrgIdSet);

            DynamicObject[] enableCoopInfo = coopRelationHelper.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, hisFilter});

            Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(enableCoopInfo)
                    .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));


            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter filter = new QFilter("boid", "in", enableEntryOrgIdSet);

            // Reads createtime from the organization's non-current history rows. If several rows
            // share a boid, the merge function keeps the first one returned.
            DynamicObject[] orgCreateTimeArr = serviceHelper.query("createtime,boid", new QFilter[]{filter, hisFilter});
            // <boid, createtime>
            Map<Long, Date> orgCreateTimeMap = Arrays.stream(orgCreateTimeArr).collect(Collectors.toMap(obj -> obj.getLong("boid"),
                    obj -> obj.getDate("createtime"), (v1, v2) -> v1));

            List<OrgHisData> collect = entryOrgDataListBO.infoChangeAdminOrgDataList
                    .stream()
                    .filter(adminOrgData -> enableEntryOrgIdSet.contains(adminOrgData.getOrgBoId()))
                    .map(adminOrgData -> {
                        long orgBoId = adminOrgData.getOrgBoId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copy2NewDy4Enable(adminOrgData.orgDy);
                        orgHisData.adminOrgStruct = copy2NewDy4Enable(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copy2NewDy4Enable(adminOrgData.sortCodeDy);
                        OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
                        orgHisData.businessFile = copy2NewDy4Enable(otherData.businessFileDy);
                        // The Long is unboxed by the comparisons, so adminorgtype must be present.
                        // Type 1010 copies group and company, 1020 copies company, 1040 copies
                        // department, and any other id copies no four-layer row.
                        Long adminOrgTypeId = HRDyObjectPropUtil.getIdLongObject(orgHisData.adminOrg.getDynamicObject("adminorgtype"));
                        if (adminOrgTypeId == 1010) {
                            orgHisData.group = copy2NewDy4Enable(oldGroupInfoDynMap.get(orgBoId));
                            orgHisData.company = copy2NewDy4Enable(oldCompInfoDynMap.get(orgBoId));
                        } else if (adminOrgTypeId == 1020) {
                            orgHisData.company = copy2NewDy4Enable(oldCompInfoDynMap.get(orgBoId));
                        } else if (adminOrgTypeId == 1040) {
                            orgHisData.department = copy2NewDy4Enable(oldDepartmentInfoDynMap.get(orgBoId));
                        }
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                        orgHisData.orgTeam = copy2NewDy4Enable(orgTeamData.orgTeamDy);
                        orgHisData.orgTeamStruct = copy2NewDy4Enable(orgTeamData.structDy);
                        // A coop relation is kept when its createtime, cut to the calendar day, is
                        // on or after the organization's createtime day. A relation created
                        // earlier on the same day is therefore kept. An organization without a
                        // createtime keeps no relations, and a parse failure drops that relation.
                        Date createTime = orgCreateTimeMap.get(orgBoId);
                        orgHisData.coopRelList = orgIdVsCoopRelList.getOrDefault(orgBoId, Collections.emptyList())
                                .stream()
                                //提交前时间 或者 提交时间 跟协作时间相比 剔除不包含的数据
                                .filter(rel -> {
                                    try {
                                        return createTime != null
                                                && HRDateTimeUtils.parseDate(HRDateTimeUtils.format(rel.getDate("createtime"), "yyyy-MM-dd")).compareTo(
                                                 HRDateTimeUtils.parseDate(HRDateTimeUtils.format(createTime, "yyyy-MM-dd"))) >= 0;
                                    } catch (ParseException e) {
                                        return false;
                                    }
                                })
                                .map(this::copy2NewDy4Enable)
                                .collect(Collectors.toList());
                        return orgHisData;
                    })
                    .collect(Collectors.toList());


            collect.forEach(this::synOrgTeamStructBizFields);
            return collect;
        }

        /**
         * Copies the row and marks it enabled. Null parts stay null.
         */
        private DynamicObject copy2NewDy4Enable(DynamicObject dynamicObject) {
            if (dynamicObject == null) {
                return null;
            } else {
                DynamicObject newDy = copyToNewDy(dynamicObject);
                setEnableField(newDy);
                return newDy;
            }
        }

        /**
         * disabledate is left as copied, and only enable, bsed and creator are written.
         */
        private void setEnableField(DynamicObject dynamicObject) {
            dynamicObject.set("enable", "1");
            dynamicObject.set("bsed", billData.getEffectDate());
            dynamicObject.set("creator", billData.getCreator());
        }
    }

    /**
     * Scene 2 versions parent-change and info-change organizations, leaving out the ones
     * EnableCreator handles.
     */
    class ChangeCreator extends AbstractOrgHisCreator {
        {
            sceneTag = 2;
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // A changed belonging company gives SELF_CHANGE when the organization is in the bill's
            // parent set or its type changed. Otherwise a changed company gives FOLLOW_CHANGE, and
            // an unchanged company gives NO_CHANGE.
            return org -> {
                long boId = org.getLong("boid");
                FieldChangeHolder<Long> belongCompanyChangeHolder = billData.getBelongCompanyChangedRecorder().getHolder(boId);
                belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
                if (belongCompanyChangeHolder.isChanged()) {
                    if (billData.getParentBoSet().contains(boId) || billData.getOrgTypeChangedBoSet().contains(boId)) {
                        org.set("companychangetype", AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code());
                    } else {
                        org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
                    }
                } else {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
                }
            };
        }

        /**
         * Copies the admin-org rows and the org team. Four-layer rows are built only when the type
         * changed, and no business file is produced. One extra bundle carries all coop relations
         * with onlyCoopRelTag set, so setCommonField dates them per organization without calling
         * getOrgBoId on an empty bundle.
         */
        @Override
        public List<OrgHisData> create() {
            List<OrgHisData> orgHisDataList = Stream.of(entryOrgDataListBO.parentChangeAdminOrgDataList,
                    entryOrgDataListBO.infoChangeAdminOrgDataList)
                    .flatMap(Collection::stream)
                    .filter(adminOrgData -> !enableEntryOrgIdSet.contains(adminOrgData.getOrgBoId()))
                    .map(adminOrgData -> {
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                        orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                        createFourLayerData(orgHisData, adminOrgData.orgDy);
                        orgHisData.businessFile = null;
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(adminOrgData.getOrgBoId());
                        orgHisData.orgTeam = copyToNewDy(orgTeamData.orgTeamDy);
                        orgHisData.orgTeamStruct = copyToNewDy(orgTeamData.structDy);
                        return orgHisData;
                    }).collect(Collectors.toList());
            // This bundle has no admin org, so the companychangetype step and the team sync both
            // skip it.
            OrgHisData orgHisData = new OrgHisData();
            orgHisData.coopRelList = createCoopRel();
            orgHisData.onlyCoopRelTag = true;
            orgHisDataList.add(orgHisData);
            synOrgTeamField(orgHisDataList);
            return orgHisDataList;
        }

        /**
         * Skips the coop-only bundle because it has no org team or admin org to synchronize.
         */
        private void synOrgTeamField(List<OrgHisData> orgHisDataList) {
            orgHisDataList.stream().filter(orgHisData -> !orgHisData.onlyCoopRelTag)
                    .forEach(orgHisData -> {
                        synOrgTeamBizFields(orgHisData);
                        synOrgTeamStructBizFields(orgHisData);
                    });
        }

        /**
         * Builds change-type coop relation versions for every info-change and parent-change
         * organization, dated with the bill's effect date. This stream is not filtered by
         * enableEntryOrgIdSet.
         */
        private List<DynamicObject> createCoopRel() {
            Map<Long, List<TeamCoopRelBO>> changeCurBatchOrgCoopRelBOMap = AdminOrgHisServiceHelper.getCurBatchOrgCoopRelBOMap(Stream.of(
                    entryOrgDataListBO.infoChangeAdminOrgDataList,
                    entryOrgDataListBO.parentChangeAdminOrgDataList)
                    .flatMap(Collection::stream)
                    .map(adminOrgData -> adminOrgData.orgDy)
                    .toArray(DynamicObject[]::new));
            HisVersionParamBo changeHisVersionParam = OrgTeamCoopRelService.getInstance().buildChangeHisParam(changeCurBatchOrgCoopRelBOMap, billData.getEffectDate());
            return Arrays.asList(changeHisVersionParam.getHisDyns());
        }

        /**
         * A missing holder means the type did not change, so the four-layer fields stay null.
         * Otherwise the old maps and the old and new types go to the rule engine, and each
         * returned row is placed by its entity name. Keys other than the three layers are ignored.
         */
        private void createFourLayerData(OrgHisData orgHisData, DynamicObject adminOrg) {
            FieldChangeHolder<Long> holder = adminOrgTypeChangedRecorder.getHolder(adminOrg.getLong("boid"));
            if (holder == null) {
                return;
            }
            OrgInfoExpression expression = new OrgInfoExpression(null,
                    oldGroupInfoDynMap,
                    oldCompInfoDynMap,
                    oldDepartmentInfoDynMap);

            expression.setCurOrg(adminOrg);

            Pair<AdminOrgType, AdminOrgType> typePair = new Pair<>(AdminOrgType.getById(holder.getOldValue()),
                    AdminOrgType.getById(holder.getNewValue()));

            expression.setTypePair(typePair);

            Map<String, DynamicObject> result = OrgTypeChangeOnly4BatchChang.RuleEngine.process(expression);

            result.forEach((key, value) -> {
                switch (key) {
                    case "haos_adminorggroup":
                        orgHisData.group = value;
                        break;
                    case "haos_adminorgcompany":
                        orgHisData.company = value;
                        break;
                    case "haos_adminorgdepartment":
                        orgHisData.department = value;
                    default:

                }
            });

        }
    }

    /**
     * The static basic-info object is shared by the prefix lookup and both createOrgTeam methods,
     * while numberPrefix belongs to each instance.
     */
    static class OrgTeamInfo {
        private static final OrgTeamBasicInfoBO ORG_TEAM_BASIC_INFO_BO =
                new OrgTeamBasicInfoBO(1010L, 1010L, 1010L, 1010L,
                        "adminorg.id", "parentorg");

        public String numberPrefix;

    }

    /**
     * One organization's set of version objects. Null fields are skipped when the map is filled.
     * Creators assign each field outright rather than mutating a shared default.
     */
    static class OrgHisData {
        DynamicObject adminOrg;
        DynamicObject adminOrgStruct;
        DynamicObject adminOrgSortCode;
        DynamicObject company;
        DynamicObject group;
        DynamicObject department;
        DynamicObject businessFile;
        DynamicObject orgTeam;
        DynamicObject orgTeamStruct;
        /**
         * Defaults to an immutable empty list, so forEach over it is harmless, but adding to it
         * would throw UnsupportedOperationException. Creators always replace it.
         */
        List<DynamicObject> coopRelList = Collections.emptyList();

        /**
         * When true, the bundle holds only coop relations and setCommonField dates each relation
         * through its org field.
         */
        boolean onlyCoopRelTag = false;

        /**
         * Falls back from the admin org's boid to the adminorg.id of the structure and then of the
         * sort code, and throws when all three are null.
         */
        long getOrgBoId() {
            if (adminOrg != null) {
                return adminOrg.getLong("boid");
            } else if (adminOrgStruct != null) {
                return adminOrgStruct.getLong("adminorg.id");
            } else if (adminOrgSortCode != null) {
                return adminOrgSortCode.getLong("adminorg.id");
            } else {
                throw new RuntimeException("can not get bo id from no data");
            }
        }

        /**
         * Static, so it is shared by every instance on a thread. setCommonField4Cascade sets and
         * removes it around each cascade bundle.
         */
        static ThreadLocal<Long> adminOrgBoIdThreadLocal = new ThreadLocal<>();
    }

}
