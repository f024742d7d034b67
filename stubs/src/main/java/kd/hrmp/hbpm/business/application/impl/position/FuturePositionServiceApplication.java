// Stand-in for the position module's application for positions effective after today: as for today's, but current rows keep showing what is in effect today.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Collection;

public class FuturePositionServiceApplication extends PositionServiceApplicationImpl {
    /** A record with a version in effect today keeps it on its current row; a new record shows its future version. */
    @Override
    protected void afterVersionChange(String entity, Collection<Long> boIds) {
        mirrorToday(entity, boIds);
    }
}
