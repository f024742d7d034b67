// Stand-in for the HR history model: stores new version rows in the in-memory store and closes the versions they replace.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.DataStore;
import standin.Types;

/**
 * The model: every record (bo) has one current row (id == boid, iscurrentversion true, sourcevid =
 * the version it mirrors) and version rows (own id, boid, iscurrentversion false, bsed..bsled,
 * datastatus "1" or, once ended before today, "2").
 * <ul>
 * <li>A row ending 2999-12-31 opens a new version of its bo from its bsed: versions starting
 * earlier are cut to end the day before, versions starting on or after it are removed, the row is
 * stored as a new version (new id) and copied onto the current row.</li>
 * <li>Any other row is a past version: stored under its id (replacing that version), or under a new
 * id when it has none or carries the bo's own id.</li>
 * </ul>
 * Open rows are handled before past rows, so a past row may rewrite a version just cut.
 */
public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        List<VersionChangeRespData> result = new ArrayList<>();
        for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
            result.add(change(param.getEntityNumber(), param.getHisDyns()));
        }
        return new HisResponse<>(new BatchVersionChangeRespData(result));
    }

    /** Stores the rows of one entity as described above; answers with the rows stored. */
    public static VersionChangeRespData change(String entity, DynamicObject[] rows) {
        List<DynamicObject> stored = new ArrayList<>();
        Date end = HisEffDateCommonService.getInstance().getDate2999(null);
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (end.equals(row.getDate("bsled"))) {
                    stored.addAll(openVersion(entity, row));
                }
            }
            for (DynamicObject row : rows) {
                if (!end.equals(row.getDate("bsled"))) {
                    stored.add(pastVersion(entity, row));
                }
            }
        }
        return new VersionChangeRespData(entity, stored.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> openVersion(String entity, DynamicObject row) {
        long bo = boOf(row);
        Date bsed = row.getDate("bsed");
        for (DynamicObject old : DataStore.select(entity, new QFilter("boid", "=", bo), new QFilter("iscurrentversion", "=", "0"))) {
            Date oldBsed = old.getDate("bsed");
            Date oldBsled = old.getDate("bsled");
            if (bsed == null || (oldBsled != null && HRDateTimeUtils.dayBefore(oldBsled, bsed))) {
                continue;
            }
            if (oldBsed != null && HRDateTimeUtils.dayBefore(oldBsed, bsed)) {
                old.set("bsled", HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(bsed), -1));
                old.set("datastatus", statusOf(old));
                DataStore.save(old);
            } else {
                DataStore.delete(entity, Collections.singletonList(old.getPkValue()));
            }
        }
        DynamicObject version = copyOf(entity, row);
        version.set("id", DataStore.nextId());
        version.set("boid", bo);
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("datastatus", statusOf(version));
        DataStore.save(version);

        DynamicObject current = copyOf(entity, row);
        current.set("id", bo);
        current.set("boid", bo);
        current.set("iscurrentversion", Boolean.TRUE);
        current.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        current.set("sourcevid", version.getPkValue());
        DataStore.save(current);
        List<DynamicObject> stored = new ArrayList<>();
        stored.add(current);
        stored.add(version);
        return stored;
    }

    private static DynamicObject pastVersion(String entity, DynamicObject row) {
        long bo = boOf(row);
        DynamicObject version = copyOf(entity, row);
        long id = row.getLong("id");
        if (id == 0L || id == bo) {
            version.set("id", DataStore.nextId());
        }
        version.set("boid", bo);
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("datastatus", statusOf(version));
        DataStore.save(version);
        return version;
    }

    /** The row's boid; a row without one starts a new record under its own id, or a new id. */
    private static long boOf(DynamicObject row) {
        long bo = row.getLong("boid");
        if (bo == 0L) {
            bo = row.getLong("id");
        }
        if (bo == 0L) {
            bo = DataStore.nextId();
        }
        row.set("boid", bo);
        return bo;
    }

    private static DynamicObject copyOf(String entity, DynamicObject row) {
        DynamicObject copy = new DynamicObject(Types.main(entity));
        HRDynamicObjectUtils.copy(row, copy);
        return copy;
    }

    private static String statusOf(DynamicObject version) {
        Date bsled = version.getDate("bsled");
        return bsled != null && HRDateTimeUtils.dayBefore(bsled, new Date())
                ? EnumHisDataVersionStatus.INVALIDED.getStatus() : EnumHisDataVersionStatus.EFFECTING.getStatus();
    }
}
