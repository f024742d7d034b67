/*
 * Turns batch-change rows into calls on OrgStrategyService: add, change, disable and enable. Each
 * row is read through adminorg.boid, plus parentorg.boid for add and change. Add reloads the
 * current-version structure rows, ordered by level, and wraps each one as a haos_adminorghr object
 * holding its id and parent. Change compares each row with its stored haos_adminorgdetail record
 * and forwards only rows whose parent or standard org type differs.
 */
package kd.hr.homs.business.service.helper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.bean.StrategyChangeBo;
import kd.hr.haos.business.service.adminorg.strategy.OrgStrategyService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>
 * 组织职责服务帮助类
 * </p>
 */
public class OrgStrategyHelper {

    public static void addStrategy4BatchModify(List<DynamicObject> orgList) {
        List<Long> adminOrgBoIdList = orgList.stream()
                .map(dyn -> dyn.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL))
                .collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // Structure rows are matched by boid and limited to the current version, iscurrentversion
        // "1".
        QFilter adminBoIdOrgFilter = new QFilter("adminorg", "in", adminOrgBoIdList);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        // The alias parentorg.boid equals PARENT_ORG_BO_ID_TAG_FROM_BILL, so convert4BatchModify
        // reads query rows with the same keys as bill rows. The level ordering is kept in the list
        // passed to addOrgStrategy.
        DynamicObjectCollection sortAdminOrgColl = serviceHelper.queryOriginalCollection(
                "adminorg.boid,adminorg.parentorg.boid parentorg.boid",
                new QFilter[]{adminBoIdOrgFilter, currentVersionFilter},
                "level");
        List<DynamicObject> collect = sortAdminOrgColl.stream().map(OrgStrategyHelper::convert4BatchModify)
                .collect(Collectors.toList());
        OrgStrategyService.getInstance().addOrgStrategy(collect);
    }

    public static void changeStrategy4BatchModify(List<DynamicObject> orgList) {
        // Detail rows are fetched by adminorg.id but keyed by boid below, and Collectors.toMap
        // throws IllegalStateException if two fetched rows share a boid.
        QFilter idFilter = new QFilter("id", "in",
                orgList.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toList()));
        DynamicObjectCollection preDynamicObjectCollection = QueryServiceHelper.query(
                "haos_adminorgdetail",
                "id, boid, parentorg.id, adminorgtype.adminorgtypestd.id",
                new QFilter[]{idFilter}
        );
        Map<Long, DynamicObject> idVsDy =
                preDynamicObjectCollection.stream()
                        .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // A row whose boid has no fetched record converts to null and is dropped, as is any row
        // with neither change flag set.
        List<StrategyChangeBo> strategyChangeBoList = orgList.stream()
                .map(newAdminOrg -> convert4BatchModify(newAdminOrg, idVsDy.get(newAdminOrg.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL))))
                .filter(Objects::nonNull)
                .filter(model -> model.isParentChange() || model.isOrgTypeChange())
                .collect(Collectors.toList());
        OrgStrategyService.getInstance().changeOrgStrategy(strategyChangeBoList);
    }

    public static void disableStrategy4BatchModify(List<DynamicObject> orgList) {
        OrgStrategyService.getInstance().disableOrgStrategy(
                orgList.stream().map(dy -> dy.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL)).collect(Collectors.toList())
        );
    }

    public static void enableStrategy4BatchModify(List<DynamicObject> orgList){
        OrgStrategyService.getInstance().enableOrgStrategy(
                orgList.stream().map(dy -> dy.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL)).collect(Collectors.toList())
        );
    }


    private static DynamicObject convert4BatchModify(DynamicObject newAdminOrg) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObject adminOrg = hrBaseServiceHelper.generateEmptyDynamicObject();
        DynamicObject parentOrg = hrBaseServiceHelper.generateEmptyDynamicObject();
        // The parent id is copied as the raw value, while the org id is read through getLong.
        parentOrg.set("id", newAdminOrg.get(PARENT_ORG_BO_ID_TAG_FROM_BILL));
        adminOrg.set("id", newAdminOrg.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL));
        adminOrg.set("parent", parentOrg);

        return adminOrg;
    }

    /**
     * Both flags start false and are set only on difference. For example, a new parent of 2002
     * against a stored 2001 sets parentChange and parentOrgTeamId 2002. Equal type ids leave
     * orgTypeChange false with no type ids set.
     */
    private static StrategyChangeBo convert4BatchModify(DynamicObject newAdminOrg, DynamicObject oldAdminOrg) {
        if (newAdminOrg == null || oldAdminOrg == null) {
            return null;
        }
        StrategyChangeBo strategyChangeBo = new StrategyChangeBo();
        strategyChangeBo.setOrgTeamId(newAdminOrg.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL));
        strategyChangeBo.setParentChange(false);
        strategyChangeBo.setOrgTypeChange(false);
        long newParent = newAdminOrg.getLong(PARENT_ORG_BO_ID_TAG_FROM_BILL);
        long oldParent = oldAdminOrg.getLong("parentorg.id");
        if (newParent != oldParent) {
            strategyChangeBo.setParentChange(true);
            strategyChangeBo.setParentOrgTeamId(newParent);
        }
        long newOrgType = newAdminOrg.getLong("adminorgtype.adminorgtypestd.id");
        long oldOrgType = oldAdminOrg.getLong("adminorgtype.adminorgtypestd.id");
        if (newOrgType != oldOrgType) {
            strategyChangeBo.setOrgTypeChange(true);
            strategyChangeBo.setOldOrgTypeId(oldOrgType);
            strategyChangeBo.setOrgTypeId(newOrgType);
        }

        return strategyChangeBo;
    }

    public static final String ADMIN_ORG_BO_ID_TAG_FROM_BILL = "adminorg.boid";
    public static final String PARENT_ORG_BO_ID_TAG_FROM_BILL = "parentorg.boid";
}
