/*
 * Plain holder filled by BillData: four entry lists by change type, and for each list a set of its
 * distinct "adminorg.boid" values.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillEntryData {

    public List<DynamicObject> addEntry;
    public List<DynamicObject> changeInfoEntry;
    public List<DynamicObject> changeParentEntry;
    public List<DynamicObject> disableEntry;

    public Set<Long> addSet;
    public Set<Long> infoSet;
    public Set<Long> parentSet;
    public Set<Long> disableSet;

}
