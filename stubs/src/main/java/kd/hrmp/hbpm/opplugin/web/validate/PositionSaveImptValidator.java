// Stand-in for the position module's import check for new positions: admin org and number given, the number used by no other position.
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import standin.DataStore;

/**
 * Every row needs an admin org and a number. A current row's number must not belong to another
 * stored position (current hbpm_positionhr rows of another boid) nor to another current row of
 * the same import.
 */
public class PositionSaveImptValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        Map<String, Integer> numbersInImport = new HashMap<>();
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            if (isCurrent(row) && !row.getString("number").isEmpty()) {
                numbersInImport.merge(row.getString("number"), 1, Integer::sum);
            }
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            String number = row.getString("number");
            if (row.getDynamicObject("adminorg") == null) {
                addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s：行政组织不能为空。",
                        "PositionSaveImptValidator_1", "hrmp-hbpm-opplugin"), number));
            }
            if (number.isEmpty()) {
                addFatalErrorMessage(data, ResManager.loadKDString("职位编码不能为空。", "PositionSaveImptValidator_2", "hrmp-hbpm-opplugin"));
                continue;
            }
            if (!isCurrent(row)) {
                continue;
            }
            long bo = row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id");
            boolean usedInStore = false;
            for (DynamicObject stored : DataStore.select("hbpm_positionhr", new QFilter("number", "=", number),
                    new QFilter("iscurrentversion", "=", "1"))) {
                long storedBo = stored.getLong("boid") != 0L ? stored.getLong("boid") : stored.getLong("id");
                usedInStore |= storedBo != bo;
            }
            if (usedInStore || numbersInImport.getOrDefault(number, 0) > 1) {
                addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s：编码已存在，请修改。",
                        "PositionSaveImptValidator_3", "hrmp-hbpm-opplugin"), number));
            }
        }
    }

    private static boolean isCurrent(DynamicObject row) {
        return "true".equals(row.getString("iscurrentversion")) || "1".equals(row.getString("iscurrentversion"));
    }
}
