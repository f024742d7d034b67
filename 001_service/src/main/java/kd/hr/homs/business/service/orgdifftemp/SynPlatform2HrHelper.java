/*
 * Mirrors the platform's admin organisations of structure view "01" into a day-cut table
 * (homs_orgdifftemp) and a structure table (homs_orgdiffstruct), all inside one required
 * transaction. synTransfer first derives an integration date from the latest stored one. If none
 * exists it adds every unfrozen org; otherwise it adds orgs not yet in the day-cut table and
 * updates existing rows whose compared fields differ. Adding builds each org's structlongnumber
 * from its parent's. A parent change rebuilds the affected subtrees through OrgTempNode and resets
 * leaf flags. updateTmp and buildEntityAndInsertAdminOrg later enable day-cut rows or turn them
 * into batch change entries plus temporarily saved admin orgs.
 */
package kd.hr.homs.business.service.orgdifftemp;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgdifftemp.bean.OrgTempBean;
import kd.hr.homs.business.service.orgdifftemp.bean.OrgTempNode;

import org.apache.commons.collections4.trie.PatriciaTrie;

/**
 * 根据bos中的最新机构，逐条比对校验
 */
public class SynPlatform2HrHelper {
    private static final Log logger = LogFactory.getLog(SynPlatform2HrHelper.class);
    private static final String ENTITY_TRANSFER_ORG = "homs_orgdifftemp";
    private static final String ENTITY_ORG_STRUCT = "homs_orgdiffstruct";
    private static final HRBaseServiceHelper STRUCT_ORG = new HRBaseServiceHelper(ENTITY_ORG_STRUCT);
    private static final String ORG_ID = "org.id";
    private static final String ENTITY_HR_ORG = "haos_adminorgdetail";
    private static final String HOMS_ORGCHGBILLENTRY = "homs_batchorgentity";
    /**
     * Status of a day-cut row whose id already exists as an initialized, current-version HR admin
     * org; new rows otherwise get "C".
     */
    private static final String EXIST = "E";
    private static final String IS_CHANGE = "ischange";
    private static final String PARENT_ID = "parent.id";
    private static final String INTEGRATION_DATE = "integrationdate";
    /**
     * Keys are day-cut fields and values the matching platform structure fields; isValueChanged
     * walks every pair, and synFields reads the platform side through the same entries.
     */
    private static final Map<String, String> COMPAREMAP = new HashMap<>(8);

    static {
        SynPlatform2HrHelper.COMPAREMAP.put("name", "org.name");
        SynPlatform2HrHelper.COMPAREMAP.put("number", "org.number");
        SynPlatform2HrHelper.COMPAREMAP.put("description", "org.fcomment");
        SynPlatform2HrHelper.COMPAREMAP.put("parentorg.id", "parent.id");
        SynPlatform2HrHelper.COMPAREMAP.put("isfreeze", "isfreeze");
    }

    /**
     * Runs the whole sync; any exception marks the transaction for rollback and is rethrown, so a
     * failed run saves nothing.
     */
    public static void synTransfer(int beforeDays) {
        try (TXHandle required = TX.required()) {
            try {
                Date integrationDate = getIntegrationDate(beforeDays);
                final DynamicObjectCollection bosOrgCol = queryBosOrg(integrationDate);
                // One timestamp for the whole run, written as the integration date on every added
                // or updated row, so the next run's max() picks it up.
                Date date = new Date();
                Set<Long> bosOrgIdSet = bosOrgCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                // No stored integration date means a first full load: every queried id is added
                // with initFlag true and nothing is compared.
                if (integrationDate == null) {
                    addTempOrg(bosOrgIdSet, true, date);
                    return;
                }
                Map<Long, DynamicObject> tempOrgMap = Arrays.stream(loadTempOrgById(bosOrgIdSet))
                        .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
                // keySet is a live view of tempOrgMap, so the ids removed there by updateTempOrg
                // also leave this set.
                final Set<Long> tempOrgIdSet = tempOrgMap.keySet();
                // Leaves only ids with no day-cut row yet; e.g. platform {1,2,3} and stored {2}
                // add {1,3} and compare {2}.
                bosOrgIdSet.removeAll(tempOrgIdSet);
                addTempOrg(bosOrgIdSet, false, date);
                updateTempOrg(tempOrgIdSet, tempOrgMap, date);
            } catch (Exception e) {
                required.markRollback();
                throw e;
            }
        }
    }


