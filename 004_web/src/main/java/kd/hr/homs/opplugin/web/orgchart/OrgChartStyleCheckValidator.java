/*
 * Runs only for save and enable. It rejects chart styles whose name matches an enabled record of
 * the same entity, repeats within the batch, or contains a separator character. Batch names are
 * gathered once, grouped to count repeats, and used in one query for enabled records. The position
 * chart style entity looks only at dimension 1110, and every other entity excludes it. Failures
 * are added as ordinary errors, not fatal ones, and each entity gets at most one name error.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgChartStyleCheckValidator extends HRDataBaseValidator {

    /**
     * A character class matching '!', '_', '/', a backslash, or the full-width '！'.
     */
    private static final String SPECIAL_REGEX = "[!_/\\\\！]";

    @Override
    public void validate() {
        // Base validation always runs; other operations stop there.
        super.validate();
        String operateKey = getOperateKey();
        if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("enable", operateKey)) {
            saveAndEnableValidate(operateKey);
        }
    }

    /**
     * 新增或启用
     */
    private void saveAndEnableValidate(String operateKey) {
        // Entities with an empty name are left out, so they neither cause nor suffer a duplicate.
        List<String> nameList = Arrays.asList(dataEntities).stream()
                .filter(dy -> HRStringUtils.isNotEmpty(dy.getDataEntity().getString("name")))
                .map(item -> item.getDataEntity().getString("name")).collect(Collectors.toList());
        // Maps each name to its occurrences in the batch; ["A","A","B"] gives A with two entries,
        // and more than one entry means a batch duplicate.
        Map<String, List<String>> nameMapList = nameList.stream().collect(Collectors.groupingBy(item -> item));
        QFilter fieldFilter = new QFilter("enable", "=", "1").and(new QFilter("name", "in", nameList));
        if (HRStringUtils.equals("homs_position_chartstyle", entityKey)) {
            fieldFilter.and(new QFilter("crtstydimension.fbasedataid", "=", Long.parseLong("1110")));
        } else {
            fieldFilter.and(new QFilter("crtstydimension.fbasedataid", "!=", Long.parseLong("1110")));
        }
        DynamicObjectCollection objColl = QueryServiceHelper.query(entityKey, "id,name,crtstydimension", new QFilter[]{fieldFilter});
        // The message is chosen once per operation: the enable wording or the save wording.
        String errorMsg = HRStringUtils.equals("enable", operateKey) ? ResManager.loadKDString("存在相同名称的数据，不能启用。", "OrgChartStyleCheckValidator_0", "odc-homs-opplugin", new Object[]{}) : ResManager.loadKDString("“名称”已存在，请修改！", "OrgChartStyleCheckValidator_1", "odc-homs-opplugin", new Object[]{});
        Map<String, DynamicObject> nameMap;
        if (objColl != null && objColl.size() > 0) {
            // When several enabled records share a name, the merge function keeps the first.
            nameMap = objColl.stream().collect(Collectors.toMap(item -> item.getString("name"), item -> item, (v1, v2) -> v1));
        } else {
            nameMap = new HashMap<>();
        }
        checkName(operateKey, nameMapList, nameMap, errorMsg);
    }

    private void checkName(String operateKey, Map<String, List<String>> nameMapList, Map<String, DynamicObject> nameMap, String errorMsg) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String enable = obj.getString("enable");
            // Enabling a record that is already enabled is not checked again.
            if (HRStringUtils.equals("enable", operateKey) && HRStringUtils.equals(enable, "1")) {
                continue;
            }
            String name = obj.getString("name");
            if (HRStringUtils.isNotEmpty(name)) {
                long id = obj.getLong("id");
                DynamicObject dynamicObject = nameMap.get(name);
                // get(name) is never null here because every non-empty name went into the
                // grouping. Saving id 10 named "X" fails when enabled record 12 is already named
                // "X".
                if ((dynamicObject != null && id != dynamicObject.getLong("id")) || nameMapList.get(name).size() > 1) {
                    this.addErrorMessage(dataEntity, errorMsg);
                } else {
                    // The separator check runs only when the name does not clash, so an entity
                    // never gets both messages.
                    final Pattern pattern = Pattern.compile(SPECIAL_REGEX);
                    final Matcher matcher = pattern.matcher(name);
                    if (matcher.find()) {
                        String message = ResManager.loadKDString("结构图样式名称不允许有特殊的分隔符(!_/\\)，请修改", "OrgChartStyleCheckValidator_2", "odc-homs-opplugin", new Object[]{});
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
        }
    }
}
