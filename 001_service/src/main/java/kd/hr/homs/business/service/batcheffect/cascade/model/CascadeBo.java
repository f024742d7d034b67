/*
 * Carries the data handed between steps for one record: its id, pid, position index, struct number
 * and effect range, plus three lists of cascade models (company, long number with level, and sort
 * code), each covering part of the timeline. filterAndResetDateRange trims those lists to a new
 * date window. overlapVersion swaps changed models into the matching list in place. clone copies
 * the three lists model by model.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 不同插件间传递的基础数据
 *
 */
public class CascadeBo{
    private long id;

    private long pid;

    private LocalDateRange effectRange;

    private int index;

    private String structNumber;

    /**
     * masterList, structList and sortCodeList start as null; filterAndResetDateRange and clone
     * dereference all three, so each must be set before those calls.
     */
    private List<MasterCascadeModel> masterList;

    private List<StructCascadeModel> structList;

    private List<SortCodeCascadeModel> sortCodeList;

    /**
     * Unlike the model lists, this starts as an empty mutable list, so callers can add to it
     * without first calling the setter.
     */
    private List<CascadeModel> changedList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    public List<MasterCascadeModel> getMasterList() {
        return masterList;
    }

    public void setMasterList(List<MasterCascadeModel> masterList) {
        this.masterList = masterList;
    }

    public List<StructCascadeModel> getStructList() {
        return structList;
    }

    public void setStructList(List<StructCascadeModel> structList) {
        this.structList = structList;
    }

    public List<SortCodeCascadeModel> getSortCodeList() {
        return sortCodeList;
    }

    public void setSortCodeList(List<SortCodeCascadeModel> sortCodeList) {
        this.sortCodeList = sortCodeList;
    }

    public List<CascadeModel> getChangedList() {
        return changedList;
    }

    public void setChangedList(List<CascadeModel> changedList) {
        this.changedList = changedList;
    }

    /**
     * Keeps only models whose range overlaps newDateRange and clips each kept range to its
     * intersection with the window. A model that does not overlap is dropped. The clipping happens
     * through peek on the existing model objects, so any other holder of the same instances sees
     * the new ranges; only the lists themselves are new.
     */
    public void filterAndResetDateRange(LocalDateRange newDateRange){
        this.masterList = this.masterList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(newDateRange))
                .peek(cascadeModel -> cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(newDateRange)))
                .collect(Collectors.toList());

        this.structList = this.structList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(newDateRange))
                .peek(cascadeModel -> cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(newDateRange)))
                .collect(Collectors.toList());

        this.sortCodeList = this.sortCodeList.stream().filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(newDateRange))
                .peek(cascadeModel -> cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(newDateRange)))
                .collect(Collectors.toList());
    }

    /**
     * Routes each changed model to the list of its own type by instanceof; anything else,
     * including the plain EMPTY model, is skipped.
     */
    public void overlapVersion(List<CascadeModel> changedCascadeModelList){
        changedCascadeModelList.forEach(changedCascadeModel ->{
            if (changedCascadeModel instanceof MasterCascadeModel){
                overlap(this.masterList,changedCascadeModel);
            }else if (changedCascadeModel instanceof StructCascadeModel){
                overlap(this.structList,changedCascadeModel);
            }
            else if (changedCascadeModel instanceof SortCodeCascadeModel){
                overlap(this.sortCodeList,changedCascadeModel);
            }
        });
    }

    /**
     * Replaces the first element equal to the changed model, so the replacement keeps its position
     * in the list. Equality here means same class, vid and effect range. When nothing matches, the
     * list is left as it was. The cast is unchecked and relies on the caller pairing each list
     * with a model of the same type.
     */
    private <T> void overlap(List<T> cascadeModelList,CascadeModel changedCascadeModel){
        for (int i = 0; i < cascadeModelList.size(); i++) {
            if (cascadeModelList.get(i).equals(changedCascadeModel)){
                cascadeModelList.set(i,(T) changedCascadeModel);
                break;
            }
        }
    }

    /**
     * Each model in the three lists is cloned into new lists. The copy's other fields are not
     * carried over and keep their defaults, so changedList starts empty.
     */
    @Override
    public CascadeBo clone() {
        CascadeBo cascadeBo = new CascadeBo();
        cascadeBo.masterList = this.masterList.stream().map(MasterCascadeModel::clone).collect(Collectors.toList());
        cascadeBo.structList = this.structList.stream().map(StructCascadeModel::clone).collect(Collectors.toList());
        cascadeBo.sortCodeList = this.sortCodeList.stream().map(SortCodeCascadeModel::clone).collect(Collectors.toList());
        return cascadeBo;
    }
}
