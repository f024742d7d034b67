// Stand-in for the sibling org module's log utility: logs which entities and how many version rows go to the history model.
package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class LogUtil {
    private final Log log;

    public LogUtil(Log log) {
        this.log = log;
    }

    public void infoHisVersion(List<HisVersionParamBo> versions) {
        for (HisVersionParamBo version : versions) {
            int n = version.getHisDyns() == null ? 0 : version.getHisDyns().length;
            log.info("his version " + version.getEntityNumber() + ": " + n + " rows");
        }
    }
}
