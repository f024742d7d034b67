/*
 * Runs SynPlatform2HrHelper.synTransfer with the task's beforeDays parameter converted to an int,
 * and logs the start, the end and the elapsed milliseconds around the call.
 */
package kd.hr.homs.business.service.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;

/**
 * 定时任务：从平台同步组织到HR.
 */
public class SynOrgUnitTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SynOrgUnitTask.class);

    private static final String BEFORE_DAYS = "beforeDays";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("SynOrgUnitTask start: {}", this.getClass().getName());
        long startTime = System.currentTimeMillis();
        synOrgUnitTask(map);
        LOG.info("SynOrgUnitTask end, cost time {} ms", System.currentTimeMillis() - startTime);
    }

    private void synOrgUnitTask(Map<String, Object> map) {
        // beforeDays must be present and numeric: a missing value throws NullPointerException on
        // toString, a non-integer string throws NumberFormatException, and neither is caught here.
        SynPlatform2HrHelper.synTransfer(Integer.parseInt(map.get(BEFORE_DAYS).toString()));
    }
}
