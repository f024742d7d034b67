/*
 * Wraps one bill record and its entry rows. Construction reads the effective date and creator,
 * loads the entries when none are given, and splits them by change type into a BillEntryData. It
 * then compares history records with the info-change entries to find organizations whose type
 * moved between the two belong-company type groups, and records each history record's old belong
 * company. Getters expose the groups and their id sets, and the bo-to-entry map is built lazily on
 * first lookup.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeHolder;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;

/**
 * 合并立即生效单据的entry
 */
public class BillData {

    DynamicObject bill;

    BillEntryData entryBo;

    Date effectDate;

    DynamicObject creator;

    Set<Long> orgTypeChangedBoSet;

    Map<Long,DynamicObject> boVsEntryOrg;

    FieldChangeRecorder<Long> belongCompanyChangedRecorder;


    /**
     * entryBo must be set before initChangedFileds runs, because that step reads the entry lists
     * and id sets; a null entryOrg makes the constructor load the entries by the bill's id.
     */
    private BillData(DynamicObject bill,DynamicObject[] entryOrg) {
        this.bill = bill;
        this.effectDate = bill.getDate("effdt");
        this.creator = bill.getDynamicObject("creator");
        if(entryOrg == null) {
            entryOrg = QueryHelper.loadBillEntry(this.bill.getLong("id"));
        }
        this.entryBo = initEntryBo(entryOrg);
        initChangedFileds();
    }

