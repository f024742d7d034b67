// Stand-in for the position module's dark position application contract.
package kd.hrmp.hbpm.business.application.position;

import java.util.List;

public interface IDarkPositionApplication {
    void disableDarkPosition(List<Long> positionIds);

    void enableDarkPosition(List<Long> positionIds);
}
