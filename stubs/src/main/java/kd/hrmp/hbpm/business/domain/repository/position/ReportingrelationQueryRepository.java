// Stand-in for the position module's reporting relation repository: a work role's relations (hbpm_reportingrelation) now or on a date, from the store.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

public class ReportingrelationQueryRepository {
    private static final String RELATION = "hbpm_reportingrelation";
    private static final ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();

    public static ReportingrelationQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The enabled relation versions of the roles in effect on the day (null: today). */
    public List<DynamicObject> queryChangeRelationhis(List<Long> workRoleIds, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        return DataStore.select(RELATION, new QFilter("role", "in", workRoleIds), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("enable", "=", "1"), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day));
    }

    /** The roles' enabled relations as they stand (current rows). */
    public List<DynamicObject> queryReportRelationByWorkRoleIds(List<Long> workRoleIds) {
        return DataStore.select(RELATION, new QFilter("role", "in", workRoleIds), new QFilter("iscurrentversion", "=", "1"),
                new QFilter("enable", "=", "1"));
    }
}
