// Stand-in for the position module's application for positions effective before today: stored as for today's, the history model cutting the versions at that date.
package kd.hrmp.hbpm.business.application.impl.position;

public class PreviousPositionServiceApplication extends PositionServiceApplicationImpl {
}