    /**
     * Rows are grouped by "changescene.orgchangetype.id". A change type with no rows gets a fresh
     * empty list, so no group is ever null, and rows whose type matches none of the four constants
     * are dropped. Each set removes duplicate boids, so two add rows for the same organization
     * give one id.
     */
    private BillEntryData initEntryBo(DynamicObject[] entryOrg) {
        Map<Long, List<DynamicObject>> sceneIdVsEntry = Arrays.stream(entryOrg)
                .collect(Collectors.groupingBy(dy -> dy.getLong("changescene.orgchangetype.id")));

        BillEntryData billEntryData = new BillEntryData();

        billEntryData.addEntry          = sceneIdVsEntry.getOrDefault(EffectBillConstant.ADD,     new ArrayList<>());
        billEntryData.changeInfoEntry   = sceneIdVsEntry.getOrDefault(EffectBillConstant.INFO,    new ArrayList<>());
        billEntryData.changeParentEntry = sceneIdVsEntry.getOrDefault(EffectBillConstant.PARENT,  new ArrayList<>());
        billEntryData.disableEntry      = sceneIdVsEntry.getOrDefault(EffectBillConstant.DISABLE, new ArrayList<>());

        billEntryData.addSet     = billEntryData.addEntry.stream()         .map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        billEntryData.infoSet    = billEntryData.changeInfoEntry.stream()  .map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        billEntryData.parentSet  = billEntryData.changeParentEntry.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());
        billEntryData.disableSet = billEntryData.disableEntry.stream()     .map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toSet());

        return billEntryData;
    }

    /**
     * New org-type values come from the info-change rows. Old values come from history records
     * queried by the boids of the info, parent and disable rows; add rows are left out, and the id
     * list may hold duplicates.
     */
    private void initChangedFileds() {
        belongCompanyChangedRecorder = new FieldChangeRecorder<>();
        FieldChangeRecorder<Long> orgTypeChangedRecorder = new FieldChangeRecorder<>();
        final List<Long> infoEntryBeforeBaseInfoId = entryBo.changeInfoEntry.stream()
                .peek(entryOrg -> orgTypeChangedRecorder.setNewValue(entryOrg.getLong("adminorg.boid")
                        ,entryOrg.getLong("adminorgtype.adminorgtypestd.id")))
                .map(entryOrg -> entryOrg.getLong("adminorg.boid")).collect(Collectors.toList());

        infoEntryBeforeBaseInfoId.addAll(getParentBoSet());
        infoEntryBeforeBaseInfoId.addAll(getDisableBoSet());

        final DynamicObject[] beforeHisOrg = QueryHelper.queryHisOrgByVid(infoEntryBeforeBaseInfoId);
        final Set<Long> infoBoSet = getInfoBoSet();

        // 生效前状态
        Arrays.stream(beforeHisOrg).forEach(hisOrg -> {
            long boId = hisOrg.getLong("boid");
            if(infoBoSet.contains(boId)){
                orgTypeChangedRecorder.setOldValue(boId, hisOrg.getLong("adminorgtype.adminorgtypestd.id"));
            }
            belongCompanyChangedRecorder.setOldValue(boId, hisOrg.getLong("belongcompany.id"));
        });
        // Of the changes listChanged reports, a bo is kept when its type went from a follow type
        // to a self type, or the other way round; && binds tighter than ||, so these are two
        // alternatives. Example: old type in FOLLOW and new type in SELF keeps the bo, while both
        // types in SELF drops it.
        this.orgTypeChangedBoSet = orgTypeChangedRecorder.listChanged().stream()
                .filter(holder -> EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(holder.getNewValue())
                        && EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(holder.getOldValue())
                        || EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(holder.getOldValue())
                        && EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(holder.getNewValue()))
                .map(FieldChangeHolder::getId).collect(Collectors.toSet());
    }

    /**
     * With no entries passed, the constructor loads them through QueryHelper using the bill's id.
     */
    public static BillData createBillBo(DynamicObject bill) {
        return new BillData(bill, null);
    }

    public static BillData createBillBo(DynamicObject bill,DynamicObject[] entryOrg) {
        return new BillData(bill, entryOrg);
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public DynamicObject getCreator() {
        return creator;
    }

    public long getBillId() {
        return bill.getLong("id");
    }

    public FieldChangeRecorder<Long> getBelongCompanyChangedRecorder() {
        return belongCompanyChangedRecorder;
    }

    public List<DynamicObject> getAddEntry() {
        return this.entryBo.addEntry;
    }

    public List<DynamicObject> getInfoEntry() {
        return this.entryBo.changeInfoEntry;
    }

    public List<DynamicObject> getParentEntry() {
        return this.entryBo.changeParentEntry;
    }

    public List<DynamicObject> getDisableEntry() {
        return this.entryBo.disableEntry;
    }

    public List<DynamicObject> getAllEntry() {
        return Stream.of(entryBo.addEntry,
                entryBo.changeInfoEntry,
                entryBo.changeParentEntry,
                entryBo.disableEntry).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * This and the four per-group set getters return read-only views of the sets built at
     * construction.
     */
    public Set<Long> getOrgTypeChangedBoSet() {
        return Collections.unmodifiableSet(orgTypeChangedBoSet);
    }

    public Set<Long> getAddBoSet() {
        return Collections.unmodifiableSet(this.entryBo.addSet);
    }

    public Set<Long> getInfoBoSet() {
        return Collections.unmodifiableSet( this.entryBo.infoSet);
    }

    public Set<Long> getParentBoSet() {
        return Collections.unmodifiableSet(this. entryBo.parentSet);
    }

    public Set<Long> getDisableBoSet() {
        return Collections.unmodifiableSet(this.entryBo.disableSet);
    }

    /**
     * Builds a new union of the four sets, so a bo that appears in several change groups is
     * counted once.
     */
    public Set<Long> getAllBoSet() {
        return Stream.of(entryBo.addSet,
                entryBo.infoSet,
                entryBo.parentSet,
                entryBo.disableSet)
                .flatMap(Collection::stream).collect(Collectors.toSet());
    }

    public String getBillType() {
        return this.bill.getString("billtype");
    }

    /**
     * The map is built on first call over all entries. Collectors.toMap throws
     * IllegalStateException if the same boid appears in two entries, even in different groups, and
     * a bo that is not in the bill gives null.
     */
    private DynamicObject getEntryOrg(long bo) {
        if(boVsEntryOrg == null) {
            this.boVsEntryOrg = getAllEntry().stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy));
        }
        return boVsEntryOrg.get(bo);
    }

    /**
     * Reads the entry's "bsed" date; a bo that has no entry in this bill leads to a
     * NullPointerException.
     */
    public Date getEntryOrgEffectDate(long bo) {
        return getEntryOrg(bo).getDate("bsed");
    }

}
