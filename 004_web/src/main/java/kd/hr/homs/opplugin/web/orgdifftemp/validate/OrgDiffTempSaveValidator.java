/*
 * Validates a batch of organization rows before they are saved, adding error messages to rows
 * rather than throwing. validate() first gathers the batch's ids, parent ids and several helper
 * lookups (master-data parents, in-flight and master names, type standards, cycle nodes, disabled
 * organizations) so each is fetched once for the whole batch. It then checks each row in order:
 * data permission, responsible-unit permission, base-data use range, and then, only for rows that
 * are neither status "E" nor enable "1", the field-level checks. After the loop,
 * orgLevel4ModelCheck runs across the batch. It reads the errors recorded so far to drop failing
 * rows before it checks parent and child types along the tree.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.tree.Tree;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgdifftemp.OrgDiffTempHelper;
import kd.hr.homs.business.service.utils.OrgDiffPermHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;

public class OrgDiffTempSaveValidator extends AbstractValidator implements OrgDiffTempConstants {

    /**
     * Ids of rows still counted as passing. validate() fills it with every row id, and
     * orgLevel4ModelCheck removes the id of each row that has an error. It is an instance field,
     * so its state lasts between those two calls.
     */
    Set<Long> successPkIds;

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Read by orgLevel4ModelCheck after the loop, once errors have been pruned from it.
        successPkIds = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // 上级组织
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities)
                .filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id"))
                .collect(Collectors.toSet());
        // 单据id和单据行的映射
        Map<Long, ExtendedDataEntity> id4ExMap = Arrays.stream(extendedDataEntities).collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), ex -> ex));
        // 主数据中可用的上级组织id
        Set<Long> parentOrgExistFromMasterIdSet = OrgDiffTempHelper.getParentOrgExistFromMasterIdSet(parentOrgIdSet);
        // 在途单据重名校验：上级组织和组织名称集合映射
        Map<Long, List<String>> parentId4NameListFromApplyingMap = OrgDiffTempHelper.getParentId4NameListFromApplyingMap(parentOrgExistFromMasterIdSet);
        // 主数据行政组织名称和主数据行政组织集合映射
        Map<String, List<DynamicObject>> name4AdminOrgFromMasterListMap = OrgDiffTempHelper.getName4AdminOrgFromMasterListMap(extendedDataEntities, parentOrgIdSet);
        // 在上级组织中已存在组织的名称集合
        Map<Long, List<String>> parentId4NameFromCurListMap = OrgDiffTempHelper.getParentId4NameListFromCurMap(extendedDataEntities, parentOrgIdSet);
        // 导入数据中上级组织和组织名称集合映射
        Map<Long, List<String>> parentId4NameListFromTempMap = OrgDiffTempHelper.getParentId4NameListFromTempMap(extendedDataEntities);
        // 行政组织类型std id
        Map<Long, Long> id4AdminOrgTypeStdIdMap = OrgDiffTempHelper.getId4AdminOrgTypeStdIdMap(extendedDataEntities);
        // 当前上级组织下的组织集合, 用于循环校验
        Map<Long, List<CycleOrgBean>> orgIdNodesMap = OrgDiffTempHelper.getOrgId4NodesMap(extendedDataEntities);
        // 上级行政组织类型id-std id
        Map<Long, Long> adminOrgId4StdIdMap = getAdminOrgId4StdIdMap(extendedDataEntities);

        // 禁用状态的组织
        List<Long> disableOrgIdList = getDisableOrgIdList();

        // Result used by isHasPermOrg, which checks both the row's own id and its parent id
        // against this permitted set.
        HasPermOrgResult hasPermOrg = OrgDiffPermHelper.getHasPermOrg();
        // 主管责任单位权限范围
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");
        // Checks inside the loop only add errors. They never stop the batch, so one row can gather
        // several messages.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String status = dataEntity.getString("status");
            String enable = dataEntity.getString("enable");

            // 权限校验
            if (!this.isHasPermOrg(hasPermOrg, extendedDataEntity)) {
                // A failed permission check has already added an error, so skipping the remaining
                // checks still keeps this row out of the later type check.
                continue;
            }

            // 主管责任单位权限校验
            if (!this.isHasPermHrOrg(hasHrOrgResult, extendedDataEntity, dataEntity)) {
                continue;
            }

            // 基础资料使用范围校验
            BASE_DATA_MAP.forEach((k, v) -> baseDataUseRange(extendedDataEntity, k, v));

            // Rows with status "E" or enable "1" get a single error and skip all field checks
            // below. Status is tested first, so a row with both values gets only the first
            // message.
            if ("E".equals(status)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用的行政组织不允许修改，请检查", "OrgDiffTempSaveValidator_01", "odc-homs-opplugin"));
            } else if ("1".equals(enable)) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%1$s/%2$s，在行政组织中已存在，请检查", "OrgDiffTempSaveValidator_02", "odc-homs-opplugin"),
                        extendedDataEntity.getDataEntity().getString("number"), extendedDataEntity.getDataEntity().getString("name")));
            } else {
                // 同上级组织不能重名
                this.repeatNameCheck(extendedDataEntity, parentOrgExistFromMasterIdSet, parentId4NameListFromApplyingMap, name4AdminOrgFromMasterListMap,
                        parentId4NameFromCurListMap, parentId4NameListFromTempMap);

                // 是否待停用重新检查
                this.toBeDisableCheck(extendedDataEntity);

                // 上级组织校验
                this.parentOrgCheck(extendedDataEntity, disableOrgIdList);

                // 不同行政组织类型的字段可填校验
                this.fieldFillInByOrgTypeCheck(extendedDataEntity);

                // 所在城市的国家必须是国家地区的值
                this.countryToCityCheck(extendedDataEntity);

                // 成立日期不能晚于当前日期
                this.establishmentDateCheck(extendedDataEntity);

                // 校验排序号（0~99999的整数）
                this.indexCheck(extendedDataEntity);

                // 校验单据间是否存在循环
                this.cycleCheck(extendedDataEntity, orgIdNodesMap);
            }
        }

        // 上下级间集团、公司类型校验
        this.orgLevel4ModelCheck(extendedDataEntities, id4ExMap, id4AdminOrgTypeStdIdMap, adminOrgId4StdIdMap);
    }

    /**
     * Passes everything when the user has all-org permission. Otherwise the row's org.id must
     * appear in the permitted list. On failure it records the error before returning false, which
     * is what lets validate() skip the row with no further bookkeeping.
     */
    private boolean isHasPermHrOrg(HasPermOrgResult hasHrOrgResult, ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        long orgId = dataEntity.getLong("org.id");
        if (!hasHrOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            if (!permOrgs.contains(orgId)) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("主管责任单位[%s]不在用户权限范围内，请修改", "OrgDiffTempSaveValidator_23", "odc-homs-opplugin"),
                        dataEntity.getString("org.name")));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that a referenced base-data record is inside the use range of the row's responsible
     * unit. An empty field or an id of 0 is not checked. Otherwise it loads the ids that the
     * unit's base-data filter allows (with no filter when the helper returns null) and reports the
     * record when its id is not among them. This runs one query per field per row.
     */
    private void baseDataUseRange(ExtendedDataEntity extendedDataEntity, String entityName, String fieldName) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject baseData = dataEntity.getDynamicObject(fieldName);
        if (baseData == null) {
            return;
        }
        long id = baseData.getLong("id");
        if (id == 0) {
            return;
        }
        DynamicObject org = dataEntity.getDynamicObject("org");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // A null filter becomes an empty filter array, so the query then returns every record of
        // the entity.
        DynamicObject[] objects = helper.queryOriginalArray("id", filter == null ? new QFilter[0] : filter.toArray());
        Set<Long> idSet = Arrays.stream(objects).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        if (!idSet.contains(id)) {
            String baseDataName = baseData.getDynamicObjectType().getDisplayName().getLocaleValue();
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("%1$s：%2$s，不在主管责任单位：%3$s的使用范围，请检查。",
                    "OrgDiffTempSaveValidator_24", "odc-homs-opplugin", baseDataName, baseData.getString("name"), org.getString("name")));
        }
    }

    /**
     * 获取已禁用的组织id集合
     *
     * @return
     */
    private List<Long> getDisableOrgIdList() {
        // Collects detail-record ids where enable is "0" and iscurrentversion is "1".
        // parentOrgCheck compares parent ids against this list.
        HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter enableFilter = new QFilter("enable", "=", "0");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] adminOrgDetailDyns = adminOrgDetailHelper.query("id", new QFilter[]{enableFilter, isCurrentVersionFilter});
        List<Long> disableOrgIdList = Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        return disableOrgIdList;
    }

    /**
     * 权限校验：当前行政组织及上级都需要在用户权限范围内
     *
     * @param hasPermOrg
     * @param extendedDataEntity
     * @return
     */
    private boolean isHasPermOrg(HasPermOrgResult hasPermOrg, ExtendedDataEntity extendedDataEntity) {
        // With all-org permission both checks are skipped. Otherwise the organization and its
        // parent are checked on their own, so a row can receive both messages.
        if (hasPermOrg.hasAllOrgPerm()) {
            return true;
        }
        boolean flag = true;
        long id = extendedDataEntity.getDataEntity().getLong("id");
        // getLong on a missing parent yields 0, which is then looked up in the permitted list like
        // any other id.
        long parentOrgId = extendedDataEntity.getDataEntity().getLong("parentorg.id");
        List<Long> hasPermOrgs = hasPermOrg.getHasPermOrgs();
        if (!hasPermOrgs.contains(id)) {
            this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("行政组织[%s]不在用户权限范围内，请修改", "OrgDiffTempSaveValidator_03", "odc-homs-opplugin"),
                    extendedDataEntity.getDataEntity().getString("name")));
            flag = false;
        }
        if (!hasPermOrgs.contains(parentOrgId)) {
            this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织[%s]不在用户权限范围内，请修改", "OrgDiffTempSaveValidator_04", "odc-homs-opplugin"),
                    extendedDataEntity.getDataEntity().getString("parentorg.name")));
            flag = false;
        }
        return flag;
    }

    /**
     * 上级行政组织类型 id, 标准类型 id
     *
     * @param extendedDataEntities
     * @return
     */
    private Map<Long, Long> getAdminOrgId4StdIdMap(ExtendedDataEntity[] extendedDataEntities) {
        // 上级行政组织类型集合
        Set<Long> adminrOrgTypeId = Arrays.stream(extendedDataEntities).filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg.adminorgtype")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.adminorgtype.id"))
                .collect(Collectors.toSet());
        // Only the admin-org types of the batch's parents are queried. The result maps each type
        // id to its standard type id for orgLevel4ModelCheck.
        QFilter ifFilter = new QFilter("id", "in", adminrOrgTypeId);
        HRBaseServiceHelper adminOrgTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        DynamicObject[] adminOrgTypeDyns = adminOrgTypeHelper.query("id, adminorgtypestd", new QFilter[]{ifFilter});
        return Arrays.stream(adminOrgTypeDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("adminorgtypestd.id")));
    }

    /**
     * Accepts 0 through 99999 inclusive. For example, index 100000 or -1 adds the error, and 0
     * passes.
     */
    private void indexCheck(ExtendedDataEntity extendedDataEntity) {
        int index = extendedDataEntity.getDataEntity().getInt("index");
        if (index < 0 || index > 99999) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("排序号只能填写1-99999之间的整数， 请修改", "OrgDiffTempSaveValidator_05", "odc-homs-opplugin"));
        }
    }

    /**
     * 上下级间集团、公司类型校验
     *
     * @param extendedDataEntities
     * @param id4ExMap
     * @param id4AdminOrgTypeStdIdMap
     * @param adminOrgId4StdIdMap
     */
    private void orgLevel4ModelCheck(ExtendedDataEntity[] extendedDataEntities, Map<Long, ExtendedDataEntity> id4ExMap, Map<Long, Long> id4AdminOrgTypeStdIdMap, Map<Long, Long> adminOrgId4StdIdMap) {
        //1、去除已存在校验错误的单据
        this.getValidateResult().getAllErrorInfo().forEach(error -> {
            // Error entries carry the row's primary key, so each failing row drops out before the
            // tree is built.
            this.successPkIds.remove(error.getPkValue());
        });

        //2、构建 id-上级组织 映射
        Map<Long, Long> idParentIdMap = Arrays.stream(extendedDataEntities)
                .filter(ex -> this.successPkIds.contains(ex.getDataEntity().getLong("id")))
                .collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), ex -> ex.getDataEntity().getLong("parentorg.id")));

        //3、根据 id-上级组织 映射构建树
        Tree tree = new Tree(idParentIdMap);

        //4、广度优先遍历树
        List<Long> levelTraverseIdList = tree.levelTraverse();
        // An explicit iterator is used so that a failing row can be removed from
        // levelTraverseIdList while the loop runs.
        Iterator<Long> idIterator = levelTraverseIdList.iterator();
        while (idIterator.hasNext()) {
            Long id = idIterator.next();
            // Ids in the traversal list come from rows in the batch, so the row is looked up from
            // the map built in validate().
            ExtendedDataEntity extendedDataEntity = id4ExMap.get(id);
            // 当前组织行政类型
            long curAdminOrgTypeId = extendedDataEntity.getDataEntity().getLong("adminorgtype.adminorgtypestd.id");
            // 上级组织行政类型
            DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
            long parentOrgId = parentOrgDyn.getLong("id");

            // The parent's standard type is found in one of three ways. For an enabled or "E"
            // parent, it is looked up by parent id. For a parent that is itself a passing row in
            // this batch, it comes from that row's admin-org type. Otherwise it comes from the
            // type on the parent reference.
            Long parentOrgTypeStdId;
            // 未变更 或 已启用 的上级行政组织
            String enable = parentOrgDyn.getString("enable");
            String status = parentOrgDyn.getString("status");
            if ("1".equals(enable) || "E".equals(status)) {
                // This map is keyed by the parent organization id, not by its type id, unlike
                // adminOrgId4StdIdMap below.
                parentOrgTypeStdId = id4AdminOrgTypeStdIdMap.get(parentOrgId);
            } else {
                // 已分层校验，并存在清除错误信息项的父id，下一次循环不存在于levelTraverseIdList集合中
                if (levelTraverseIdList.contains(parentOrgId)) {
                    // The parent row was visited earlier in level order, and it is still in the
                    // list only if it passed. Using its row value means a type changed in the same
                    // batch is what gets checked.
                    ExtendedDataEntity parentExtendedDataEntity = id4ExMap.get(parentOrgId);
                    Long adminOrgTypeId = parentExtendedDataEntity.getDataEntity().getLong("adminorgtype.id");
                    parentOrgTypeStdId = adminOrgId4StdIdMap.get(adminOrgTypeId);
                } else {
                    Long adminOrgTypeId = parentOrgDyn.getLong("adminorgtype.id");
                    parentOrgTypeStdId = adminOrgId4StdIdMap.get(adminOrgTypeId);
                }
            }
            // For example, a group-type row whose parent resolves to company type is not in
            // {group, area}, so it is removed and reported. A parent type that resolved to null
            // also fails the contains test.
            if (ADMINORG_TYPE_GROUP == curAdminOrgTypeId) {
                if (!Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA).contains(parentOrgTypeStdId)) {
                    // Removing the failed id means its children no longer find it in the list, so
                    // they fall back to the type on their parent reference.
                    idIterator.remove();
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织类型集团的上级行政组织类型只能为集团、区域， 请修改", "OrgDiffTempSaveValidator_06", "odc-homs-opplugin"));
                }
            } else if (ADMINORG_TYPE_CONPANEY == curAdminOrgTypeId) {
                if (!Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA, ADMINORG_TYPE_CONPANEY).contains(parentOrgTypeStdId)) {
                    idIterator.remove();
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织类型公司的上级行政组织类型只能为集团、区域、公司， 请修改", "OrgDiffTempSaveValidator_07", "odc-homs-opplugin"));
                }
            }
        }
    }

    /**
     * 上级组织校验
     * 上级组织在主数据中已存在，但是禁用状态，不允许
     *
     * @param extendedDataEntity
     * @param disableOrgIdList
     */
    private void parentOrgCheck(ExtendedDataEntity extendedDataEntity, List<Long> disableOrgIdList) {
        // Checks run in this order: a parent disabled in master data, the row named as its own
        // parent, then a missing type on a parent in status "C".
        long id = extendedDataEntity.getDataEntity().getLong("id");
        DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
        long parentOrgId = parentOrgDyn.getLong("id");

        // 上级组织在主数据中已存在，但是禁用
        if (disableOrgIdList.contains(parentOrgId)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级行政组织在主数据中已经禁用，请修改", "OrgDiffTempSaveValidator_08", "odc-homs-opplugin"));
            // Returning here skips the other two checks, so a disabled parent produces only one
            // message.
            return;
        }

        // 上级组织不能填写当前组织
        if (id == parentOrgId) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不能填写当前组织，请修改", "OrgDiffTempSaveValidator_09", "odc-homs-opplugin"));
        }

        // 上级组织状态为C时，需要填写上级的行政组织类型
        String status = parentOrgDyn.getString("status");
        DynamicObject adminOrgTypeDyn = parentOrgDyn.getDynamicObject("adminorgtype");
        // Only a parent in status "C" needs a filled admin-org type. Parents in other statuses
        // pass even without one.
        if ("C".equals(status) && Objects.isNull(adminOrgTypeDyn)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先填写上级组织的行政组织类型", "OrgDiffTempSaveValidator_10", "odc-homs-opplugin"));
        }
    }

    /**
     * 是否存在循环校验
     *
     * @param extendedDataEntity
     * @param orgIdNodesMap
     */
    private void cycleCheck(ExtendedDataEntity extendedDataEntity, Map<Long, List<CycleOrgBean>> orgIdNodesMap) {
        // Builds a node for this row's id and parent and asks OrgBatchBillCheckHelper whether
        // following parents through orgIdNodesMap leads back to it. A non-empty result means a
        // cycle was found.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        // Without a parent there is no edge, so the row cannot be part of a cycle.
        if (Objects.isNull(parentOrgDyn)) {
            return;
        }
        long parentId = parentOrgDyn.getLong("id");
        // 当前组织节点
        CycleOrgBean cycleOrgBean = OrgDiffTempHelper.assembleCurrentCycleOrg(id, parentId);
        // 循环依赖
        Deque<CycleOrgBean> cycleOrgBeans = OrgBatchBillCheckHelper.containsCycle(cycleOrgBean, orgIdNodesMap, false);
        // The returned deque holds the nodes on the cycle. Only whether it is empty is used, not
        // its contents.
        if (!CollectionUtils.isEmpty(cycleOrgBeans)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能选择自己的下级行政组织为上级行政组织，请修改", "OrgDiffTempSaveValidator_11", "odc-homs-opplugin"));
        }
    }

    /**
     * 成立日期校验：不能晚于今天
     *
     * @param extendedDataEntity
     */
    private void establishmentDateCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Date establishmentdate = dataEntity.getDate("establishmentdate");
        // An empty establishment date is not checked. Otherwise it is compared with the current
        // time at day precision through HRDateTimeUtils.dayBefore.
        if (!HRObjectUtils.isEmpty(establishmentdate)) {
            Date now = new Date();
            if (HRDateTimeUtils.dayBefore(now, establishmentdate)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("成立日期必须小于等于当前日期，请修改", "OrgDiffTempSaveValidator_12", "odc-homs-opplugin"));
            }
        }
    }

    /**
     * 不同行政组织类型的字段可填校验
     *
     * @param extendedDataEntity
     */
    private void fieldFillInByOrgTypeCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject adminOrgTypeDyn = dataEntity.getDynamicObject("adminorgtype");
        // A row without an admin-org type skips this check entirely.
        if (Objects.nonNull(adminOrgTypeDyn)) {
            long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
            // The standard type id chooses which fields must stay empty. For example, a DEPARTMENT
            // row must leave companytype, industrytype, groupvision and groupmission empty. Enum
            // values without a case are not checked.
            AdminOrgType orgType = AdminOrgType.getById(adminOrgTypeStdId);
            switch (orgType) {
                case GROUP:
                    shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("departmenttype"));
                    break;
                case COMPANY:
                    shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("groupvision", "groupmission", "departmenttype"));
                    break;
                case REGION:
                    shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("companytype", "industrytype", "groupvision", "groupmission", "departmenttype"));
                    break;
                case DEPARTMENT:
                    shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("companytype", "industrytype", "groupvision", "groupmission"));
                    break;
            }
        }
    }

    /**
     * 不可填字段校验
     *
     * @param extendedDataEntity
     * @param adminOrgTypeDyn
     * @param propNames
     */
    private void shouldNotFillPropCheck(ExtendedDataEntity extendedDataEntity, DynamicObject adminOrgTypeDyn, List<String> propNames) {
        // Each listed field is checked on its own, so every filled field adds its own message.
        for (String propName : propNames) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The property is looked up by name on the row's entity type. Names that are missing,
            // or that are neither base-data nor multilingual text, are ignored.
            IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(propName);
            // A base-data field counts as filled when its reference is non-null.
            if (property instanceof BasedataProp) {
                DynamicObject basedataDyn = dataEntity.getDynamicObject(propName);
                if (Objects.nonNull(basedataDyn)) {
                    this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("行政组织类型[%1$s]， [%2$s]不可填，请修改", "OrgDiffTempSaveValidator_13", "odc-homs-opplugin"),
                            adminOrgTypeDyn.getString("name"), property.getDisplayName().getLocaleValue()));
                }
            } else if (property instanceof MuliLangTextProp) {
                String value = dataEntity.getString(propName);
                if (HRStringUtils.isNotEmpty(value)) {
                    this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("行政组织类型[%1$s]， [%2$s]不可填，请修改", "OrgDiffTempSaveValidator_13", "odc-homs-opplugin"),
                            adminOrgTypeDyn.getString("name"), property.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    /**
     * 是否待停用 和 待停用日期校验
     *
     * @param extendedDataEntity
     */
    private void toBeDisableCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // There are four combinations. A true flag with no date is an error. A true flag with a
        // date is compared with the establishment date. A false flag with a date is an error. A
        // false flag with no date passes.
        boolean toBeDiableFlag = dataEntity.getBoolean("tobedisableflag");
        Date toBeDisableDate = dataEntity.getDate("tobedisabledate");
        if (toBeDiableFlag && Objects.isNull(toBeDisableDate)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("是否待停用为“是”，待停用日期必填，请修改", "OrgDiffTempSaveValidator_14", "odc-homs-opplugin"));
        } else if (toBeDiableFlag && Objects.nonNull(toBeDisableDate)) {
            Date establishmentdate = dataEntity.getDate("establishmentdate");
            // The day-level comparison here puts the to-be-disabled date first and the
            // establishment date second.
            if (HRDateTimeUtils.dayBefore(toBeDisableDate, establishmentdate)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("待停用日期必须晚于成立日期，请修改", "OrgDiffTempSaveValidator_15", "odc-homs-opplugin"));
            }
        } else if (!toBeDiableFlag && Objects.nonNull(toBeDisableDate)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("是否待停用为“否”，待停用日期为空，请修改", "OrgDiffTempSaveValidator_16", "odc-homs-opplugin"));
        }
    }

    /**
     * 所在城市的国家必须是国家地区的值
     *
     * @param extendedDataEntity
     */
    private void countryToCityCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject companyArea = dataEntity.getDynamicObject("companyarea");
        DynamicObject city = dataEntity.getDynamicObject("city");
        // Checked only when both the country/area and the city are filled. The city's country id
        // must equal the chosen country/area's id.
        if (Objects.nonNull(companyArea) && Objects.nonNull(city)) {
            long countryId = city.getLong("country.id");
            if (companyArea.getLong("id") != countryId) {
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("所在城市[%1$s]不属于国家地区[%2$s]，请修改", "OrgDiffTempSaveValidator_17", "odc-homs-opplugin"),
                        city.getString("name"), companyArea.getString("name")));
            }
        }
    }

    /**
     * 同上级组织不能重名
     *
     * @param extendedDataEntity
     */
    private void repeatNameCheck(ExtendedDataEntity extendedDataEntity, Set<Long> parentOrgExistFromMasterIdSet,
                                 Map<Long, List<String>> parentId4NameListFromApplyingMap,
                                 Map<String, List<DynamicObject>> name4AdminOrgFromMasterListMap,
                                 Map<Long, List<String>> parentId4NameFromCurListMap,
                                 Map<Long, List<String>> parentId4NameFromTempListMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        Date establishmentDate = dataEntity.getDate("establishmentdate");
        // Rows without a parent or an establishment date skip every name check below, including
        // the separator check.
        if (Objects.isNull(parentOrgDyn) || Objects.isNull(establishmentDate)) {
            return;
        }
        long parentOrgId = parentOrgDyn.getLong("id");
        String name = dataEntity.getString("name");

        // This check is independent of the duplicate checks that follow, so a row may get both
        // kinds of message.
        if (PatternUtil.containsSpecialSeparator(name)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称不允许有特殊的分隔符（!_/\\），请修改", "OrgDiffTempSaveValidator_18", "odc-homs-opplugin"));
        }

        // 在途单据重名校验
        if (parentOrgExistFromMasterIdSet.contains(parentOrgId)) {
            List<String> nameList = parentId4NameListFromApplyingMap.get(parentOrgId);
            if (!CollectionUtils.isEmpty(nameList) && nameList.contains(name)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("在途单据中，同一上级行政组织下存在同名行政组织，请修改", "OrgDiffTempSaveValidator_19", "odc-homs-opplugin"));
            }
            // 主数据重名校验
            List<DynamicObject> adminOrgList = name4AdminOrgFromMasterListMap.get(name);
            if (!CollectionUtils.isEmpty(adminOrgList)) {
                for (DynamicObject adminOrg : adminOrgList) {
                    Date bsled = adminOrg.getDate("bsled");
                    if (bsled.after(establishmentDate)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("在行政组织主数据中，同一上级行政下存在同名行政组织，请修改", "OrgDiffTempSaveValidator_20", "odc-homs-opplugin"));
                    }
                }
            }
        }

        // 上级组织中重名
        List<String> nameList = parentId4NameFromCurListMap.get(parentOrgId);
        boolean isRepeat = !CollectionUtils.isEmpty(nameList) && nameList.contains(name);
        if (isRepeat) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("在上级组织中已存在同名组织，请修改", "OrgDiffTempSaveValidator_21", "odc-homs-opplugin"));
        }

        // 在导入模板中重名校验
        List<String> nameListFromTemp = Lists.newArrayList(parentId4NameFromTempListMap.get(parentOrgId));
        // 排除自己
        nameListFromTemp.remove(name);
        // Example: names [A, A, B] under one parent. Row A removes one A, giving [A, B], which
        // still contains A, so a duplicate is reported. A lone A would leave [B] and pass.
        if (!CollectionUtils.isEmpty(nameListFromTemp) && nameListFromTemp.contains(name)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("在导入模板中，同一上级存在同名组织，请修改", "OrgDiffTempSaveValidator_22", "odc-homs-opplugin"));
        }
    }
}
