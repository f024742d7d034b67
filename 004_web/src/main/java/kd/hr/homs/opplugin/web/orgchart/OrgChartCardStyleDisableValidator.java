/*
 * Checks a batch of card styles before a disable-type operation and blocks any that chart style
 * entries still reference, or that are flagged as system preset. validate runs the reference check
 * first and then the preset check, and both always run. Each check gathers the batch ids, runs one
 * query, and adds a fatal error to every matching entity, with the operation name inserted into
 * the message. An entity that is both referenced and preset therefore receives two errors.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 停用卡片样式校验
 */
public class OrgChartCardStyleDisableValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // The same entity array and operation name go to both checks, so their messages name the
        // same action.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        validateCardStyleDisable(dataEntities, this.getOperationName());
        validateIssyspreset(dataEntities, this.getOperationName());
    }

    /**
     * 预置数据不能停用
     */
    private void validateIssyspreset(ExtendedDataEntity[] dataEntities, String operationName) {
        List<Long> cardids = Arrays.stream(dataEntities).map(
                extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id")
        ).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
        QFilter idFilter = new QFilter("id", "in", cardids);
        // The preset flag is compared with the character '1', so only rows flagged as preset come
        // back.
        QFilter issyspresetFilter = new QFilter("issyspreset", "=", '1');
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("issyspreset, number, id",
                // 预置数据不能停用
                idFilter.and(issyspresetFilter).toArray());
        // No preset card style in the batch means there is nothing to report.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Ids of the preset rows found; each batch entity is matched against this list by its own
        // id.
        List<Long> collect = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            long id = dy.getLong("id");
            if (collect.contains(id)) {
                String message = ResManager.loadKDString("该卡片样式为预置数据不能%s。",
                        "OrgChartCardStyleDisableValidator_1",
                        "odc-homs-opplugin",
                        new Object[]{operationName});
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * 被结构图样式引用的卡片样式不能停用
     */
    private void validateCardStyleDisable(ExtendedDataEntity[] dataEntities, String operationName) {
        List<Long> cardids = Arrays.stream(dataEntities).map(
                extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id")
        ).collect(Collectors.toList());
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fcardstyleid from t_homs_chartstyleentry where fcardstyleid in (");
        // Appends one "?," per id and then drops the trailing comma, so ids [5, 9] give "in
        // (?,?)", which matches the bound parameter array element for element.
        cardids.forEach(cardstyleid1 -> selectSql.append('?').append(','));
        selectSql.deleteCharAt(selectSql.length() - 1);
        selectSql.append(')');
        // Runs on the "haos" route and binds the ids in list order as the placeholder values.
        DataSet rs = HRDBUtil.queryDataSet("t_homs_chartstyleentry", new DBRoute("haos"),
                selectSql.toString(), cardids.toArray(new Long[0]));
        Iterator<Row> iterator = rs.iterator();
        List<Long> usingCards = new ArrayList<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // A card style used by several chart style entries appears once per entry, which is
            // harmless because only membership is tested below.
            Long cardstyleid = row.getLong("fcardstyleid");
            usingCards.add(cardstyleid);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cardStyle = dataEntity.getDataEntity();
            // 如果被引用
            if (usingCards.contains(cardStyle.getLong("id"))) {
                String message = ResManager.loadKDString("该卡片样式已被结构图样式引用不能%s。",
                        "OrgChartCardStyleDisableValidator_0",
                        "odc-homs-opplugin",
                        new Object[]{operationName});
                // Fatal, so the referenced card style is rejected for this operation.
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }
}
