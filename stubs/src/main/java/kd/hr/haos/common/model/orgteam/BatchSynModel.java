// Stand-in for the sibling org module's org team sync model: the team versions to save and the teams per change scene.
package kd.hr.haos.common.model.orgteam;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BatchSynModel {
    private long eventId;
    private List<DynamicObject> saveList = Collections.emptyList();
    private Map<Long, Long> newOtBoVsStructBo = Collections.emptyMap();
    private List<DynamicObject> newList = Collections.emptyList();
    private List<DynamicObject> statusChgList = Collections.emptyList();
    private List<DynamicObject> chgInfoList = Collections.emptyList();
    private List<DynamicObject> chgParentList = Collections.emptyList();

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public List<DynamicObject> getSaveList() {
        return saveList;
    }

    public void setSaveList(List<DynamicObject> saveList) {
        this.saveList = saveList;
    }

    public Map<Long, Long> getNewOtBoVsStructBo() {
        return newOtBoVsStructBo;
    }

    public void setNewOtBoVsStructBo(Map<Long, Long> newOtBoVsStructBo) {
        this.newOtBoVsStructBo = newOtBoVsStructBo;
    }

    public List<DynamicObject> getNewList() {
        return newList;
    }

    public void setNewList(List<DynamicObject> newList) {
        this.newList = newList;
    }

    public List<DynamicObject> getStatusChgList() {
        return statusChgList;
    }

    public void setStatusChgList(List<DynamicObject> statusChgList) {
        this.statusChgList = statusChgList;
    }

    public List<DynamicObject> getChgInfoList() {
        return chgInfoList;
    }

    public void setChgInfoList(List<DynamicObject> chgInfoList) {
        this.chgInfoList = chgInfoList;
    }

    public List<DynamicObject> getChgParentList() {
        return chgParentList;
    }

    public void setChgParentList(List<DynamicObject> chgParentList) {
        this.chgParentList = chgParentList;
    }
}
