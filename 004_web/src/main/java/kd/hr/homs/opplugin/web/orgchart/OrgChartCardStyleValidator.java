/*
 * Validates each card style in a batch. It must have at least one org scope entry and one card
 * entry, its name may not contain any separator character, and no other enabled card style in the
 * same card dimension may share its name. Every failure adds a fatal error. The checks are
 * independent, so one entity can collect several messages. The separator pattern is built once
 * from the character array when the class loads.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgChartCardStyleValidator extends HRDataBaseValidator {

    /**
     * The error text at the name check lists these characters separately, so a change here must
     * also be made there.
     */
    private static final char[] SPECIAL_SEPARATORS = {'!', '_', '/', '\\'};

    private static final Pattern SPECIAL_SEPARATORS_REGEX = buildRegex(SPECIAL_SEPARATORS);

    /**
     * Joins each character, escaped with a backslash and followed by "+", into an alternation; '!'
     * and '_' alone would give \!+|\_+. The backslash character becomes \\+, a literal backslash.
     */
    private static Pattern buildRegex(char[] separators) {
        final StringBuilder stringBuffer = new StringBuilder();
        for (int i = 0; i < separators.length; i++) {
            stringBuffer.append('\\').append(separators[i]).append('+');
            if (i < separators.length - 1) {
                stringBuffer.append('|');
            }
        }
        return Pattern.compile(stringBuffer.toString());
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        validateCardStyle(dataEntities);
    }

    private void validateCardStyle(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection orgentryentity =
                    dataEntity.getDataEntity().getDynamicObjectCollection("orgentryentity");
            DynamicObjectCollection cardentryentity =
                    dataEntity.getDataEntity().getDynamicObjectCollection("cardentryentity");
            // All three checks run for every entity even after one fails, so the user sees every
            // problem at once.
            validateOrgentryentity(orgentryentity, dataEntity);
            validateCardentryentity(cardentryentity, dataEntity);
            validateCardNameEffective(dataEntity);
        }
    }

    private void validateCardNameEffective(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        String localeValue = dy.getString("name");
        // An empty name skips both the separator check and the duplicate name check.
        if (HRStringUtils.isNotEmpty(localeValue)) {
            Matcher matcher = SPECIAL_SEPARATORS_REGEX.matcher(localeValue);
            // find searches anywhere in the name, so one separator such as "a/b" is enough to
            // fail.
            if (matcher.find()) {
                String message =ResManager.loadKDString("卡片样式名称不允许有特殊的分隔符（!_/\\），请修改", "OrgChartCardStyleValidator_2", "odc-homs-opplugin", new Object[]{});
                this.addFatalErrorMessage(dataEntity,message);
            }
            String name = dy.getString("name");
            // Looks only at enabled card styles with the same name in the same card dimension;
            // disabled ones may share the name.
            QFilter fieldFilter = new QFilter("enable", "=", "1").and(new QFilter("name", "=", name));
            fieldFilter.and(new QFilter("carddimension", "=", dy.getLong("carddimension.id")));
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
            DynamicObject objColl = helper.queryOne("id,name", new QFilter[]{fieldFilter});
            // Passes when there is no match or when the match is the entity itself. Re-saving id 7
            // and finding id 7 passes; finding id 8 fails.
            boolean success = objColl == null || dy.getLong("id") == objColl.getLong("id");
            if (!success) {
                String message =ResManager.loadKDString("与同一卡片维度下启用的卡片样式名称不能重复", "OrgChartCardStyleValidator_3", "odc-homs-opplugin", new Object[]{});
                this.addFatalErrorMessage(dataEntity,message);
            }
        }
    }

    private void validateCardentryentity(DynamicObjectCollection cardentryentity, ExtendedDataEntity dataEntity) {
        // An empty card entry collection means no card layout is set, so the save is rejected.
        if (cardentryentity.isEmpty()) {
            String message = ResManager.loadKDString("请设置卡片样式。",
                    "OrgChartCardStyleValidator_0",
                    "odc-homs-opplugin",
                    new Object[]{});
            addFatalErrorMessage(dataEntity, message);
        }
    }

    private void validateOrgentryentity(DynamicObjectCollection orgentryentity, ExtendedDataEntity dataEntity) {
        // An empty org entry collection means no applicable org scope, so the record is rejected.
        if (orgentryentity.isEmpty()) {
            String message = ResManager.loadKDString("请添加适用组织范围",
                    "OrgChartCardStyleValidator_1",
                    "odc-homs-opplugin",
                    new Object[]{});
            addFatalErrorMessage(dataEntity, message);
        }
    }

}
