/*
 * Validates the cooperation-relation rows of imported organization bills, and only when the
 * "isImport" option variable is true. validate first scans every entity to collect business-org
 * ids and cooperating-team boids. It then loads the per-org batch parameter and the
 * current-version team rows for those boids, and checks each entity's "cooprelentryentity" rows
 * one by one. For each row it checks the relation type and the cooperating team for presence, type
 * rules, duplicates, permission, availability and pending disable bills. Errors pile up on the
 * entity without stopping the scan. The authorized-team result and the pending-disable map are
 * fetched lazily on first use and cached in fields, while chooseAllOrgMap and boIdCoopOrgMap must
 * be filled by validate before any row is checked.
 */
package kd.hr.homs.opplugin.web.impo;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 导入校验
 */
public class CoopOrgInfoImportValidator extends HRCoreBaseBillValidator {
    private static final Log LOG = LogFactory.getLog(CoopOrgInfoImportValidator.class);
    /**
     * Cached permission result, filled the first time a row's permission check reaches it and
     * reused for later rows.
     */
    private AuthorizedOrgTeamResult authorizedOrgResult;
    /**
     * Flag per business-org id from the system parameter; true lets that org's rows skip the team
     * permission check. Loaded only while still null.
     */
    private Map<Long, Boolean> chooseAllOrgMap;
    /**
     * Pending disable entries keyed by team boid, built on first call to getDisableMap.
     */
    private Map<Long, OrgBatchCheckDto> disableMap;

    /**
     * Current-version team rows, rebuilt on each import validation; a boid missing here makes
     * validateOrgTeam report the team as disabled or missing.
     */
    private Map<Long, DynamicObject> boIdCoopOrgMap = null;

    @Override
    public void validate() {
        LOG.info(String.format(Locale.ROOT, "CoopOrgInfoImportValidator validate start time is: %s", System.currentTimeMillis()));
        // 页面保存（isImport为false）的协作组织已换为当前有效的历史版本，只校验导入数据
        if (!Boolean.parseBoolean(getOption().getVariableValue("isImport", "false"))) {
            return;
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> teamBoIdSet = new HashSet<>(dataEntities.length);//协作组织.boid
        Set<Long> buOrgIdSet = new HashSet<>(dataEntities.length);//业务组织.id
        // Must run before the two lookups below, which query with the sets filled here.
        buildData(teamBoIdSet, buOrgIdSet);
        if (chooseAllOrgMap == null) {
            chooseAllOrgMap = SystemParamHelper.getBatchOrgParameter(buOrgIdSet);
        }
        // The collected boids are matched against the id column of current-version rows, so the
        // map is keyed by id and later probed with a row's boid.
        boIdCoopOrgMap = getBoIdCoopOrgMap(teamBoIdSet);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject billDy = extendedDataEntity.getDataEntity();

            DynamicObjectCollection entryCol = billDy.getDynamicObjectCollection("cooprelentryentity");
            //校验：协作关系分录
            checkCoopRelType(extendedDataEntity, entryCol);
        }
        LOG.info(String.format(Locale.ROOT, "CoopOrgInfoImportValidator validate end time is: %s", System.currentTimeMillis()));
    }

    /**
     * 根据协作组织boId,查询出最新版本数据
     */
    private Map<Long, DynamicObject> getBoIdCoopOrgMap(Set<Long> teamBoIdSet) {
        QFilter filter = new QFilter("iscurrentversion", "=", "1").and("id", "in", teamBoIdSet);

        DynamicObjectCollection col = new HRBaseServiceHelper("haos_adminorgteam")
                .queryOriginalCollection("id,enable,initstatus", new QFilter[]{filter});
        // toMap has no merge function here, so two returned rows with the same id would throw
        // IllegalStateException.
        return col.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    private void buildData(Set<Long> coopOrgTeamBoId, Set<Long> buOrgIdSet) {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            //业务组织
            DynamicObject buOrgDy = dy.getDynamicObject("org");
            if (buOrgDy != null) {
                buOrgIdSet.add(buOrgDy.getLong("id"));
            }
            //协作组织
            DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("cooprelentryentity");
            if (CollectionUtils.isEmpty(entryCol)) {
                continue;
            }
            entryCol.forEach(entry -> {
                coopOrgTeamBoId.add(entry.getLong("cooporgteam.boid"));
            });
        }
        // Drops id 0 from the set so it is not sent to the team query.
        coopOrgTeamBoId.remove(0L);
    }

