// Stand-in for the HR history model's batch parameter: several entities' version rows stored in one call.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class HisVersionParamListBo {
    private List<HisVersionParamBo> listHisVersionParamBo = new ArrayList<>();
    private boolean atomicTrans;
    private long eventId;

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
}
