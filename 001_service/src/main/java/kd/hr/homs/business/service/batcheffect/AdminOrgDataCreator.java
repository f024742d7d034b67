/*
 * Turns cascade calculation results for a batch-effect bill into administrative organization data
 * objects that are ready to save. The four setters supply the bill data, the per-bo date-range
 * node lists, the cascade results and the virtual version objects. create() then bulk-loads every
 * referenced version by vid and builds three kinds of rows: rows for newly added orgs without a
 * parent, the effecting version of each bill entry, and the remaining cascaded versions. Last, it
 * copies the master data's init fields onto those rows. Effecting rows are grouped by change type
 * in entryOrgDataListBO, while added and cascaded rows go to cascadeOrgDataList; callers read both
 * through the getters after create().
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeBo;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.tree.DateRangeNode;

public class AdminOrgDataCreator {

    private BillData billData;
    /**
     * Keyed by org bo id, and each list holds the date-range nodes for that bo. New orgs are
     * searched by establishment date and effecting versions by the 2999 date. Every bill entry's
     * bo must have a key here, because both lookups stream the returned list directly.
     */
    private Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList;
    private List<CascadeResult> cascadeResultList;
    /**
     * Version objects that are not loaded by vid here; they join the vid map in doCreate, and
     * their bos receive init-field copying in afterCreate.
     */
    private List<DynamicObject> virtualVersionDyList;
    /**
     * 级联生成的行政组织结构数据
     */
    private List<AdminOrgData> cascadeOrgDataList = new ArrayList<>();

    /**
     * Holds the effecting rows, sorted by add4Entry into info-change, parent-change, disable and
     * add lists.
     */
    private AdminOrgDataEntryBO entryOrgDataListBO = new AdminOrgDataEntryBO();

    /**
     * End-of-time date. A model, node or result whose effect range contains it is treated as the
     * open-ended version, and that is how this class picks the effecting one.
     */
    private LocalDate localDate2999 = MethodHelper.getLocalDate2999();


    /**
     * Call after all four setters, and only once: both output collections are appended to and
     * never reset.
     */
    public void create() {
        doCreate();
        afterCreate();
    }

    private void doCreate() {
        // vid提取
        Set<Long> orgIdSet = new HashSet<>();
        Set<Long> structIdSet = new HashSet<>();
        Set<Long> sortCodeIdSet = new HashSet<>();
        // Sorts each changed model's vid by model type so that each version table is loaded with
        // one query; models of any other type are not loaded.
        cascadeResultList.forEach(cascadeResult -> cascadeResult.getChangedCascadeModelList().forEach(cascadeModel -> {
            long vid = cascadeModel.getVid();
            if (cascadeModel instanceof MasterCascadeModel) {
                orgIdSet.add(vid);
            } else if (cascadeModel instanceof StructCascadeModel) {
                structIdSet.add(vid);
            } else if (cascadeModel instanceof SortCodeCascadeModel) {
                sortCodeIdSet.add(vid);
            }
        }));
        // 预加载
        DynamicObject[] masterDys = QueryHelper.loadById(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), orgIdSet);
        DynamicObject[] structDys = QueryHelper.loadById(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), structIdSet);
        DynamicObject[] sortCodeDys = QueryHelper.loadById(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), sortCodeIdSet);
        // 转化为map
        Map<Long, DynamicObject> idVsDy = Stream.of(Arrays.asList(masterDys), Arrays.asList(structDys), Arrays.asList(sortCodeDys), virtualVersionDyList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        // 新增，生效影响级联的情况

        create4NoParentAdd(idVsDy);
        // create4NoParentAdd and create4Cascade both append to cascadeOrgDataList, so rows for new
        // parentless orgs come before cascaded rows.
        create4Effecting(idVsDy);
        // 级联信息生成
        create4Cascade(idVsDy);
    }

    /**
     * 生成结束后，将主数据中的初始化赋值信息同步过去
     */
    private void afterCreate() {
        // 虚拟版本信息存在于cascadeOrgDataList，但是没有对应的单据行信息，所以需要单独处理
        // 启用失效等条线，已经包含新增的情况
        Set<Long> virtualHisAdOrgBoSet = virtualVersionDyList.stream()
                .map(dy -> {
                    // Master-table virtual versions carry their bo in boid, while struct and
                    // sort-code versions reference it through adminorg.id.
                    if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(dy.getDynamicObjectType().getName())) {
                        return dy.getLong("boid");
                    } else {
                        return dy.getLong("adminorg.id");
                    }
                }).collect(Collectors.toSet());
        // Init fields are read once per bo, across the parent, info and disable entries plus the
        // virtual bos; bos that are only in the add set are not queried.
        DynamicObject[] masterDysWithInitFields = QueryHelper.queryInitFieldsByVid(
                Stream.of(billData.getParentBoSet(), billData.getInfoBoSet(), billData.getDisableBoSet(), virtualHisAdOrgBoSet)
                        .flatMap(Collection::stream).collect(Collectors.toSet()));
        // Keyed by boid with toMap, so a duplicate boid in the result throws.
        Map<Long, DynamicObject> boVsDyWithInitFields = Arrays.stream(masterDysWithInitFields)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // Every effecting row except those in the add list gets the master's init fields on all
        // three of its objects.
        Stream.of(entryOrgDataListBO.disableAdminOrgDataList, entryOrgDataListBO.parentChangeAdminOrgDataList, entryOrgDataListBO.infoChangeAdminOrgDataList)
                .flatMap(Collection::stream).forEach(adminOrgData -> {
                    // 根据bo，查询到含有赋值过的初始字段的行政组织数据
                    long orgBoId = adminOrgData.getOrgBoId();
                    DynamicObject from = boVsDyWithInitFields.get(orgBoId);
                    // 将初始字段的值赋值到本次提交的接口中
                    MethodHelper.copyInitFields(from, adminOrgData.orgDy);
                    MethodHelper.copyInitFields(from, adminOrgData.structDy);
                    MethodHelper.copyInitFields(from, adminOrgData.sortCodeDy);
                });
        // 调整级联信息数据
        cascadeOrgDataList.stream()
            .filter(adminOrgData -> virtualHisAdOrgBoSet.contains(adminOrgData.getOrgBoId()))
            .forEach(adminOrgData -> {
                long orgBoId = adminOrgData.getOrgBoId();
                DynamicObject from = boVsDyWithInitFields.get(orgBoId);
                // Cascaded rows hold only one of the three objects, so the null checks skip the
                // empty slots.
                Optional.ofNullable(adminOrgData.orgDy).ifPresent(dy -> MethodHelper.copyInitFields(from, dy));
                Optional.ofNullable(adminOrgData.structDy).ifPresent(dy -> MethodHelper.copyInitFields(from, dy));
                Optional.ofNullable(adminOrgData.sortCodeDy).ifPresent(dy -> MethodHelper.copyInitFields(from, dy));
            });
    }

    private void create4Cascade(Map<Long, DynamicObject> idVsDy) {
        // Bill bos, whose effecting models were already overlaid onto entry rows by
        // create4Effecting.
        Set<Long> allBoSet = billData.getAllBoSet();
        cascadeResultList.stream()
            .map(cascadeResult -> getNeedCascadeBo(allBoSet, cascadeResult))
            .flatMap(Collection::stream)
            .map(cascadeModel -> getAdminOrgData(idVsDy, cascadeModel))
            .forEach(cascadeOrgDataList::add);
    }

    /**
     * 找出需要生成级联的模型
     * @param allBoSet 单据参与的bo集合
     * @param cascadeResult cascadeResult
     * @return 需要生成级联的模型
     */
    private List<CascadeModel> getNeedCascadeBo(Set<Long> allBoSet, CascadeResult cascadeResult) {
        // 如果是单据上参与的，需要除去生效的模型，生效的在生成生效时已经生成
        if (allBoSet.contains(cascadeResult.getId())) {
            // Example: a bill bo with one changed model whose range reaches the 2999 date and one
            // that ends earlier yields only the earlier model here.
            return cascadeResult.getChangedCascadeModelList().stream()
                    .filter(cascadeModel -> !cascadeModel.getEffectRange().contains(localDate2999))
                    .collect(Collectors.toList());
        }
        // Bos outside the bill contribute every changed model.
        return cascadeResult.getChangedCascadeModelList();
    }

    /**
     * 根据模型，生成数据
     * @param idVsDy vid与主数据的映射
     * @param cascadeModel 模型
     * @return 数据
     */
    private AdminOrgData getAdminOrgData(Map<Long, DynamicObject> idVsDy, CascadeModel cascadeModel) {
        // Each cascaded row copies the loaded version for the model's vid, applies the model's
        // values to the copy, and fills only the matching slot of AdminOrgData; any other model
        // type yields null.
        if (cascadeModel instanceof MasterCascadeModel) {
            DynamicObject masterDy = MethodHelper.copy(idVsDy.get(cascadeModel.getVid()));
            cascadeModel.dynamicObjectSetter(masterDy);
            return new AdminOrgData(masterDy, null, null);
        } else if (cascadeModel instanceof StructCascadeModel) {
            DynamicObject structDy = MethodHelper.copy(idVsDy.get(cascadeModel.getVid()));
            cascadeModel.dynamicObjectSetter(structDy);
            return new AdminOrgData(null, structDy, null);
        } else if (cascadeModel instanceof SortCodeCascadeModel) {
            DynamicObject sortCodeDy = MethodHelper.copy(idVsDy.get(cascadeModel.getVid()));
            cascadeModel.dynamicObjectSetter(sortCodeDy);
            return new AdminOrgData(null, null, sortCodeDy);
        }
        return null;
    }

    /**
     * 生成生效（新增和生效的情况）
     *
     * @param idVsDy vid与主数据的映射
     */
    private void create4Effecting(Map<Long, DynamicObject> idVsDy) {
        Set<Long> allBoSet = billData.getAllBoSet();
        // Bill bos whose whole cascade result is still effecting, keyed by bo id; two results for
        // one bo would make toMap throw.
        Map<Long, CascadeResult> boVsCascadeResult = cascadeResultList.stream()
                .filter(cascadeResult -> allBoSet.contains(cascadeResult.getId()))
                .filter(cascadeResult -> cascadeResult.getEffectRange().contains(localDate2999))
                .collect(Collectors.toMap(CascadeResult::getId, Function.identity()));

        // For each entry: find its effecting cascade bo and drop the entry if there is none, build
        // all three objects, overlay the cascade result's effecting changes, set the master id to
        // the bo id, then file the row by change type.
        Stream.of(billData.getAllEntry()).flatMap(Collection::stream)
                .map(this::findEffectingCascadeBo)
                .filter(Objects::nonNull)
                .map(effectingCascadeBo -> createAdminOrgData4Effecting(idVsDy, effectingCascadeBo))
                .peek(adminOrgData -> overlapByEffectingCascadeData(boVsCascadeResult.get(adminOrgData.getOrgBoId()), adminOrgData))
                .peek(adminOrgData -> adminOrgData.orgDy.set("id", adminOrgData.getOrgBoId()))
                .forEach(this::add4Entry);
    }

    private void add4Entry(AdminOrgData adminOrgData) {
        // The checks run in this order, so a bo in several sets goes to the first match: info
        // change, then parent change, then disable, then add.
        if (billData.getInfoBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.infoChangeAdminOrgDataList.add(adminOrgData);
        } else if (billData.getParentBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.parentChangeAdminOrgDataList.add(adminOrgData);
        } else if (billData.getDisableBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.disableAdminOrgDataList.add(adminOrgData);
            // Only disabled rows have their master enable flag set to 0 here.
            MethodHelper.setDisable(adminOrgData.orgDy);
        } else if (billData.getAddBoSet().contains(adminOrgData.getOrgBoId())) {
            entryOrgDataListBO.addAdminOrgDataList.add(adminOrgData);
        } else {
            // A bo in none of the four sets stops the whole creation with an exception.
            throw new RuntimeException("unsupported type");
        }
    }

    // 相同字段的覆盖
    private void overlapByEffectingCascadeData(CascadeResult cascadeResult, AdminOrgData adminOrgData) {
        // Only effecting models are overlaid, each onto the object of the same kind.
        cascadeResult.getChangedCascadeModelList().stream().filter(cascadeModel -> cascadeModel.getEffectRange().contains(localDate2999))
                .forEach(cascadeModel -> {
                    DynamicObject newEffectingDy;
                    if (cascadeModel instanceof MasterCascadeModel) {
                        newEffectingDy = adminOrgData.orgDy;
                    } else if (cascadeModel instanceof StructCascadeModel) {
                        newEffectingDy = adminOrgData.structDy;
                    } else if (cascadeModel instanceof SortCodeCascadeModel) {
                        newEffectingDy = adminOrgData.sortCodeDy;
                    } else {
                        throw new RuntimeException("unsupported type");
                    }
                    // The setter may write effective dates, so bsed and bsled are saved and
                    // restored. This keeps the dates already on the object while every other field
                    // the model sets is taken over.
                    Date bsed = newEffectingDy.getDate("bsed");
                    Date bsled = newEffectingDy.getDate("bsled");
                    cascadeModel.dynamicObjectSetter(newEffectingDy);
                    newEffectingDy.set("bsed", bsed);
                    newEffectingDy.set("bsled", bsled);
                });
    }

    /**
     * 生成生效后的数据
     * @param idVsDy vid与主数据的映射
     * @param effectingCascadeBo 级联生效数据
     * @return 生成生效后的行政组织数据结构
     */
    private AdminOrgData createAdminOrgData4Effecting(Map<Long, DynamicObject> idVsDy, CascadeBo effectingCascadeBo) {
        // Each of the three lists must contain a model whose range contains the 2999 date, or
        // findEffectingDynamicObject throws. The loaded versions are copied, so the setters write
        // to new instances rather than to the objects in idVsDy.
        CascadeModel newEffectingMasterModel = findEffectingDynamicObject(effectingCascadeBo.getMasterList());
        DynamicObject newEffectingMaster = MethodHelper.copy(idVsDy.get(newEffectingMasterModel.getVid()));
        newEffectingMasterModel.dynamicObjectSetter(newEffectingMaster);

        CascadeModel newEffectingStructModel = findEffectingDynamicObject(effectingCascadeBo.getStructList());
        DynamicObject newEffectingStruct = MethodHelper.copy(idVsDy.get(newEffectingStructModel.getVid()));
        newEffectingStructModel.dynamicObjectSetter(newEffectingStruct);

        CascadeModel newEffectingSortCodeModel = findEffectingDynamicObject(effectingCascadeBo.getSortCodeList());
        DynamicObject newEffectingSortCode = MethodHelper.copy(idVsDy.get(newEffectingSortCodeModel.getVid()));
        newEffectingSortCodeModel.dynamicObjectSetter(newEffectingSortCode);

        return new AdminOrgData(newEffectingMaster, newEffectingStruct, newEffectingSortCode);
    }

    private CascadeBo findEffectingCascadeBo(DynamicObject entryOrg) {
        // Takes any node still effecting at the 2999 date; returns null when there is none, so
        // create4Effecting skips that entry.
        List<DateRangeNode<CascadeBo>> dateRangeNodes = boVsNodeList.get(entryOrg.getLong("adminorg.boid"));
        return dateRangeNodes.stream()
                .map(DateRangeNode::getVal)
                .filter(cascadeBo -> cascadeBo.getEffectRange().contains(localDate2999))
                .findAny()
                .orElse(null);
    }

    /**
     * 生成新增的行政组织数据
     * @param idVsDy id和DynamicObject的映射
     */
    private void create4NoParentAdd(Map<Long, DynamicObject> idVsDy) {
        // Entries whose bo has no parentless node at its establishment date are skipped.
        billData.getAddEntry().stream()
                .map(this::findNoParentCascadeBo)
                .filter(Objects::nonNull)
                .forEach(noParentCascadeBo -> addNoParentAdminOrgData(idVsDy, noParentCascadeBo));
    }

    /**
     * 将新增的级联bo，生成实际的行政组织数据，直接加到cascadeOrgDataList中。
     * 新增的单据行的特点是，新增的模型一定只有1条
     * @param idVsDy vid和dy的映射
     * @param noParentCascadeBo 新增bo
     */
    private void addNoParentAdminOrgData(Map<Long, DynamicObject> idVsDy, CascadeBo noParentCascadeBo) {
        // Each list is read at index 0, so every list must hold at least one model.
        CascadeModel newEffectingMasterModel = noParentCascadeBo.getMasterList().get(0);
        DynamicObject newEffectingMaster = MethodHelper.copy(idVsDy.get(newEffectingMasterModel.getVid()));
        newEffectingMasterModel.dynamicObjectSetter(newEffectingMaster);

        CascadeModel newEffectingStructModel = noParentCascadeBo.getStructList().get(0);
        DynamicObject newEffectingStruct = MethodHelper.copy(idVsDy.get(newEffectingStructModel.getVid()));
        newEffectingStructModel.dynamicObjectSetter(newEffectingStruct);

        CascadeModel newEffectingSortCodeModel = noParentCascadeBo.getSortCodeList().get(0);
        DynamicObject newEffectingSortCode = MethodHelper.copy(idVsDy.get(newEffectingSortCodeModel.getVid()));
        newEffectingSortCodeModel.dynamicObjectSetter(newEffectingSortCode);

        AdminOrgData adminOrgData = new AdminOrgData(newEffectingMaster, newEffectingStruct, newEffectingSortCode);
        cascadeOrgDataList.add(adminOrgData);
    }

    private CascadeBo findNoParentCascadeBo(DynamicObject entryOrg) {
        // The establishment date is converted in the system time zone and matched against each
        // node's range; pid 0 marks a node without a parent.
        LocalDate estLocalDate = MethodHelper.toLocalDate(entryOrg.getDate("establishmentdate"));
        // 以建立时间搜索
        List<DateRangeNode<CascadeBo>> dateRangeNodes = boVsNodeList.get(entryOrg.getLong("adminorg.boid"));
        Optional<CascadeBo> first = dateRangeNodes.stream().filter(node -> node.getDateRange().contains(estLocalDate))
                .filter(node -> node.getVal().getPid() == 0)
                .map(DateRangeNode::getVal).findAny();
        return first.orElse(null);
    }

    private CascadeModel findEffectingDynamicObject(List<? extends CascadeModel> dyList) {
        // findAny does not guarantee which model is returned if several contain the 2999 date.
        Optional<? extends CascadeModel> any = dyList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().contains(localDate2999))
                .findAny();
        if (any.isPresent()) {
            return any.get();
        } else {
            // A list without an effecting model aborts the run.
            throw new RuntimeException("no effecting model");
        }
    }


    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    public void setBoVsNodeList(Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList) {
        this.boVsNodeList = boVsNodeList;
    }

    public void setCascadeResultList(List<CascadeResult> cascadeResultList) {
        this.cascadeResultList = cascadeResultList;
    }

    public void setVirtualVersionDyList(List<DynamicObject> virtualVersionDyList) {
        this.virtualVersionDyList = virtualVersionDyList;
    }


    public List<AdminOrgData> getCascadeOrgDataList() {
        return cascadeOrgDataList;
    }

    public AdminOrgDataEntryBO getEntryOrgDataListBO() {
        return entryOrgDataListBO;
    }
}
