// Stand-in for the position module's org message application contract.
package kd.hrmp.hbpm.business.application.position;

import java.util.List;

public interface IOrgPositionMessageApplication {
    void orgDisablePosition(List<Long> orgIds);

    void orgChangePosition(List<Long> orgIds, String toBeDisable);
}