    private void checkCoopRelType(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection entryCol) {
        // 协作关系
        if (CollectionUtils.isEmpty(entryCol)) {
            return;
        }
        // Type ids already seen in this entity; for rows with types 5, 7, 5 the third add fails
        // and one duplicate error names type 5.
        Set<Long> typeIdSet = Sets.newHashSetWithExpectedSize(entryCol.size());
        // Type and team are checked independently, so one row can add several errors.
        for (DynamicObject dy : entryCol) {
            DynamicObject coopRelTypeDy = dy.getDynamicObject("coopreltyp");
            if (coopRelTypeDy == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写协作关系",
                        "CoopOrgInfoImportValidator_0", "odc-homs-formplugin"));
            } else {
                // 协作关系-协作类型的检查
                validateRelType(extendedDataEntity, coopRelTypeDy);
                if (!typeIdSet.add(coopRelTypeDy.getLong("id"))) {
                    // 当前协作关系出现重复
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("[%s]协作关系出现重复，请修改",
                            "CoopOrgInfoImportValidator_1", "odc-homs-formplugin", coopRelTypeDy.getString("name")));
                }
            }

            DynamicObject coopOrgTeamDy = dy.getDynamicObject("cooporgteam");
            if (coopOrgTeamDy == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写协作组织",
                        "CoopOrgInfoImportValidator_2", "odc-homs-formplugin"));
            } else {
                // 协作组织的检查
                validateOrgTeam(extendedDataEntity, coopOrgTeamDy);
            }
        }
    }

    //协作组织-协作关系的类型检查
    private void validateRelType(ExtendedDataEntity extendedDataEntity, DynamicObject coopRelTypeDy) {
        // 所属组织团队须包含：行政组织
        DynamicObjectCollection dyCol = coopRelTypeDy.getDynamicObjectCollection("orgteamtype");

        // Passes if any orgteamtype entry has base-data id 1010; an empty collection fails and
        // adds the error.
        if (!dyCol.stream()
                .anyMatch(dy -> dy.getLong("fbasedataid.id") == 1010L)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写所属组织团队包含“行政组织”的协作类型",
                    "CoopOrgInfoImportValidator_7", "odc-homs-formplugin"));
        }

        // 隶属关系不能手工填写
        if (coopRelTypeDy.getLong("id") == 1010L) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作类型不能填写隶属关系" +
                            "，隶属关系是由系统根据上级行政组织自动产生",
                    "CoopOrgInfoImportValidator_8", "odc-homs-formplugin"));
        }
    }

    //协作组织检查：
    private void validateOrgTeam(ExtendedDataEntity extendedDataEntity, DynamicObject coopOrgTeamDy) {
        // 协作组织权限检查
        if (!validatePerm(extendedDataEntity, coopOrgTeamDy.getLong("boid"))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织[{0}/{1}]" +
                            "不在用户权限范围内，请修改",
                    "CoopOrgInfoImportValidator_3", "odc-homs-formplugin",
                    coopOrgTeamDy.getString("number"),
                    coopOrgTeamDy.getString("name")));
        }
        // 协作组织可用性检查
        DynamicObject currentOrgTeam = boIdCoopOrgMap.get(coopOrgTeamDy.getLong("boid"));
        // Error when the boid has no current-version row, its enable is "0", its initstatus is not
        // "2", or the referenced team itself is not the current version.
        if (currentOrgTeam == null
                || "0".equals(currentOrgTeam.getString("enable"))
                || !"2".equals(currentOrgTeam.getString("initstatus"))
                || !coopOrgTeamDy.getBoolean("iscurrentversion")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织[%s]已停用或不存在",
                    "CoopOrgInfoImportValidator_4", "odc-homs-formplugin", coopOrgTeamDy.getString("name")));
        }
        // 协作组织类型检查
        if (coopOrgTeamDy.getLong("teamtype.id") != 1010L) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织只能为行政组织或项目团队",
                    "CoopOrgInfoImportValidator_6", "odc-homs-formplugin"));
        }

        // 在途单据停用检查
        if (getDisableMap().get(coopOrgTeamDy.getLong("boid")) != null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织[%s]在在途单据中已被停用，" +
                            "请修改",
                    "CoopOrgInfoImportValidator_5", "odc-homs-formplugin", coopOrgTeamDy.getString("name")));
        }

    }

    /**
     * Returns in this order: no business org passes; a true org flag passes; a null auth result
     * fails; all-org permission passes; otherwise the boid must appear in some list of the
     * permission map. With {1:[10,11], 2:[]}, boid 11 returns true and boid 12 returns false.
     */
    private boolean validatePerm(ExtendedDataEntity extendedDataEntity, Long boId) {
        DynamicObject buOrgDy = extendedDataEntity.getDataEntity().getDynamicObject("org");
        if (buOrgDy == null) {
            return true;
        }
        Boolean flag = chooseAllOrgMap.get(buOrgDy.getLong("id"));
        // A null flag counts as false.
        if (flag != null && flag) {
            return true;
        }
        // 校验存在权限的组织团队
        AuthorizedOrgTeamResult result = getAuthorizedOrgTeams();
        if (result == null) {
            return false;
        }
        if (result.isHasAllOrgPerm()) {
            return true;
        }
        Map<Long, List<Long>> map = result.getHasPermOrgTeamMap();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        for (List<Long> list : map.values()) {
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            if (list.contains(boId)) {
                return true;
            }
        }
        return false;
    }

    private AuthorizedOrgTeamResult getAuthorizedOrgTeams() {
        // Fetched for form "homs_orgfastchgadd" and field "detailcooporgteam". A null result is
        // not kept, so the next call fetches again.
        authorizedOrgResult = authorizedOrgResult == null
                ? AdminOrgFastChgHelper.getAuthorizedOrgTeams("homs_orgfastchgadd",
                "detailcooporgteam") : authorizedOrgResult;
        return authorizedOrgResult;
    }

    private Map<Long, OrgBatchCheckDto> getDisableMap() {
        // When two disable entries share an admin-org boid, the merge keeps the later one.
        disableMap = disableMap == null
                ? OrgBatchBillCheckHelper.queryBillOrgList(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE).stream()
                .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, checkDto -> checkDto,
                        (key1, key2) -> key2))
                : disableMap;
        return disableMap;
    }
}
