/*
 * Validates imported admin-org rows and reports errors per row. validate loads, once, the current
 * and initialized org detail versions that match any row's number, boid or parent boid. It passes
 * them to one FastchgImportValidateHelper, which gathers error messages by row index across all
 * checks. The save key runs the row checks for new orgs and the new-number check, and any other
 * key runs the number lookup and the effective-date check. The parent, four-level and cycle checks
 * run for both. reportErrors then posts each row's messages as one error on that row.
 */
package kd.hr.homs.opplugin.web.impo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.orgfast.FastchgImportValidateHelper;

/**
 * 行政组织导入校验：暂存（save，新设组织）与实际生效（confirmchangenoaudit，组织变动）时，
 * 按 FastchgImportValidateHelper 的规则校验导入行，并把每行的错误报到该行上
 */
public class AdmingorgImportValidator extends HRCoreBaseBillValidator {
    private static final Log LOG = LogFactory.getLog(AdmingorgImportValidator.class);

    private static final String OP_SAVE = "save";

    @Override
    public void validate() {
        // Start and end are logged as epoch milliseconds, so their difference is the validation
        // time.
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator validate start time is: %s", System.currentTimeMillis()));
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no rows there is nothing to query or check, and no error is added.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String operateKey = this.getOperateKey();
        // The helper holds the rows and fills the error map that reportErrors reads at the end.
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(dataEntities);
        // 库里的行政组织：导入行本身及其上级
        DynamicObject[] dysInDB = queryOrgsInDB(dataEntities);

        // 名称校验，暂存时同时补排序号
        helper.checkOrgNameEffectiveness(operateKey);
        // Only "save" takes the new-org path; any other key, such as confirmchangenoaudit, is
        // treated as a change to existing orgs.
        if (OP_SAVE.equals(operateKey)) {
            // 新设组织：逐行校验
            checkAddRows(helper, dataEntities, operateKey);
            // 新设组织编码校验
            helper.checkNewImportOrgNumber();
        } else {
            // 变动组织：按编码找到库里的组织并逐行校验
            helper.checkOrgNumberEffectiveness(dataEntities, dysInDB, operateKey);
            // 生效日期不可早于调整内容当前的生效日期
            helper.checkEffdt(dataEntities, getOrgBaseInfoBsedMap(dataEntities, dysInDB));
        }
        // 上级行政组织校验
        helper.checkParentOrgEffectiveness(dysInDB, operateKey);
        // 4级模式校验
        helper.check4Model(operateKey);
        // 上下级成环校验
        helper.checkAffiliation();

        // Errors are posted only after every check has run, so a row with several failures gets
        // one combined message.
        reportErrors(dataEntities, helper.getErrorMap());
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator validate end time is: %s", System.currentTimeMillis()));
    }

    /**
     * 新设组织的逐行校验：主管责任单位与成立日期、基础资料、文本长度、组织类型、工作地
     */
    private void checkAddRows(FastchgImportValidateHelper helper, ExtendedDataEntity[] dataEntities, String operateKey) {
        // Rows with no value give id 0, which matches nothing and so adds nothing.
        Map<Long, DynamicObject> companyareas = Arrays.stream(helper.getCompanyareasAndCityAndworkPlace(dataEntities, "bd_country", "companyarea.id", "id"))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (oldV, newV) -> newV));
        // Maps each division id to its country id so the company-area check can test a city
        // against the row's country; on duplicate ids the last row wins.
        Map<Long, Long> citys = Arrays.stream(helper.getCompanyareasAndCityAndworkPlace(dataEntities, "bd_admindivision", "city.id", "id, country.id"))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("country.id"), (oldV, newV) -> newV));
        List<Long> workplaces = Arrays.stream(helper.getCompanyareasAndCityAndworkPlace(dataEntities, "hbss_workplace", "workplace.id", "id"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            // rowIndex is the data entity index, the same key reportErrors uses to look up the
            // row's errors.
            helper.checkOrgAndBsed(dataEntity, rowIndex);
            // The scene check reads the scene's name, so a row without a scene skips it.
            if (dataEntity.getDynamicObject("changescene") != null) {
                helper.checkBasedataInBU(dataEntity, rowIndex, operateKey);
            }
            helper.checkTextOverLength(dataEntity, rowIndex);
            helper.checkAdminorgtype(dataEntity, rowIndex);
            helper.checkCompanyarea(dataEntity, rowIndex, companyareas, citys, workplaces);
        }
    }

    /**
     * 查询库里当前版本的行政组织：按导入行的编码、boid 及上级组织 boid
     */
    private DynamicObject[] queryOrgsInDB(ExtendedDataEntity[] dataEntities) {
        Set<String> numbers = new HashSet<>(dataEntities.length);
        // Sized for two boids per row: the row's own boid and its parent's.
        Set<Long> boids = new HashSet<>(dataEntities.length * 2);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            numbers.add(dataEntity.getString("number"));
            boids.add(dataEntity.getLong("boid"));
            boids.add(dataEntity.getLong("parentorg.boid"));
        }
        // Rows without a boid or parent add 0, which is removed so the boid filter holds only real
        // ids.
        boids.remove(0L);
        // A DB org matches by number or by boid, and the other two filters must also hold, so only
        // current versions with initstatus 2 load.
        QFilter orgFilter = new QFilter("number", "in", numbers).or(new QFilter("boid", "in", boids));
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        // Disabled orgs are kept; the helper tells them apart by "enable".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        return helper.loadDynamicObjectArray(new QFilter[]{orgFilter, iscurrentversionFilter, initstatusFilter});
    }

    /**
     * 导入行对应组织的当前生效版本，key：boid
     */
    private Map<Long, DynamicObject> getOrgBaseInfoBsedMap(ExtendedDataEntity[] dataEntities, DynamicObject[] dysInDB) {
        Set<Long> boids = Arrays.stream(dataEntities).map(ex -> ex.getDataEntity().getLong("boid")).collect(Collectors.toSet());
        // Keeps only DB orgs that are import rows themselves. For example, a row with boid 5 and
        // parent 9 loads both 5 and 9, but only 5 enters the map; on duplicates the last wins.
        return Arrays.stream(dysInDB)
                .filter(dy -> boids.contains(dy.getLong("boid")))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (oldV, newV) -> newV));
    }

    /**
     * 每行的错误合成一条提示报到该行
     */
    private void reportErrors(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorMap) {
        // No errors means no row gets a message.
        if (CollectionUtils.isEmpty(errorMap)) {
            return;
        }
        // Each message carries its own trailing separator, so they are joined as they are.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            List<String> errors = errorMap.get(extendedDataEntity.getDataEntityIndex());
            if (!CollectionUtils.isEmpty(errors)) {
                this.addErrorMessage(extendedDataEntity, String.join("", errors));
            }
        }
    }
}
