/*
 * Blocks enabling a card style when its name is already used in the same card dimension. The name
 * may be held by a stored enabled style or by another style enabled in the same operation. Rows
 * already enabled or without a name are ignored. The rest are grouped by dimension and name, and
 * each row is then checked against its group size and a query of stored enabled styles.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 启用卡片样式校验：同一卡片维度下启用的卡片样式名称不能重复
 */
public class OrgChartCardStyleEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        validateCardNameEnable(dataEntities);
    }

    /**
     * 名称与已启用的卡片样式、或本次一起启用的卡片样式重复时不能启用
     */
    private void validateCardNameEnable(ExtendedDataEntity[] dataEntities) {
        // Styles that are already enabled are skipped; the rest are grouped by card dimension and
        // name, so a name enabled twice in one batch is caught as well.
        Map<String, List<ExtendedDataEntity>> keyToEntities = Arrays.stream(dataEntities)
                .filter(dataEntity -> !"1".equals(dataEntity.getDataEntity().getString("enable")))
                .filter(dataEntity -> HRStringUtils.isNotEmpty(dataEntity.getDataEntity().getString("name")))
                .collect(Collectors.groupingBy(this::getNameKey));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
        for (List<ExtendedDataEntity> sameNameEntities : keyToEntities.values()) {
            for (ExtendedDataEntity dataEntity : sameNameEntities) {
                DynamicObject dy = dataEntity.getDataEntity();
                // Only enabled styles of the same card dimension other than the style itself
                // count as duplicates.
                QFilter fieldFilter = new QFilter("enable", "=", "1").and(new QFilter("name", "=", dy.getString("name")));
                fieldFilter.and(new QFilter("carddimension", "=", dy.getLong("carddimension.id")));
                // Leaving out the row's own id keeps a style from matching its own stored record.
                fieldFilter.and(new QFilter("id", "!=", dy.getLong("id")));
                // Only ids are fetched, since any hit at all counts as a duplicate.
                DynamicObject[] enabledStyles = helper.queryOriginalArray("id", new QFilter[]{fieldFilter});
                // Either condition fails every row in the group. For example, two rows named Blue
                // in dimension 5 both get the error, even when no stored style under that name is
                // enabled.
                if (sameNameEntities.size() > 1 || enabledStyles.length > 0) {
                    String message = ResManager.loadKDString("与同一卡片维度下启用的卡片样式名称不能重复，不能%s。",
                            "OrgChartCardStyleEnableValidator_0",
                            "odc-homs-opplugin",
                            new Object[]{this.getOperationName()});
                    addFatalErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * The key is the dimension id, an underscore and the name, so dimension 5 with name Blue gives
     * 5_Blue.
     */
    private String getNameKey(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        return dy.getLong("carddimension.id") + "_" + dy.getString("name");
    }
}
