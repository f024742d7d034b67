// Stand-in for the HR history model's batch answer: what was stored, per entity.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class BatchVersionChangeRespData {
    private final List<VersionChangeRespData> versionChangeRespDataList;

    public BatchVersionChangeRespData(List<VersionChangeRespData> versionChangeRespDataList) {
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }
}