    /**
     * 将日切数据及对应组织结构更新为启用状态
     */
    public static void updateTmp(Set<Long> idSet, DynamicObject[] tOrgDys) {
        // Marks the given day-cut rows enabled and clears their change description before saving.
        for (DynamicObject tOrgDy : tOrgDys) {
            tOrgDy.set("enable", "1");
            tOrgDy.set("changedescription", null);
        }
        // Structure rows are matched by adminorg id from idSet, not from tOrgDys, so the caller's
        // ids decide which structures get enabled.
        DynamicObject[] structDyArr = loadStruct(idSet);
        for (final DynamicObject dy : structDyArr) {
            dy.set("enable", "1");
        }
        SaveServiceHelper.update(tOrgDys);
        SaveServiceHelper.update(structDyArr);
    }

    /**
     * 将已存在的父组织补充成完整字段
     *
     * @param parentList 父组织
     */
    private static void fillParentAttribute(List<DynamicObject> parentList) {
        // Parents flagged "E" already exist in HR; each is overwritten with its stored
        // initialized, current-version admin org so children reference a complete parent.
        if (CollectionUtils.isEmpty(parentList)) {
            return;
        }
        List<Long> parentIdList = parentList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] parentArray = loadAdminOrgList(parentIdList);
        Map<Long, DynamicObject> map = Arrays.stream(parentArray).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // If none of the parents is found, they keep the partial values taken from the day-cut
        // row.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        parentList.forEach(parent -> {
            DynamicObject adminOrg = map.get(parent.getLong("id"));
            if (adminOrg != null) {
                HRDynamicObjectUtils.copy(adminOrg, parent);
                parent.set("id", adminOrg.getLong("id"));
            }
        });
    }

    /**
     * 返回可直接接的 组织调整单动态实体
     */
    public static DynamicObject[] buildEntityAndInsertAdminOrg(Set<Long> idSet, DynamicObject[] tOrgDys) {
        // 查询组织树 排序
        DynamicObjectCollection structList = STRUCT_ORG.queryOriginalCollection("adminorg.id", new QFilter[]{new QFilter("adminorg", "in", idSet)}, "level asc");
        Map<Long, DynamicObject> tempMap = Arrays.stream(tOrgDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        Date.from(ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant());
        DynamicObject changeSceneDy = getBaseInfoDyById("id,number,orgchangetype,changeoperat", "haos_changescene", 1010L);
        DynamicObject changeTypeDy = getBaseInfoDyById("id,number,name", "haos_orgchangetype", 1010L);
        DynamicObject[] dynArr = new DynamicObject[tOrgDys.length];
        DynamicObject[] entityArr = new DynamicObject[tOrgDys.length];
        List<DynamicObject> parentList = new ArrayList<>(tOrgDys.length);
        // Walks structure rows in level order, so parents land in dynArr and entityArr before
        // their children; each row finds its day-cut record by adminorg.id.
        for (int i = 0; i < structList.size(); i++) {
            DynamicObject tOrgDy = tempMap.get(((DynamicObject) structList.get(i)).getLong("adminorg.id"));
            tOrgDy.set("changedescription", null);
            DynamicObject parentDy = tOrgDy.getDynamicObject("parentorg");
            // The HR validity range starts at the establishment date and ends at
            // OrgDateTimeUtil.BSLED.
            tOrgDy.set("bsed", tOrgDy.get("establishmentdate"));
            tOrgDy.set("bsled", OrgDateTimeUtil.BSLED);
            // The parent object gets its own id as boid, matching the boid/id pairing used for the
            // new HR org below.
            parentDy.set("boid", parentDy.get("id"));
            // Only parents already existing in HR are collected for fillParentAttribute; others
            // stay as copied from the day-cut data.
            if (EXIST.equals(parentDy.getString("status"))) {
                parentList.add(parentDy);
            }
            final DynamicObject entityDy = BusinessDataServiceHelper.newDynamicObject(HOMS_ORGCHGBILLENTRY);
            final DynamicObject hrOrgDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_HR_ORG);
            // Both the bill entry and the new HR admin org start as field copies of the same
            // day-cut row.
            HRDynamicObjectUtils.copy(tOrgDy, entityDy);
            HRDynamicObjectUtils.copy(tOrgDy, hrOrgDy);
            hrOrgDy.set("boid", tOrgDy.get("id"));
            hrOrgDy.set("id", tOrgDy.get("id"));
            hrOrgDy.set("enable", "1");
            dynArr[i] = hrOrgDy;
            // Every entry shares the single change scene and change type rows loaded before the
            // loop.
            entityDy.set("changescene", changeSceneDy);
            entityDy.set("changetype", changeTypeDy);
            entityDy.set("enable", "1");
            // The entry refers to the same object that is saved below, so both carry identical
            // values.
            entityDy.set("adminorg", hrOrgDy);
            entityArr[i] = entityDy;
        }
        // Parents are completed before saving so the temporarily saved orgs point at full parent
        // records.
        fillParentAttribute(parentList);
        AdminOrgOpService.getInstance().saveTemporary(dynArr, 0L, false);
        return entityArr;
    }


    /**
     * Loads one row of the given entity by id with only the listed properties.
     */
    private static DynamicObject getBaseInfoDyById(String selectProperties, String entityName, Long id) {
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        final QFilter idFilter = new QFilter("id", "=", id);
        return serviceHelper.queryOne(selectProperties, new QFilter[]{idFilter});
    }


    /**
     * 新增组织
     *
     * @param idSet 新增的组织
     */
    private static void addTempOrg(Set<Long> idSet, Boolean initFlag, Date date) {
        // An empty id set skips all queries and saves.
        if (CollectionUtils.isEmpty(idSet)) {
            return;
        }
        // Ids already existing as initialized, current-version HR admin orgs; these rows become
        // enabled with status "E".
        Set<Long> adminOrgSet = queryAdminOrgById(idSet).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Rows come back ordered by level ascending, which genOrgStructDy relies on so a parent's
        // long number is known before its children.
        DynamicObject[] bosOrgArray = queryBosOrgById(idSet);
        Map<Long, String> parentStructNumberMap = new HashMap<>(bosOrgArray.length);
        DynamicObject[] parentStructDyArray = null;
        // Incremental runs seed the map with parents' long numbers stored in the database; a first
        // load has none, so each parent must be in the same batch.
        if (!initFlag) {
            Set<Long> parentOrgId = Arrays.stream(bosOrgArray).map(dy -> dy.getLong("parent.id")).collect(Collectors.toSet());
            parentStructDyArray = loadStruct(parentOrgId);
            parentStructNumberMap.putAll(getStructMapByParentId(parentStructDyArray));
        }
        List<DynamicObject> tempList = new ArrayList<>(bosOrgArray.length);
        List<DynamicObject> orgStructDyList = new ArrayList<>(bosOrgArray.length);
        int index = 0;
        // One generated id per org, used as that org's own segment of structlongnumber.
        final String[] structNumbers = ORM.create().genStringIds(ENTITY_TRANSFER_ORG, bosOrgArray.length);
        for (DynamicObject dy : bosOrgArray) {
            DynamicObject tempOrgDy = genTempOrgDy(dy, date);
            tempOrgDy.set("status", "C");
            if (adminOrgSet.contains(tempOrgDy.getLong("id"))) {
                tempOrgDy.set("enable", "1");
                tempOrgDy.set("status", EXIST);
            } else {
                tempOrgDy.set("enable", "0");
            }
            tempOrgDy.set("org", 100000L);
            tempOrgDy.set(IS_CHANGE, "0");
            tempOrgDy.set("structnumber", structNumbers[index++]);
            // A null structure means the parent's long number is unknown, so both the day-cut row
            // and its structure are left out.
            DynamicObject structDy = genOrgStructDy(tempOrgDy, dy, parentStructNumberMap);
            if (structDy != null) {
                tempList.add(tempOrgDy);
                orgStructDyList.add(structDy);
            }
        }
        // Parents loaded from the database that were leaves now have a child, so they are flagged
        // non-leaf and saved with the new structures.
        if (parentStructDyArray != null && parentStructDyArray.length > 0) {
            for (final DynamicObject parentDy : parentStructDyArray) {
                if (parentDy.getBoolean("isleaf")) {
                    parentDy.set("isleaf", Boolean.FALSE);
                    orgStructDyList.add(parentDy);
                }
            }
        }
        // Day-cut rows are saved before structures; both saves run in the caller's transaction.
        SaveServiceHelper.save(tempList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(orgStructDyList.toArray(new DynamicObject[0]));
    }

    private static void updateTempOrg(Set<Long> tempOrgIdSet, Map<Long, DynamicObject> tempOrgMap, Date date) {
        if (CollectionUtils.isEmpty(tempOrgIdSet)) {
            return;
        }
        // Current platform structure rows for orgs that already have a day-cut row.
        DynamicObject[] bosOrgArray = queryBosOrgById(tempOrgIdSet);
        List<OrgTempBean> orgTempList = new ArrayList<>(tempOrgIdSet.size());
        for (DynamicObject bosOrgDy : bosOrgArray) {
            Long orgId = bosOrgDy.getLong(ORG_ID);
            DynamicObject tempDy = tempOrgMap.get(orgId);
            // 判断字段是否变更
            if (!isValueChanged(tempDy, bosOrgDy)) {
                // Unchanged orgs are dropped from the map, so the final update only writes changed
                // rows.
                tempOrgMap.remove(orgId);
            } else if ("1".equals(tempDy.getString(IS_CHANGE))
                    && "0".equals(tempDy.getString("enable"))
                    && tempDy.getLong("parentorg.id") == bosOrgDy.getLong(COMPAREMAP.get("parentorg.id"))
                    && tempDy.getString("isfreeze").equals(bosOrgDy.getString("isfreeze"))) {
                // Reached for a row flagged ischange "1" and still disabled whose parent and
                // freeze flag match the platform, so only name, number or description differ; it
                // is dropped and keeps its stored values.
                tempOrgMap.remove(orgId);
            } else {
                // The bean carries the org id, its stored parent and the platform parent, then the
                // day-cut row is overwritten with platform values and this run's date.
                orgTempList.add(new OrgTempBean(orgId, tempDy.getLong("parentorg.id"), bosOrgDy.getLong(COMPAREMAP.get("parentorg.id"))));
                synFields(bosOrgDy, tempDy, date);
            }
        }
        // 获取变更的parentId集合
        DynamicObject[] structArrays = getChangedStructs(orgTempList);
        if (null != structArrays && structArrays.length > 0) {
            SaveServiceHelper.update(structArrays);
        }
        SaveServiceHelper.update(tempOrgMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 获取变更的上级组织信息
     *
     * @param orgTempList 组织信息
     * @return 组织信息
     */
    public static DynamicObject[] getChangedStructs(List<OrgTempBean> orgTempList) {
        // Only orgs whose parent changed are kept; with none, null is returned.
        Map<Long, OrgTempBean> orgTempBeanMap = orgTempList.stream()
                .filter(OrgTempBean::getParentChangeFlag)
                .collect(Collectors.toMap(OrgTempBean::getOrgId, tempBean -> tempBean));
        if (CollectionUtils.isEmpty(orgTempBeanMap)) {
            return null;
        }
        // 还需要获取更改的parentOrgId
        Set<Long> parentSet = new HashSet<>(orgTempBeanMap.size() * 2);
        Set<Long> orgSet = new HashSet<>(orgTempBeanMap.size());
        orgTempBeanMap.values().forEach(orgTemp -> {
            parentSet.add(orgTemp.getOldParentId());
            parentSet.add(orgTemp.getParentId());
            orgSet.add(orgTemp.getOrgId());
        });
        // 获取数据库所有相关单据 包含更改行政组织  父行政组织  旧的父行政组织的所有单据
        List<DynamicObject> structDyList = getStructDyList(orgSet, parentSet);
        // 更改记录
        setStructValues(structDyList, orgTempBeanMap);
        // 构建组织节点
        Map<Long, OrgTempNode> parentSubMap = structDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"),
                dy -> new OrgTempNode(dy, dy.getLong("parentorg.id") == 0L ? dy.getLong("parentorg") : dy.getLong("parentorg.id"))));
        // 设置子节点信息
        parentSubMap.values().forEach(orgNode -> {
            // Links each node under its parent when that parent is among the loaded rows; nodes
            // whose parent wasn't loaded stay unattached.
            Long parentId = orgNode.getParentId();
            OrgTempNode orgTempNode = parentSubMap.get(parentId);
            if (orgTempNode != null) {
                orgTempNode.getSubNodeList().add(orgNode);
            }
        });
        // 父组织变更 更新组织数据
        orgTempBeanMap.values().stream()
                .filter(OrgTempBean::getParentChangeFlag)
                .forEach(orgTempBean -> {
                    // The node looked up is the new parent, among the loaded structures. Its
                    // changeValuesByParent call updates the values of its subtree. An org moved to
                    // the top level (parent 0) becomes a root of its own.
                    OrgTempNode node = parentSubMap.get(orgTempBean.getParentId());
                    if (orgTempBean.getParentId() == 0L) {
                        node = parentSubMap.get(orgTempBean.getOrgId());
                        node.changeValuesAsRoot();
                    }
                    // 更新当前组织的所有父节点
                    node.changeValuesByParent();
                });
        // 更改是否是叶子结点
        changeIsLeaf(orgSet, parentSet, parentSubMap);
        // Only nodes marked as changed by the tree walks or leaf updates are returned for saving.
        return parentSubMap.values().stream().filter(OrgTempNode::isChanged).map(OrgTempNode::getDy).toArray(DynamicObject[]::new);
    }

    private static void setStructValues(List<DynamicObject> structDyList, Map<Long, OrgTempBean> orgTempBeanMap) {
        // Moved orgs get the platform parent id; other loaded rows keep their parent.
        structDyList.forEach(structDy -> {
            OrgTempBean tempBean = orgTempBeanMap.get(structDy.getLong("adminorg.id"));
            if (tempBean != null) {
                structDy.set("parentorg", tempBean.getParentId());
            }
        });
    }


    /**
     * 获取所有需要变更的单据  包含更改行政组织  父行政组织  旧的父行政组织的所有单据
     *
     * @param orgSet    更改的组织
     * @param parentSet 相关联的所有父组织
     */
    private static List<DynamicObject> getStructDyList(Set<Long> orgSet, Set<Long> parentSet) {
        // Union of moved orgs and all their old and new parents, used to find their long numbers.
        Set<Long> allSet = new HashSet<>(orgSet.size() + parentSet.size());
        allSet.addAll(orgSet);
        allSet.addAll(parentSet);
        // 根据组织id获取组织结构
        DynamicObjectCollection dyCol = queryStructByOrgId(allSet);
        // 根据 更改组织 原父级组织 新父级组织  获取所有的节点数据
        Map<Boolean, List<String>> orgStructLongNumberMap = dyCol.stream().collect(
                Collectors.groupingBy(structDy -> orgSet.contains(structDy.getLong("adminorg.id")), Collectors.mapping(dy -> dy.getString("structlongnumber"), Collectors.toList())));
        List<String> equalsStructLongNumberList = orgStructLongNumberMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
        List<String> likeStructLongNumberList = orgStructLongNumberMap.getOrDefault(Boolean.TRUE, Collections.emptyList());
        return loadStructByStructLongNumber(equalsStructLongNumberList, likeStructLongNumberList);
    }


    /**
     * 根据组织链号加载 结构数据
     *
     * @param equalsStructLongNumberList 相等的组织链号
     * @param likeStructLongNumberList   前缀的组织链号
     * @return 组织结构数据
     */
    private static List<DynamicObject> loadStructByStructLongNumber(List<String> equalsStructLongNumberList, List<String> likeStructLongNumberList) {
        final QFilter structLongNumberJoinFilter = new QFilter("structlongnumber", "in", equalsStructLongNumberList);
        // A single like filter on the common prefix over-fetches; the trie below cuts the result
        // back to the wanted subtrees.
        final String commonPrefixStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(likeStructLongNumberList);
        final QFilter structLongNumberLikeFilter = new QFilter("structlongnumber", "like", commonPrefixStructLongNumber + "%");
        final DynamicObject[] structDyArr = STRUCT_ORG.loadDynamicObjectArray(new QFilter[]{structLongNumberLikeFilter.or(structLongNumberJoinFilter)});
        // Keyed by structlongnumber; on a duplicate the first row is kept.
        PatriciaTrie<DynamicObject> patriciaTrie = Arrays.stream(structDyArr)
                .collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"), dyn -> dyn, (value, value2) -> value, PatriciaTrie::new));
        Map<String, DynamicObject> structLongNumberVsStructDy = new HashMap<>();
        likeStructLongNumberList.forEach(structLongNumber -> {
            // prefixMap keeps each moved org and its descendants, e.g. moved "A!B" and "A!C" share
            // prefix "A!", the query may also return "A!D…", but only "A!B…" and "A!C…" are kept.
            final SortedMap<String, DynamicObject> stringDynamicObjectSortedMap = patriciaTrie.prefixMap(structLongNumber);
            structLongNumberVsStructDy.putAll(stringDynamicObjectSortedMap);
        });
        // Exact parent rows are added; keying by long number also drops rows already picked up by
        // a prefix.
        equalsStructLongNumberList.forEach(structLongNumber -> {
            final DynamicObject dynamicObject = patriciaTrie.get(structLongNumber);
            structLongNumberVsStructDy.put(dynamicObject.getString("structlongnumber"), dynamicObject);
        });
        return new ArrayList<>(structLongNumberVsStructDy.values());
    }

    /**
     * 更改是否是叶子结点
     */
    private static void changeIsLeaf(Set<Long> orgSet, Set<Long> parentSet, Map<Long, OrgTempNode> parentSubMap) {
        // Parents with no child in the loaded tree still need a database check before being called
        // leaves.
        Set<Long> memoryLeafOrgList = new HashSet<>();
        // 遍历父组织，判断内存中是否存在子节点
        for (Long boId : parentSet) {
            OrgTempNode node = parentSubMap.get(boId);
            if (boId == 0L) {
                // 顶级组织的上级（0）没有节点
                continue;
            }
            // A parent with loaded children is non-leaf at once; otherwise it waits for the
            // database check.
            if (node.getSubNodeList().size() == 0) {
                // memory的节点为叶子结点
                memoryLeafOrgList.add(boId);
            } else {
                node.changeIsLeaf(false);
            }
        }
        // 可能数据库中存在数据 根据父id查询数据库数据
        DynamicObjectCollection dyList = queryStructByParentCountSub(memoryLeafOrgList, orgSet);
        Map<Long, List<DynamicObject>> idVsDbSubDy = dyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg.id")));
        for (Long boId : memoryLeafOrgList) {
            // 两个集合都为空为叶子结点
            parentSubMap.get(boId).changeIsLeaf(idVsDbSubDy.getOrDefault(boId, Collections.emptyList()).size() == 0);
        }
    }


    /**
     * 判断数据变更
     *
     * @param tmpOrgDy 临时数据
     * @param bosOrgDy 原数据
     * @return 是否变更
     */
    private static boolean isValueChanged(DynamicObject tmpOrgDy, DynamicObject bosOrgDy) {
        // Stops at the first differing field; the comparison is chosen by the runtime type of the
        // day-cut value.
        boolean flag = false;
        for (Map.Entry<String, String> entry : COMPAREMAP.entrySet()) {
            Object value = tmpOrgDy.get(entry.getKey());
            if (value instanceof ILocaleString) {
                flag = isLocaleStringChanged((ILocaleString) value, bosOrgDy.getLocaleString(entry.getValue()));
            } else if (value instanceof Long) {
                // Long fields, such as the parent id, compare as numbers.
                flag = tmpOrgDy.getLong(entry.getKey()) != bosOrgDy.getLong(entry.getValue());
            } else {
                // All other values compare as strings.
                flag = !HRStringUtils.equals(tmpOrgDy.getString(entry.getKey()), bosOrgDy.getString(entry.getValue()));
            }
            if (flag) {
                break;
            }
        }
        return flag;
    }

    /**
     * 判断是否语言属性是否变更
     *
     * @param oldValue 旧值
     * @param value    新值
     * @return 是否变更
     */
    private static boolean isLocaleStringChanged(ILocaleString oldValue, ILocaleString value) {
        // Two empty values count as unchanged; exactly one empty value counts as changed.
        if (CollectionUtils.isEmpty(oldValue) && CollectionUtils.isEmpty(value)) {
            return false;
        }
        if (CollectionUtils.isEmpty(oldValue) || CollectionUtils.isEmpty(value)) {
            return true;
        }
        ILocaleString maxString;
        ILocaleString minString;
        // Iterates the map with more languages so extra languages are caught; e.g. old {zh_CN:"A"}
        // and new {zh_CN:"A", en_US:"B"} report a change for en_US.
        if (oldValue.size() > value.size()) {
            maxString = oldValue;
            minString = value;
        } else {
            maxString = value;
            minString = oldValue;
        }
        for (Map.Entry<String, String> entry : maxString.entrySet()) {
            if (!HRStringUtils.equals(entry.getValue(), minString.get(entry.getKey()))) {
                logger.info("SynPlatform2HRHelper is changed attribute local:" + entry.getKey());
                return true;
            }
        }
        return false;
    }

    private static DynamicObject genTempOrgDy(DynamicObject bosOrgDy, Date date) {
        // A new day-cut row filled by the same field mapping used for updates.
        DynamicObject tempOrgDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_TRANSFER_ORG);
        synFields(bosOrgDy, tempOrgDy, date);
        return tempOrgDy;
    }

    private static DynamicObject genOrgStructDy(DynamicObject tempDy, DynamicObject bosOrgDy, Map<Long, String> map) {
        // The parent id was copied from the platform's parent.id by synFields; 0 marks a top-level
        // org.
        Long parentOrgId = tempDy.getLong("parentorg");
        Long orgId = tempDy.getLong("id");
        DynamicObject orgStructDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_ORG_STRUCT);
        // The structure row reuses the platform structure row's id, while adminorg holds the org
        // id.
        orgStructDy.set("id", bosOrgDy.get("id"));
        orgStructDy.set("adminorg", orgId);
        orgStructDy.set("parentorg", parentOrgId);
        orgStructDy.set("enable", tempDy.get("enable"));
        orgStructDy.set("status", tempDy.get("status"));
        orgStructDy.set("level", bosOrgDy.get("level"));
        orgStructDy.set("isleaf", bosOrgDy.get("isleaf"));
        String structLongNumber = tempDy.getString("structnumber");
        // Top-level orgs use their own segment alone; others append it to the parent's, e.g.
        // parent "P1!P2" and segment "X" give "P1!P2!X".
        if (parentOrgId != 0L) {
            if (HRStringUtils.isEmpty(map.get(parentOrgId))) {
                return null;
            }
            structLongNumber = map.get(parentOrgId) + "!" + structLongNumber;
        }
        // Registering the result lets children later in the same level-ordered batch find this org
        // as their parent.
        map.put(orgId, structLongNumber);
        orgStructDy.set("structlongnumber", structLongNumber);

        return orgStructDy;
    }

    /**
     * 将平台机构类的字段值，映射到集成表
     */
    private static void synFields(DynamicObject bosOrgDy, DynamicObject tempOrgDy, Date date) {
        // The day-cut id is the org id, not the structure row id.
        tempOrgDy.set("id", bosOrgDy.get(ORG_ID));
        tempOrgDy.set("name", bosOrgDy.get(COMPAREMAP.get("name")));
        tempOrgDy.set("number", bosOrgDy.get(COMPAREMAP.get("number")));
        tempOrgDy.set("description", bosOrgDy.get(COMPAREMAP.get("description")));
        tempOrgDy.set("parentorg", bosOrgDy.get(PARENT_ID));
        tempOrgDy.set("isfreeze", bosOrgDy.get("isfreeze"));
        // index is always set to 1 and the integration date to this run's timestamp.
        tempOrgDy.set("index", 1);
        tempOrgDy.set(INTEGRATION_DATE, date);
    }

    /**
     * 查询当前组织数据
     * 新增，第一次进入这就是全量数据
     * 更新，就是当前的最新结构的数据
     *
     */
    private static DynamicObjectCollection queryBosOrg(Date integrationDate) {
        // Only orgs with status "C" in structure view "01" are read.
        final QFilter filter = new QFilter("structure.view.number", "=", "01").and("status", "=", "C");
        // 当前字段，用于做集成判断，当为空的时候进行第一次的全量集成
        if (integrationDate != null) {
            // Incremental runs take orgs modified on or after the integration date.
            filter.and("modifytime", ">=", integrationDate);
        } else {
            // 当为第一次更新的时候，只收集未冻结组织的数据
            filter.and("structure.isfreeze", "=", "0");
        }
        // Only ids are read; callers load full structure rows separately.
        return QueryServiceHelper.query("bos_adminorg", "id", new QFilter[]{filter});
    }

    /**
     * 获取上次集成日期并向前回退 beforeDays + 1 天，无集成记录时返回null
     */
    private static Date getIntegrationDate(int beforeDays) {
        // The latest integration date across the day-cut table; with no rows the result stays null
        // and triggers a first load.
        final String str = "select max(fintegrationdate) as integrationdate from t_homs_orgdifftemp";
        Date integrationDate = null;
        try (DataSet rs = HRDBUtil.queryDataSet("t_homs_orgdifftemp", new DBRoute("haos"), str, null)) {
            for (Row data : rs) {
                integrationDate = data.getDate("integrationdate");
            }
        }
        if (integrationDate != null) {
            // Moves back beforeDays + 1 days so recent edits are reread; e.g. beforeDays 2 turns
            // day N into day N − 3.
            integrationDate = KDDateUtils.addDays(integrationDate, -(beforeDays + 1));

        }
        return integrationDate;
    }

    /**
     * 根据id查询已初始化的当前版本行政组织
     */
    private static DynamicObjectCollection queryAdminOrgById(Set<Long> idSet) {
        // Same initstatus and current-version filters as loadAdminOrgList.
        return QueryServiceHelper.query("haos_adminorgdetail", "id", new QFilter[]{new QFilter("id", "in", idSet),
                new QFilter("initstatus", "=", "2"), new QFilter("iscurrentversion", "=", '1')});
    }

    private static DynamicObject[] queryBosOrgById(Set<Long> idSet) {
        // Ordered by level ascending so parents precede children for structlongnumber building.
        return new HRBaseServiceHelper("bos_adminorg_structure").query("id,org.id,org.name,org.number,org.fcomment,isfreeze,parent.id,level,isleaf",
                new QFilter[]{new QFilter("org.id", "in", idSet), genViewFilter()}, "level asc");
    }

    private static Map<Long, String> getStructMapByParentId(DynamicObject[] parentStructDyArray) {
        // Maps org id to stored long number; on duplicate org ids the later row wins.
        return Arrays.stream(parentStructDyArray)
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy.getString("structlongnumber"), (key1, key2) -> key2));
    }

    /**
     * 根据父组织  并且子组织不是组织列表中的 获取查询所有子组织 主要用于判断组织是否是叶子结点
     *
     * @param parendIdList 父组织列表
     * @param orgIdList    组织列表
     * @return 组织结构
     */
    private static DynamicObjectCollection queryStructByParentCountSub(Set<Long> parendIdList, Set<Long> orgIdList) {
        // Children of the given parents, excluding the moved orgs, count toward leaf status.
        final QFilter parentFilter = new QFilter("parentorg", "in", parendIdList);
        final QFilter adminOrgFilter = new QFilter("adminorg", "not in", orgIdList);
        return STRUCT_ORG.queryOriginalCollection("adminorg as adminorg.id, parentorg as parentorg.id",
                new QFilter[]{parentFilter, adminOrgFilter});
    }

    /**
     * 根据组织id获取组织结构
     *
     * @param orgIdSet 需要查询的集合
     * @return 组织结构
     */
    private static DynamicObjectCollection queryStructByOrgId(Set<Long> orgIdSet) {
        // Reads only org id and long number, enough to build the subtree queries.
        return STRUCT_ORG.queryOriginalCollection("adminorg.id,structlongnumber", new QFilter[]{new QFilter("adminorg", "in", orgIdSet)});
    }

    /**
     * 根据id获取数据
     *
     * @param orgIdSet id的集合
     * @return 动态实体
     */
    private static DynamicObject[] loadStruct(Set<Long> orgIdSet) {
        // Full structure rows by adminorg id, used when they will be changed and saved.
        return STRUCT_ORG.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "in", orgIdSet)});
    }

    /**
     * 根据集合查询行政组织信息
     *
     * @param orgIdList id
     * @return 组织
     */
    private static DynamicObject[] loadAdminOrgList(List<Long> orgIdList) {
        // Only initialized, current-version HR admin orgs are returned, so missing or
        // uninitialized ids are absent.
        return new HRBaseServiceHelper(ENTITY_HR_ORG)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", orgIdList), new QFilter("initstatus", "=", "2"),
                        new QFilter("iscurrentversion", "=", '1')});
    }

    /**
     * 根据id查询日切表数据
     *
     * @param idSet id集合
     * @return 表数据
     */
    public static DynamicObject[] loadTempOrgById(Set<Long> idSet) {
        // Day-cut rows share ids with platform orgs, so platform ids look them up directly.
        return new HRBaseServiceHelper(ENTITY_TRANSFER_ORG).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idSet)});
    }

    private static QFilter genViewFilter() {
        // Restricts platform structure queries to view "01", the same view queryBosOrg uses.
        return new QFilter("view.number", "=", "01");
    }
}
