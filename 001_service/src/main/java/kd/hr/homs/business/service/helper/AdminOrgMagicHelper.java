/*
 * Builds and refreshes a graphical org-chart view for a batch org-change bill. showOrgCubeView,
 * also reached through refreshOrgCubeView, reads the bill's four entry collections (new,
 * adjusted-parent, info-changed and disabled orgs) and picks a root org from structure long
 * numbers. It loads the existing orgs under that root, turns each entry into a tree node tagged
 * with a change-type code, links everything under the root, and fills position counts, person
 * counts and manager data through remote services. It then writes the root, the flat node list,
 * the root id and the expand level to the page cache and pushes the tree to a custom control.
 * refreshPartOfView reads those cache values back to send only the edited nodes, so a full build
 * has to come first for re-rooting and level updates to take effect; returnToList switches the
 * form back to the list panel.
 */
package kd.hr.homs.business.service.helper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * 行政组织变动魔术方帮助类
 */
public class AdminOrgMagicHelper {

    private static final Log logger = LogFactory.getLog(AdminOrgMagicHelper.class);
    private static final String PARENT_ORG_ID = "parentorg.id";
    /**
     * Key in the custom-control payload that tells the chart whether editing is allowed.
     */
    private static final String IS_EDIT = "isEdit";
    /**
     * Key of the form field holding the "only changed orgs" toggle; it is read as a boolean model
     * value and also names the control that updateControl rebuilds.
     */
    private static final String DISPLAY_CHGORG = "display_chgorg";
    // 事件状态 update init
    public static final String EVENT_STATUS_UPDATE = "update";
    public static final String EVENT_STATUS_INIT = "init";
    /**
     * Caps both the recursion depth of countLevel and the number of pruning passes in
     * removeOldParentNode, so a cyclic parent chain cannot loop forever.
     */
    private static final int MAX_CYCLE_TIME = 15;
    /**
     * Page cache keys that showOrgCubeView writes and that refreshPartOfView, setNewRootNode and
     * getAddOrgLevel read back; values are strings, with node data stored as JSON.
     */
    private static final String CHART_TREE_NODE_LIST = "chartTreeNodeList";
    private static final String SHOW_LEVEL = "showLevel";
    private static final String ROOT_NODE_ID = "rootNodeId";
    private static final String ROOT_NODE = "rootNode";

    /**
     * 点击图形化单据列表，从图形化页面切换到列表页面
     *
     * @param view
     */
    public static void returnToList(IFormView view) {
        // Shows the entry list panel, hides the graphical panel and records list mode in the page
        // cache under isList.
        view.setVisible(true, "chg_info");
        view.setVisible(false, "org_magic");
        view.getPageCache().put("isList", "1");
        // 默认展开
        Container baseInfo = view.getControl("fs_baseinfo");
        baseInfo.setCollapse(false);
    }

    /**
     * 局部刷新
     *
     * @param view            单据视图
     * @param entryIdList     分录ID
     * @param eventName       事件类型
     * @param eventStatus     事件状态
     */
    public static void refreshPartOfView(IFormView view, List<Long> entryIdList,
                                         String eventName, String eventStatus) {
        // The toggle is cast and unboxed directly, so the field must hold a non-null boolean.
        boolean onlyChangeOrg = (boolean) view.getModel().getValue(DISPLAY_CHGORG);
        // Left empty on purpose here: with no mappings, wrapEntryToTreeNode keeps every entry id
        // and parent id as recorded, unlike the full build, which maps them to the version valid
        // on the date.
        Map<String, String> latestHisIdMap = new HashMap<>();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        IPageCache pageCache = view.getPageCache();
        // Falls back to level 0 when no full build has cached a level yet.
        Integer showLevel = Optional.ofNullable(pageCache.get(SHOW_LEVEL))
                .map(Integer::valueOf).orElse(0);
        List<OrgCubeTreeNode> treeNodes;
        // The event name picks which entry collection to read; any other event sends an empty node
        // list.
        switch (eventName) {
            case "info_chg":
                // 组织信息变更
                DynamicObjectCollection info = dataEntity.getDynamicObjectCollection("entryentity_info");
                // Only entries whose row id is in entryIdList become nodes, so the control
                // receives just the rows that were edited.
                List<DynamicObject> list = info.stream().filter(item -> entryIdList.contains(item.getLong("id")))
                        .collect(Collectors.toList());
                treeNodes = list.stream()
                        .map(item -> wrapEntryToTreeNode(item, item.getString("info_adminorg.id"),
                                "info_", "1030_S", latestHisIdMap)).collect(Collectors.toList());
                // When setNewRootNode re-roots the chart, it has already pushed the whole tree, so
                // returning here avoids a second push of the partial list.
                if (setNewRootNode(view, onlyChangeOrg, treeNodes, pageCache, showLevel)) {
                    return;
                }
                break;
            case "add_org":
                // 组织新增
                DynamicObjectCollection add = dataEntity.getDynamicObjectCollection("entryentity_add");
                treeNodes = add.stream().filter(item -> entryIdList.contains(item.getLong("id")))
                        .map(item -> wrapEntryToTreeNode(item, item.getString("add_adminorg"),
                                "add_", "1010_S", latestHisIdMap)).collect(Collectors.toList());
                // A new org can sit deeper than the current expand level, so the level may rise;
                // the node list in the cache is updated along the way.
                showLevel = getAddOrgLevel(treeNodes, pageCache, showLevel);
                break;
            case "disable_org":
                // 组织注销
                DynamicObjectCollection disable = dataEntity.getDynamicObjectCollection("entryentity_disable");
                treeNodes = disable.stream().filter(item -> entryIdList.contains(item.getLong("id")))
                        .map(item -> wrapEntryToTreeNode(item, item.getString("disable_adminorg.id"),
                                "disable_", "1040_S", latestHisIdMap)).collect(Collectors.toList());
                // Disabling an org does not change the expand level, so showLevel passes through
                // unchanged.
                break;
            default:
                treeNodes = new ArrayList<>();
                break;
        }
        // In this path the payload data is a flat list of nodes, not a tree as in the full build.
        setDataForCustomControl(treeNodes, view, onlyChangeOrg, showLevel, eventName, eventStatus);
    }

    /**
     *
     * set new root when edit info title
     *
     * @param view
     * @param onlyChangeOrg
     * @param treeNodes
     * @param pageCache
     * @param showLevel
     * @return 是否是设置为新的根节点
     */
    private static boolean setNewRootNode(IFormView view, boolean onlyChangeOrg, List<OrgCubeTreeNode> treeNodes,
                                          IPageCache pageCache, Integer showLevel) {
        // Only the first node is examined; the caller passes the nodes for the edited info
        // entries.
        OrgCubeTreeNode orgCubeTreeNode = treeNodes.get(0);
        String id = orgCubeTreeNode.getId();
        // Re-rooting happens only when the edited node is the cached root and has a parent id that
        // is neither empty nor "0"; otherwise false is returned and the caller sends the node as a
        // partial update.
        String parentId = orgCubeTreeNode.getParentid();
        /*
          a
          | \
           b  c
          组织调整修改名称，根节点变为父节点 a
         */
        /*
          b
          |
          c
          修改c名称，c未被合并，则根节点变为c的父节点b
         */
        if (HRStringUtils.equals(pageCache.get(ROOT_NODE_ID), id)
                && HRStringUtils.isNotEmpty(parentId) && !HRStringUtils.equals(parentId, "0")) {
            /*
              a
               \
                b
               修改b名称，b无子节点，根节点变为父节点a
             */
            Date date = view.getModel().getDataEntity().getDate("modifytime");
            // Permissions are resolved for the bill's modify date so that the new parent node gets
            // its own hasPermission flag ("1" when the parent's boid is in the list).
            List<Long> permOrgId = getPermOrgs(view, date);
            // The parent is loaded by its id; its name becomes the node text and its own
            // parentorg.id becomes the new node's parent id.
            DynamicObject parentOrg = AdminOrgBatchChgHelper.getOrgDyById(Long.valueOf(parentId));
            Long parentBoId = parentOrg.getLong("boid");
            OrgCubeTreeNode parentOrgCubeTreeNode = new OrgCubeTreeNode(parentId, parentOrg.getString("name"), parentOrg.getString("parentorg.id"), "", permOrgId.contains(parentBoId) ? "1" : "0");
            String rootNode = pageCache.get(ROOT_NODE);
            // Without a cached root, no re-root takes place and false is returned, even when the
            // id condition matched.
            if (rootNode != null) {
                List<OrgCubeTreeNode> treeNodeList = new ArrayList<>();
                OrgCubeTreeNode orgRootNode = JSON.parseObject(rootNode, OrgCubeTreeNode.class);
                // The old root, rebuilt from its cached JSON, is tagged with the info-change code
                // and given the edited name, so it appears changed beneath its parent.
                orgRootNode.setChangeType("1030_S");
                orgRootNode.setText(orgCubeTreeNode.getText());
                treeNodeList.add(orgRootNode);
                parentOrgCubeTreeNode.setChildren(treeNodeList);
                List<OrgCubeTreeNode> orgList = new ArrayList<>();
                orgList.add(parentOrgCubeTreeNode);
                // Counts are fetched only for the new parent node, because setOrgInfo works on the
                // list it is given and does not descend into children.
                setOrgInfo(orgList, date);
                try {
                    // The parent becomes the cached root, so a later edit of the parent's name
                    // climbs one level further.
                    pageCache.put(ROOT_NODE, JSONUtils.toString(parentOrgCubeTreeNode));
                } catch (IOException e) {
                    logger.error("JSONUtils.toString(chartTreeNodeList) error");
                }
                // One level was added above the old root, so the expand level grows by one (for
                // example 3 becomes 4) and is cached as a string.
                pageCache.put(SHOW_LEVEL, ++showLevel + "");
                pageCache.put(ROOT_NODE_ID, parentId);
                // The whole re-rooted tree is pushed with the init event and status rather than
                // the caller's event.
                setDataForCustomControl(parentOrgCubeTreeNode, view, onlyChangeOrg, showLevel, "init", EVENT_STATUS_INIT);
                return true;
            }
        }
        return false;
    }

    /**
     *
     * 获取添加之后的层级，并更新添加后的数据
     *
     * @param treeNodes
     * @param pageCache
     * @param showLevel
     * @return
     */
    private static Integer getAddOrgLevel(List<OrgCubeTreeNode> treeNodes, IPageCache pageCache, Integer showLevel) {
        // When no full build has cached a node list, the level is returned unchanged.
        String chartTreeNodeListString = pageCache.get(CHART_TREE_NODE_LIST);
        if (chartTreeNodeListString != null) {
            List<OrgCubeTreeNode> chartTreeNodeList = JSON.parseArray(chartTreeNodeListString, OrgCubeTreeNode.class);
            OrgCubeTreeNode orgCubeTreeNode = treeNodes.get(0);
            // Only the first new node is checked; if its id is already in the cached list, neither
            // the list nor the level changes.
            boolean noneMatch = chartTreeNodeList.stream().noneMatch(node -> HRStringUtils.equals(node.getId(), orgCubeTreeNode.getId()));
            if (noneMatch) {
                chartTreeNodeList.add(orgCubeTreeNode);
                try {
                    pageCache.put(CHART_TREE_NODE_LIST, JSONUtils.toString(chartTreeNodeList));
                } catch (IOException e) {
                    logger.error("JSONUtils.toString(chartTreeNodeList) error");
                }
                // Child-to-parent map over the cached nodes; for duplicate ids the first entry is
                // kept.
                Map<String, String> collect = chartTreeNodeList.stream()
                        .collect(Collectors.toMap(OrgCubeTreeNode::getId, OrgCubeTreeNode::getParentid, (v1, v2) -> v1));
                // Depth counts the root as level 1. For example, with root R, child A and new node
                // N under A, countLevel goes N→A (2) and then A→R (3), so N is at level 3.
                int addOrgLevel = countLevel(orgCubeTreeNode.getId(), collect, pageCache.get(ROOT_NODE_ID), 1);
                // The expand level only ever rises here, never falls.
                if (addOrgLevel > showLevel) {
                    showLevel = addOrgLevel;
                    pageCache.put(SHOW_LEVEL, showLevel + "");
                }
            }
        }
        return showLevel;
    }

    /**
     * 刷新组织架构变动视图
     *
     * @param view 单据视图
     */
    public static void refreshOrgCubeView(IFormView view, String eventName, String eventStatus) {
        /*
        强制树转换根节点id缓存
         */
        String rootOrgId = view.getPageCache().get("exchange_root");
        // An absent or empty cache value becomes 0, which makes getRootNode work out the root
        // itself; a non-numeric value would make Long.parseLong throw.
        if (HRStringUtils.isEmpty(rootOrgId)) {
            rootOrgId = "0";
        }
        showOrgCubeView(view, Long.parseLong(rootOrgId), eventName, eventStatus);
    }

    /**
     * 打开图形化视图
     *
     * @param view        单据视图
     * @param rootOrgId   图形化根节点id，0为系统给出根节点id
     * @param eventName   事件名称
     * @param eventStatus 事件状态 init update
     */
    public static void showOrgCubeView(IFormView view, long rootOrgId,
                                       String eventName, String eventStatus) {
        // Same unboxing requirement as in refreshPartOfView: the toggle must be a non-null
        // boolean.
        boolean onlyChangeOrg = (boolean) view.getModel().getValue(DISPLAY_CHGORG);
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection add = dataEntity.getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parent = dataEntity.getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection info = dataEntity.getDynamicObjectCollection("entryentity_info");
        DynamicObjectCollection disable = dataEntity.getDynamicObjectCollection("entryentity_disable");
        // With no entries in any of the four collections there is nothing to chart, so the user is
        // warned and sent back to the list.
        if (CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(parent)
                && CollectionUtils.isEmpty(info) && CollectionUtils.isEmpty(disable)) {
            view.showTipNotification(ResManager.loadKDString("图形化检查需要至少添加一条组织调整记录，请修改", "AdminOrgMagicHelper_0", "odc-homs-business"));
            returnToList(view);
            return;
        }
        updateControl(view);
        Date date = view.getModel().getDataEntity().getDate("modifytime");
        // Formatting to a day string and parsing it back drops the time of day, so the version
        // filters compare against midnight of the modify date; on a parse error the current
        // moment, time included, is used.
        try {
            String dateString = HRDateTimeUtils.format(date, "yyyy-MM-dd");
            date = HRDateTimeUtils.parseDate(dateString,"yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error(MessageFormat.format("date:{0}", date));
            date = new Date();
        }

        // Holds the org ids of every entry; being a list, it keeps duplicates when several entries
        // touch the same org.
        List<Long> changeIdSet = new ArrayList<>();
        // New-org entries read their org id from add_adminorg directly, while the other entry
        // types read the .id of their org reference.
        List<Long> addAdminOrgIdList = add.stream()
                .map(item -> item.getLong("add_adminorg")).collect(Collectors.toList());
        changeIdSet.addAll(addAdminOrgIdList);
        List<Long> parentChangeOrgIdList = parent.stream()
                .map(item -> item.getLong("parent_adminorg.id")).collect(Collectors.toList());
        changeIdSet.addAll(parentChangeOrgIdList);
        changeIdSet.addAll(info.stream()
                .map(item -> item.getLong("info_adminorg.id")).collect(Collectors.toList()));
        changeIdSet.addAll(disable.stream()
                .map(item -> item.getLong("disable_adminorg.id")).collect(Collectors.toList()));

        /*
          A  org1
          |
          B parent org2
          A组织调整parentorg为C,C为新建组织,
          所以树最小根节点为org1
          C调整org为org2
         */
        // 组织变动的BOid
        List<Long> changeBoIdList = getBoIdList(changeIdSet);
        // 组织调整中的上级组织
        List<Long> parentChangeBoIdList = getBoIdList(parentChangeOrgIdList);
        // 新建，组织调整，修改，注销中的上级组织
        List<Long> parentOrgIdList = getParentOrgIdList(addAdminOrgIdList, add, parent, info, disable);
        // 新建，组织调整，修改，注销中的上级组织BOid
        List<Long> orgIdList = getBoIdList(parentOrgIdList);

        // Boids the user may see; with all-org permission, this is every enabled org version valid
        // on the date.
        List<Long> permOrgId = getPermOrgs(view, date);
        // 组织变动类型为组织调整的上级组织结构
        Set<String> parentChangeOrgStruct = getParentChangeOrgStruct(parentChangeBoIdList, date);

        // A rootOrgId of 0 makes getRootNode use the common structure ancestor of the changes'
        // parent orgs; null means no structure row matched.
        OrgCubeTreeNode orgRootNode = getRootNode(rootOrgId, orgIdList, parentChangeOrgStruct, date);
        if (orgRootNode == null) {
            view.showTipNotification(ResManager.loadKDString("数据异常，找不到根节点！", "AdminOrgMagicHelper_1", "odc-homs-business"));
            // 跳出图形化
            returnToList(view);
            return;
        }
        // 获取当前组织在当前组织结构与有权限组织的交集
        List<OrgCubeTreeNode> chartTreeNodeList;
        // Only-changed mode loads just the parent orgs of the changes below the root; otherwise
        // all permitted orgs below the root are loaded.
        if (onlyChangeOrg) {
            chartTreeNodeList = getTreeViewCollection(orgIdList, orgRootNode.getLongStructNumber(), date);
        } else {
            chartTreeNodeList = getTreeViewCollection(permOrgId, orgRootNode.getLongStructNumber(), date);
        }
        // Existing nodes whose id or boid equals a changed org are dropped, so each changed org
        // appears once, through its entry node with its change type; nodes with an empty id are
        // removed before Long.parseLong is reached.
        chartTreeNodeList = chartTreeNodeList.stream()
                .filter(item -> HRStringUtils.isNotEmpty(item.getId()) && !changeIdSet.contains(Long.parseLong(item.getId())))
                .filter(item -> !changeBoIdList.contains(item.getBoId()))
                .collect(Collectors.toList());

        // Version ids of the permitted orgs valid on the date, used to set each existing node's
        // hasPermission flag.
        List<Long> permOrgHisId = getHisIdList(permOrgId, date).stream()
                .map(org -> org.getLong("id")).collect(Collectors.toList());
        // Existing nodes get a permission flag and an empty change type; removeOldParentNode later
        // treats an empty change type as unchanged.
        chartTreeNodeList.forEach(item -> getOrgCubeTreeNode(permOrgHisId, item));
        // Maps an entry's recorded org id to the version id valid on the date, so entry nodes link
        // up with the existing nodes loaded for that date.
        Map<String, String> latestHisIdMap = getLatestHisIdMap(changeIdSet, parentOrgIdList, date);

        // 组织调整
        List<OrgCubeTreeNode> parentTreeNode = parent.stream()
                .map(item -> wrapEntryToTreeNode(item, item.getString("parent_adminorg.id"),
                        "parent_", "1020_S", latestHisIdMap)).collect(Collectors.toList());
        chartTreeNodeList.addAll(parentTreeNode);
        // 组织信息变更
        List<OrgCubeTreeNode> infoTreeNode = info.stream()
                .map(item -> wrapEntryToTreeNode(item, item.getString("info_adminorg.id"),
                        "info_", "1030_S", latestHisIdMap)).collect(Collectors.toList());
        chartTreeNodeList.addAll(infoTreeNode);
        // 组织撤销
        List<OrgCubeTreeNode> disableTreeNode = disable.stream()
                .map(item -> wrapEntryToTreeNode(item, item.getString("disable_adminorg.id"),
                        "disable_", "1040_S", latestHisIdMap)).collect(Collectors.toList());
        chartTreeNodeList.addAll(disableTreeNode);
        // 新增
        List<OrgCubeTreeNode> addTreeNode = add.stream()
                .map(item -> wrapEntryToTreeNode(item, item.getString("add_adminorg"),
                        "add_", "1010_S", latestHisIdMap)).collect(Collectors.toList());
        // Entry nodes are appended in the order adjustments, info changes, disables, new orgs; in
        // addChildNodes a later node with the same id replaces an earlier one in the id lookup.
        chartTreeNodeList.addAll(addTreeNode);
        // The original root id is kept because the root object may be replaced on the next line,
        // while later steps still measure depth from this id.
        String rootNodeId = orgRootNode.getId();
        // When an entry node has the root's id, it becomes the root (keeping its change type) and
        // is removed from the list; otherwise the root gets a permission flag.
        orgRootNode = getOrgCubeTreeNode(orgRootNode, chartTreeNodeList, permOrgHisId, rootNodeId);
        // Pruning runs only in only-changed mode with parent adjustments, removing loaded orgs
        // that are neither changed nor on a path to a changed org.
        if (onlyChangeOrg && !parent.isEmpty()) {
            removeOldParentNode(chartTreeNodeList);
        }
        // The root is added to the list only after linking, so it is not treated as a child, yet
        // it still gets counts and is included in the cached list.
        addChildNodes(orgRootNode, chartTreeNodeList);
        chartTreeNodeList.add(orgRootNode);
        setOrgInfo(chartTreeNodeList, date);

        IPageCache pageCache = view.getPageCache();
        // These cache entries are what refreshPartOfView, setNewRootNode and getAddOrgLevel read
        // back later.
        pageCache.put(ROOT_NODE_ID, rootNodeId);
        try {
            pageCache.put(ROOT_NODE, JSONUtils.toString(orgRootNode));
            pageCache.put(CHART_TREE_NODE_LIST, JSONUtils.toString(chartTreeNodeList));
        } catch (IOException e) {
            logger.error("JSONUtils.toString(chartTreeNodeList) error");
        }
        // Child-to-parent map over all nodes, root included; for duplicate ids the first entry is
        // kept.
        Map<String, String> collect = chartTreeNodeList.stream()
                .collect(Collectors.toMap(OrgCubeTreeNode::getId, OrgCubeTreeNode::getParentid, (v1, v2) -> v1));
        // The expand level is the depth of the deepest changed org, using its date-valid id when
        // mapped. For example, changes at depths 2 and 4 give 4. The earlier empty check
        // guarantees at least one id, so get() has a value.
        int showLevel = changeIdSet.stream().map(id -> countLevel(latestHisIdMap.getOrDefault(id.toString(), id.toString()), collect, rootNodeId, 1))
                .max(Comparator.comparing(item -> item)).get();
        pageCache.put(SHOW_LEVEL, showLevel + "");
        setDataForCustomControl(orgRootNode, view, onlyChangeOrg, showLevel, eventName, eventStatus);
    }

    /**
     * Only for the en_US language, the toggle field's metadata is replaced with a copy that keeps
     * its display name but uses a fixed width of 260px and a label width of 201px; other languages
     * keep the form's metadata.
     */
    private static void updateControl(IFormView view) {
        String langName = RequestContext.get().getLang().name();
        if (HRStringUtils.equals(langName, "en_US")) {
            FieldEdit fieldEdit = view.getControl(DISPLAY_CHGORG);
            LocaleString displayName = fieldEdit.getProperty().getDisplayName();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(DISPLAY_CHGORG);
            fieldAp.setName(displayName);
            fieldAp.setWidth(new LocaleString("260px"));
            fieldAp.setLabelWidth(new LocaleString("201px"));
            view.updateControlMetadata(DISPLAY_CHGORG, fieldAp.createControl());
        }
    }

    /**
     * 移除在当前组织架构没有任何变动的父节点
     * @param chartTreeNodeList
     */
    private static void removeOldParentNode(List<OrgCubeTreeNode> chartTreeNodeList) {
        // Nothing to prune in an empty list.
        if (CollectionUtils.isEmpty(chartTreeNodeList)) {
            return;
        }
        boolean flag;
        int count = 0;
        do {
            // Rebuilt on every pass, because each removal changes which ids still appear as a
            // parent.
            Map<String, List<OrgCubeTreeNode>> parentNodeMap = chartTreeNodeList.stream().collect(Collectors.groupingBy(OrgCubeTreeNode::getParentid));
            // Removes nodes with no change type that no remaining node names as parent, which are
            // the unchanged leaves. For example, in the chain R→A→B with A and B unchanged, pass 1
            // removes B, pass 2 removes A, and pass 3 removes nothing and stops.
            flag = chartTreeNodeList.removeIf(node -> HRStringUtils.isEmpty(node.getChangeType()) && !parentNodeMap.containsKey(node.getId()));
            // The counter allows at most sixteen passes, so very deep chains of unchanged orgs may
            // be left partly pruned.
            count++;
        } while (flag && count <= MAX_CYCLE_TIME);
    }

    /**
     * 当根节点是组织变动节点时处理根节点
     *
     * @param orgRootNode      修改前根节点
     * @param chartTreeNodeList 所有要加入树的节点
     * @param permOrgHisId     有权限组织的Fid
     * @param rootNodeId       修改前根节点id
     * @return 是新节点，则设置新的根节点
     */
    private static OrgCubeTreeNode getOrgCubeTreeNode(OrgCubeTreeNode orgRootNode, List<OrgCubeTreeNode> chartTreeNodeList,
                                                      List<Long> permOrgHisId, String rootNodeId) {
        // Looks for an entry node that carries the root's id, which happens when the root org
        // itself is being changed.
        Optional<OrgCubeTreeNode> treeNodeOptional = chartTreeNodeList.stream().filter(node -> HRStringUtils.equals(node.getId(), rootNodeId)).findFirst();
        if (treeNodeOptional.isPresent()) {
            orgRootNode = treeNodeOptional.get();
            chartTreeNodeList.removeIf(node -> HRStringUtils.equals(node.getId(), rootNodeId));
        } else {
            // The loaded root keeps its own data and only gets a permission flag and an empty
            // change type.
            getOrgCubeTreeNode(permOrgHisId, orgRootNode);
        }
        return orgRootNode;
    }

    /**
     * 构建增量树时，获取组织变动中的上级组织
     *
     * @param addAdminOrgIdList
     * @param add
     * @param parent
     * @param info
     * @param disable
     * @return 增量树中部分组织变动的上级组织
     */
    private static List<Long> getParentOrgIdList(List<Long> addAdminOrgIdList, DynamicObjectCollection add,
                                                 DynamicObjectCollection parent, DynamicObjectCollection info,
                                                 DynamicObjectCollection disable) {
        // New-org entries contribute their parent org ids, which are the orgs used to anchor the
        // root search.
        List<Long> orgIdList = add.stream().map(item -> item.getLong("add_parentorg.id"))
                // 排除上级为新建组织的
                .filter(item -> !addAdminOrgIdList.contains(item))
                .collect(Collectors.toList());
        // Adjustment entries contribute their new parent ids, again leaving out parents that are
        // new orgs in this bill.
        orgIdList.addAll(parent.stream().map(item -> item.getLong("parent_parentorg.id"))
                .filter(item -> !addAdminOrgIdList.contains(item))
                .collect(Collectors.toList()));
        // Info and disable entries use their parent id, or the org's own id when the parent is 0
        // (a top-level org), so every such entry contributes one anchor.
        orgIdList.addAll(info.stream().map(item -> {
            long parentId = item.getLong("info_parentorg.id");
            if (parentId == 0L) {
                return item.getLong("info_adminorg.id");
            }
            return parentId;
        }).collect(Collectors.toList()));
        orgIdList.addAll(disable.stream().map(item -> {
            long parentId = item.getLong("disable_parentorg.id");
            if (parentId == 0L) {
                return item.getLong("disable_adminorg.id");
            }
            return parentId;
        }).collect(Collectors.toList()));
        return orgIdList;
    }

    /**
     * 获取在有效版本停留的时间段检查增量树生成的最新的组织
     *
     * @param changeIdSet           增量树中组织变动中的所有组织
     * @param parentOrgIdList       部分组织变动的上级组织
     * @param date
     * @return
     */
    private static Map<String, String> getLatestHisIdMap(List<Long> changeIdSet, List<Long> parentOrgIdList, Date date) {

        // Entry orgs and their parents are resolved together, so node ids and parent ids map
        // through the same table.
        List<Long> changeAndParentOrgIdList = new ArrayList<>(changeIdSet.size() + parentOrgIdList.size());
        changeAndParentOrgIdList.addAll(changeIdSet);
        changeAndParentOrgIdList.addAll(parentOrgIdList);

        DynamicObjectCollection boIdObj = getBoIdObj(changeAndParentOrgIdList);
        // Row id to boid; when an id repeats, the last row wins.
        Map<Long, Long> boIdMap = boIdObj.stream().collect(
                Collectors.toMap(fid -> fid.getLong("id"), boId -> boId.getLong("boid"), (v1, v2) -> v2));
        // Version rows valid on the date for those boids, giving boid to current version id.
        DynamicObjectCollection hisIdList = getHisIdList(new ArrayList<>(boIdMap.values()), date);
        Map<Long, Long> hisIdMap = hisIdList.stream().collect(
                Collectors.toMap(boId -> boId.getLong("boid"), fid -> fid.getLong("id"), (v1, v2) -> v2));
        Map<String, String> latestFidMap = new HashMap<>(boIdMap.size());
        // A mapping is kept only when the recorded id differs from the valid version. For example,
        // an entry pointing at version 101 of boid 7 when 105 is valid on the date yields
        // "101"→"105"; orgs with no valid version keep their ids.
        boIdMap.forEach((k, v) -> {
            if (hisIdMap.containsKey(v)) {
                Long value = hisIdMap.get(v);
                if (!k.equals(value)) {
                    latestFidMap.put(String.valueOf(k), String.valueOf(value));
                }
            }
        });
        return latestFidMap;
    }

    /**
     * 获取有效版本的组织数据
     *
     * @param orgIdList
     * @param date
     * @return
     */
    private static DynamicObjectCollection getHisIdList(List<Long> orgIdList, Date date) {
        // Queries haos_adminorgdetail by boid under the date's version filter, returning id, boid,
        // name and parent id; callers use id as the version id of that boid.
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("boid", "in", orgIdList)
                .and(getHisVersionFilter(date));
        return adminOrgHelper.queryOriginalCollection("id,boid,name,parentorg.id",
                idFilter.toArray());
    }

    /**
     * 获取组织的boId
     *
     * @param orgIdList
     * @return
     */
    private static List<Long> getBoIdList(List<Long> orgIdList) {
        DynamicObjectCollection org = getBoIdObj(orgIdList);
        // One boid per matching row; ids without a row contribute nothing, so the result can be
        // shorter than the input.
        return org.stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
    }

    /**
     * 获取组织的BoID
     *
     * @param orgIdList
     * @return
     */
    private static DynamicObjectCollection getBoIdObj(List<Long> orgIdList) {
        // Looks up rows by id without any date filter, so the caller's exact ids match whatever
        // version they belong to.
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        return adminOrgHelper.queryOriginalCollection("id,boid,name,parentorg",
                idFilter.toArray());
    }

    /**
     * 获取树节点对应的所在树的层级
     *
     * @param id 树节点id
     * @param collect 所有树节点
     * @param rootId  树根节点id
     * @param level 层级
     * @return 层级
     */
    private static int countLevel(String id, Map<String, String> collect, String rootId, int level) {
        // Walks up the parent chain one step per call, adding 1 to the level at each step until
        // the root is reached.
        if (HRStringUtils.equals(id, rootId)) {
            return level;
        }
        String parentId = collect.get(id);
        // A node whose chain breaks, or reaches "0", before the root counts as level 1 whatever
        // depth was already counted.
        if (parentId == null || HRStringUtils.equals(parentId, "0")) {
            return 1;
        }
        ++level;
        if (HRStringUtils.equals(parentId, rootId)) {
            return level;
        }
        // 增量树的放大层级最大值为 MAX_CYCLE_TIME
        if (level >= MAX_CYCLE_TIME) {
            // 防止节点为环形
            return level;
        }
        // The level that is returned comes from the deepest recursive call.
        level = countLevel(parentId, collect, rootId, level);
        return level;
    }

    /**
     * 获取组织变动中的根节点
     *
     * @param rootOrgId 根节点id，可手动输入
     * @param orgIdList 所有变动的组织id
     * @param parentChangeOrgStruct 组织变动类型为组织调整的上级组织的成员编码
     * @param date
     * @return
     */
    private static OrgCubeTreeNode getRootNode(long rootOrgId, List<Long> orgIdList, Set<String> parentChangeOrgStruct, Date date) {
        // 0 means no root was chosen, so the common ancestor of the given orgs is computed
        // instead.
        if (rootOrgId == 0L) {
            return getRootNodeDynamicObj(orgIdList, parentChangeOrgStruct, date);
        }
        List<Long> orgList = Collections.singletonList(rootOrgId);
        DynamicObjectCollection org = getBoIdObj(orgList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Looks up the structure row through the chosen org's boid; the code expects the id to
        // match a detail row, since it reads the first result directly.
        QFilter orgIdFilter = new QFilter("adminorg.id", "=", org.get(0).getLong("boid"));
        QFilter hisVersionFilter = getHisVersionFilter(date);
        String selectFields = "structlongnumber";
        DynamicObject rootNodeDynamicObj = serviceHelper.queryOne(selectFields,
                new QFilter[]{orgIdFilter, hisVersionFilter});
        // When no structure row is valid on the date, the row is searched again without the
        // version filter.
        if (rootNodeDynamicObj == null) {
            // if there was no this kind of org in cur org structure, query the org structure in sys
            rootNodeDynamicObj = serviceHelper.queryOne(selectFields, new QFilter[]{orgIdFilter});
        }
        // The node's parent id is converted to a version id through
        // AdminOrgBatchChgHelper.getHisId, so it matches the ids used by the other nodes.
        Long parentId = Long.parseLong(org.get(0).getString("parentorg"));
        String parentFid = AdminOrgBatchChgHelper.getHisId(parentId).toString();
        return new OrgCubeTreeNode(String.valueOf(rootOrgId), org.get(0).getString("name"), parentFid, rootNodeDynamicObj.getString("structlongnumber"));
    }

    /**
     * 获取组织变动树的虚拟根节点
     * @param permOrgIds 具有权限的组织的boid
     * @param parentChangeOrgStruct 组织变动类型为组织调整的上级组织的成员编码
     * @param date
     * @return
     */
    private static OrgCubeTreeNode getRootNodeDynamicObj(List<Long> permOrgIds, Set<String> parentChangeOrgStruct, Date date) {
        // Structure rows valid on the date for the given boids; none means no root can be found
        // and the caller shows an error.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter orgTeamIdFilter = new QFilter("adminorg.id", "in", permOrgIds);
        QFilter hisVersionFilter = getHisVersionFilter(date);
        String selectFields = "id, adminorg.id,adminorg.name, structlongnumber, parentorg";
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectFields, new QFilter[]{orgTeamIdFilter, hisVersionFilter});
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        String commonParentStructLongNumber;
        // A single org is its own root, so its long number is used as is.
        if (1 == dynamicObjects.length) {
            commonParentStructLongNumber = dynamicObjects[0].getString("structlongnumber");
        } else {
            // When several orgs are involved, the root becomes the longest common prefix of their
            // long numbers after dropping any that lie under an adjusted org's parent.
            List<String> longNumberList = Arrays.stream(dynamicObjects)
                    .map(obj -> obj.getString("structlongnumber"))
                    // 当前节点没有作为组织调整的上级组织，才能找到共同的父级
                    // a
                    //  \
                    //   b
                    // 对b组织进行调整，要求生成的是新组织d的图形化
                    // a
                    // |\
                    // b d
                    .filter(obj -> parentChangeOrgStruct.stream().noneMatch(obj::startsWith))
                    .collect(Collectors.toList());
            logger.info(MessageFormat.format("longNumberList:{0}", longNumberList));
            commonParentStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(longNumberList);
        }
        logger.info(MessageFormat.format("commonParentStructLongNumber:{0}", commonParentStructLongNumber));
        // The root is the structure row whose long number equals that common prefix, read under
        // the same date filter.
        QFilter[] filters = {new QFilter("structlongnumber", "=", commonParentStructLongNumber), hisVersionFilter};
        DynamicObject dynamicObject = serviceHelper.queryOne(selectFields, filters);
        long boId = dynamicObject.getLong("adminorg.id");
        DynamicObjectCollection hisIdList = getHisIdList(Collections.singletonList(boId), date);
        // With no detail version valid on the date, the node uses the structure row's org
        // reference as its id and its parentorg.id as its parent.
        if (CollectionUtils.isEmpty(hisIdList)) {
            return new OrgCubeTreeNode(dynamicObject.getString("adminorg.id"),
                    dynamicObject.getString("adminorg.name"),
                    dynamicObject.getString("parentorg.id"),
                    commonParentStructLongNumber);
        }
        // Otherwise the node uses the valid version id and name, with the parent converted to a
        // version id.
        DynamicObject org = hisIdList.get(0);
        Long parentId = Long.parseLong(org.getString("parentorg.id"));
        String parentFid = AdminOrgBatchChgHelper.getHisId(parentId).toString();
        return new OrgCubeTreeNode(org.getString("id"), org.getString("name"), parentFid, commonParentStructLongNumber);
    }

    /**
     * 获取组织变动类型为组织调整的上级组织的成员编码
     *
     * @param parentChangeBoIdList
     * @param date
     * @return 组织变动类型为组织调整的上级组织的成员编码
     */
    private static Set<String> getParentChangeOrgStruct(List<Long> parentChangeBoIdList, Date date) {
        Set<String> parentChangeOrgStruct;
        // With no adjustment entries, an empty set makes the prefix filter in
        // getRootNodeDynamicObj keep every long number.
        if (!CollectionUtils.isEmpty(parentChangeBoIdList)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
            String selectFields = "id, adminorg.id,adminorg.name, structlongnumber, parentorg";
            QFilter hisVersionFilter = getHisVersionFilter(date);
            QFilter parentChangeOrgIdFilter = new QFilter("adminorg.id", "in", parentChangeBoIdList);
            DynamicObjectCollection parentChangeOrgCollection = serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{parentChangeOrgIdFilter, hisVersionFilter});
            parentChangeOrgStruct = parentChangeOrgCollection.stream()
                    .map(item -> item.getString("structlongnumber"))
                    .collect(Collectors.toSet());
        } else {
            parentChangeOrgStruct = new HashSet<>();
        }
        return parentChangeOrgStruct;
    }

    /**
     * 设置组织的岗位数、人员数和负责人信息
     *
     * @param chartTreeNodeList
     * @param date
     */
    private static void setOrgInfo(List<OrgCubeTreeNode> chartTreeNodeList, Date date) {
        // Every node id is parsed as a long, so ids must be numeric; the "-1" used for entries
        // without an org id parses, but it finds no row and gets zero counts.
        List<Long> nodeIdList = chartTreeNodeList.stream().map(node -> Long.parseLong(node.getId())).collect(Collectors.toList());
        DynamicObjectCollection nodeOrg = getBoIdObj(nodeIdList);
        List<Long> nodeBoIdList = nodeOrg.stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
        Map<Long, Long> nodeBoIdMap = nodeOrg.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("boid")));

        // Remote position query by boid for the date; positions are counted per adminorg only when
        // the response map carries code 200, and are zero otherwise.
        Map<String, Object> orgPositionMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryPositionHisByOrgIds", new Object[]{nodeBoIdList, date});
        Map<Long, Long> positionSumMap = new HashMap<>(nodeBoIdList.size());
        if (!CollectionUtils.isEmpty(orgPositionMap)) {
            int code = (int) orgPositionMap.get("code");
            if (code == 200) {
                List<Map<String, Object>> positionInfoList = (List<Map<String, Object>>) orgPositionMap.get("data");
                positionSumMap = positionInfoList.stream()
                        .collect(Collectors.groupingBy(position -> Long.parseLong(position.get("adminorg").toString()), Collectors.counting()));
            }
        }
        /*
          修改日期为当天时不传日期查询人员信息
         */
        String modifyDate = HRDateTimeUtils.format(date, "yyyy-MM-dd");
        String today = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        // A null date is passed when the modify date is today, so the person service is queried
        // without a date.
        date = HRStringUtils.equals(modifyDate, today) ? null : date;
        List<Map<String, Object>> orgBuList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonCountAndChargeInfo", new Object[]{nodeBoIdList, date});
        // 所有主负责人信息
        Map<Object, List<Map<String, Object>>> managerInfoMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(orgBuList)) {
            // 主负责人信息
            managerInfoMap = orgBuList.stream().collect(Collectors.groupingBy(org -> org.get("adminorg")));
        }
        // Nodes without a boid or without rows keep zero positions and get no person or manager
        // data.
        for (OrgCubeTreeNode node : chartTreeNodeList) {
            Long id = nodeBoIdMap.get(Long.parseLong(node.getId()));
            node.setPositionSum(positionSumMap.getOrDefault(id, 0L).intValue());
            List<Map<String, Object>> managerInfoList = managerInfoMap.get(id);
            if (!CollectionUtils.isEmpty(managerInfoList)) {
                //找到主任职信息
                List<Map<String, Object>> primaryManagerInfoList = managerInfoList.stream()
                        .filter(org -> org.get("isprimary") != null && Boolean.parseBoolean(org.get("isprimary").toString()))
                        .collect(Collectors.toList());
                //在主任职中按照编码排序，取第一个作为直属领导
                if (!CollectionUtils.isEmpty(primaryManagerInfoList)) {
                    // Among primary managers, the one with the lowest number (compared as a
                    // string) is shown, with the image path expanded to a full URL.
                    primaryManagerInfoList.sort(Comparator.comparing(o -> (String) o.getOrDefault("number", "")));
                    Map<String, Object> manager = primaryManagerInfoList.get(0);
                    String name = (String) manager.getOrDefault("name", "");
                    String img = (String) manager.getOrDefault("headsculpture", "");
                    node.setManagerName(name);
                    String imageFullUrl = HRImageUrlUtil.getImageFullUrl(img);
                    node.setManagerImg(imageFullUrl);
                }
                // The person count is read from the first row of the org's group, and a missing
                // count gives 0.
                int count = managerInfoList.get(0).get("count") == null ? 0 : Integer.parseInt(managerInfoList.get(0).get("count").toString());
                node.setPersonSum(count);
            }
        }
    }

    /**
     * 设置节点是否有权限，并清空变动类型
     *
     * @param permOrgHisId    有权限组织的Fid
     * @param orgCubeTreeNode 树节点
     */
    private static void getOrgCubeTreeNode(List<Long> permOrgHisId, OrgCubeTreeNode orgCubeTreeNode) {
        // The flag is "1" only when the node's id is in the permitted version ids; the change type
        // is cleared so the node counts as unchanged.
        String hasPermission = "0";
        if (permOrgHisId.contains(Long.parseLong(orgCubeTreeNode.getId()))) {
            hasPermission = "1";
        }
        orgCubeTreeNode.setHasPermission(hasPermission);
        orgCubeTreeNode.setChangeType("");
    }

    /**
     * 获取有权限的组织Id
     *
     * @param view
     * @param date
     * @return
     */
    private static List<Long> getPermOrgs(IFormView view, Date date) {
        // Users with all-org permission get every enabled org version valid on the date; otherwise
        // the service's list of permitted orgs is used.
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth(view);
        List<Long> orgIds;
        if (permResult.isHasAllOrgPerm()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter hisVersionFilter = getHisVersionFilter(date);
            DynamicObject[] allOrg = helper.queryOriginalArray("boid",
                    new QFilter[]{enableFilter, hisVersionFilter});
            orgIds = Arrays.stream(allOrg).map(org -> org.getLong("boid")).collect(Collectors.toList());
        } else {
            orgIds = permResult.getHasPermOrgs();
        }
        return orgIds;
    }

    /**
     * 增量树只获取有效版本的数据
     *
     * @param effDate
     * @return
     */
    private static QFilter getHisVersionFilter(Date effDate) {
        // Matches versions whose range from bsed to bsled includes the date, whose status is
        // effecting or invalided, and whose iscurrentversion is "0".
        return new QFilter("iscurrentversion", "=", "0")
                .and(new QFilter("bsed", "<=", effDate)
                        .and(new QFilter("bsled", ">=", effDate)))
                .and(new QFilter("datastatus", "in", Arrays.asList(
                        EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus())));
    }

    /**
     * 将增量树分录数据转化为节点对象
     *
     * @param dynamicObject 增量组织变动分录数据
     * @param id            组织fid
     * @param entryKey      分录关键字
     * @return 树节点对象
     */
    private static OrgCubeTreeNode wrapEntryToTreeNode(DynamicObject dynamicObject,
                                                       String id, String entryKey, String changeType,
                                                       Map<String, String> latestHisIdMap) {
        // Disable entries take the org's existing name, while other entry types read the name
        // stored in the entry.
        String name;
        if (HRStringUtils.equals(entryKey, "disable_")) {
            //注销取原组织名称
            name = dynamicObject.getString("disable_adminorg.name");
        } else {
            name = dynamicObject.getString(entryKey + "name");
        }
        String parentId = dynamicObject.getString(entryKey + "parentorg.id");
        // An entry without an org id gets "-1", so the node still has a numeric id for parsing and
        // lookup.
        if (HRStringUtils.equals(id, "0")) {
            // 没有id时使用特殊id
            id = "-1";
        }
        // 如果父子关系变动了，id是展示数据取最新id，前台变动列表还是用的原始id
        return new OrgCubeTreeNode(
                latestHisIdMap.getOrDefault(id, id),
                name,
                latestHisIdMap.getOrDefault(parentId, parentId), changeType, "1");
    }

    /**
     * 获取当前组织在当前组织结构与有权限组织的交集
     *
     * @param orgIdList            组织ID
     * @param parentStructLongNumber 根节点成员编码
     * @param date
     * @return
     */
    private static List<OrgCubeTreeNode> getTreeViewCollection(List<Long> orgIdList, String parentStructLongNumber, Date date) {
        // The loaded nodes are limited to the given org boids: they must be enabled, valid on the
        // date, carry initstatus "2" and have a long number starting with the root's.
        String selectStructFields = "id,adminorg, structlongnumber, parentorg";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstruct");
        QFilter orgTeamIdFilter = new QFilter("adminorg.id", "in", orgIdList);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter hisVersionFilter = getHisVersionFilter(date);
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter childrenFilter = new QFilter("structlongnumber", "like", parentStructLongNumber + "%");
        DynamicObjectCollection belongAdminOrgStructCollection = structInstance.queryColl(selectStructFields, new QFilter[]{orgTeamIdFilter, statusFilter, hisVersionFilter, childrenFilter, initFilter}, null);
        // Expands the matched long numbers to all their ancestors up to the root; the root itself
        // is then removed so it is not added twice.
        Set<String> childStructLongNumbers = buildChildStructLongNumbers(belongAdminOrgStructCollection, parentStructLongNumber);
        childStructLongNumbers.remove(parentStructLongNumber);
        // Keeps the last "!" segment of each long number. For example, "a!b!c" becomes "c", which
        // is then matched against structnumber.
        Set<String> childStructNumbers = childStructLongNumbers.stream().filter(HRStringUtils::isNotEmpty)
                .map(number -> {
                    String[] str = number.split("!");
                    return str[str.length - 1];
                })
                .collect(Collectors.toSet());
        QFilter parentStructNumberFilter = new QFilter("structnumber", "in", childStructNumbers);
        String selectFields = "id,boid,name, parentorg.id,parentorg.boid";
        // Detail rows for those segments are sorted by index and then number, so siblings keep
        // that order in the chart.
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance("haos_adminorgdetail").queryColl(selectFields, new QFilter[]{parentStructNumberFilter, hisVersionFilter, initFilter}, "index asc,number asc");
        List<Long> parentBoId = collection.stream().map(item -> item.getLong("parentorg.boid")).distinct().collect(Collectors.toList());
        DynamicObjectCollection parentBoObj = getHisIdList(parentBoId, date);
        // Parent boid to the parent's version id valid on the date; for duplicate boids the first
        // entry is kept.
        Map<String, String> parentBoMap = parentBoObj.stream().collect(
                Collectors.toMap(item -> item.getString("boid"), item -> item.getString("id"), (v1, v2) -> v1));
        return collection.stream().map(org -> {
            OrgCubeTreeNode orgCubeTreeNode = new OrgCubeTreeNode(org.getString("id"), org.getString("name"),
                    parentBoMap.getOrDefault(org.getString("parentorg.id"), org.getString("parentorg.id")), "");
            orgCubeTreeNode.setBoId(org.getLong("boid"));
            return orgCubeTreeNode;
        }).collect(Collectors.toList());
    }

    /**
     * 获取下级组织结构
     * @param belongAdminOrgStructCollection
     * @param parentStructLongNumber
     * @return
     */
    private static Set<String> buildChildStructLongNumbers(DynamicObjectCollection belongAdminOrgStructCollection, String parentStructLongNumber) {
        // For root "a" and "a!b!c", the set gets "a!b!c", then "a!b", then "a"; the loop stops
        // once it reaches the root, so the root is included and the caller removes it.
        Set<String> childLongNumbers = new HashSet<>();
        belongAdminOrgStructCollection.forEach(belongAdminOrgStruct -> {
            String structLongNumber = belongAdminOrgStruct.getString("structlongnumber");
            if (structLongNumber.length() > parentStructLongNumber.length() && structLongNumber.startsWith(parentStructLongNumber + "!")) {
                childLongNumbers.add(structLongNumber);
            }
            while (true) {
                int tempIndex = structLongNumber.lastIndexOf('!');
                if (-1 == tempIndex || (structLongNumber.equals(parentStructLongNumber))) {
                    break;
                }
                // Stops for long numbers that are not below the root, so orgs outside the root add
                // no ancestors.
                if (structLongNumber.length() < parentStructLongNumber.length() || !structLongNumber.startsWith(parentStructLongNumber + "!")) {
                    break;
                }
                structLongNumber = structLongNumber.substring(0, tempIndex);
                childLongNumbers.add(structLongNumber);
            }
        });
        return childLongNumbers;
    }

    /**
     * 设置图形化控件的数据
     *
     * @param treeNode       行政组织树根节点
     * @param view           视图
     * @param onlyChangeOrg  是否只显示组织变化相关组织，前端显示用传入
     * @param showLevel      默认展开的层级
     * @param eventName      事件名称
     * @param eventStatus    事件状态
     */
    private static void setDataForCustomControl(Object treeNode, IFormView view, boolean onlyChangeOrg, int showLevel, String eventName, String eventStatus) {
        // The control receives a single payload map; the data is either a root node or a list of
        // nodes, depending on the caller.
        CustomControl customcontrol = view.getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("onlyChangeOrg", onlyChangeOrg ? 1 : 0);
        data.put("data", treeNode);
        data.put("showLevel", showLevel);
        data.put("code", "200");
        data.put("errorMessage", "");
        data.put("eventName", eventName);
        data.put("eventStatus", eventStatus);
        String billStatus = view.getModel().getDataEntity().getString("billstatus");
        // Editing is allowed only for bill statuses "A" and "G", and is always turned off when the
        // user lacks modify permission on the bill.
        data.put(IS_EDIT, billStatus.equals("A") || billStatus.equals("G"));
        // 是否有修改权限，如果没有，不需要编辑
        boolean isHasModifyPerm = AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill");
        if (!isHasModifyPerm) {
            data.put(IS_EDIT, false);
        }
        // The timestamp changes on every call, so two consecutive payloads are never identical.
        data.put("time", System.currentTimeMillis());
        customcontrol.setData(data);
    }

    /**
     * 给根节点添加下级节点
     *
     * @param rootNode 有权限生效版本组织的行政组织树根节点
     * @param childNodeList  组织变动的变化信息组装成的节点列表
     */
    public static void addChildNodes(OrgCubeTreeNode rootNode, List<OrgCubeTreeNode> childNodeList) {
        // Collects the nodes whose parent is the root itself and are not found in the list.
        List<OrgCubeTreeNode> list = new ArrayList<>();
        // Id lookup of all candidate nodes; when ids repeat, the later node replaces the earlier
        // one.
        Map<String, OrgCubeTreeNode> dctItems = new HashMap<>(childNodeList.size());
        for (OrgCubeTreeNode node : childNodeList) {
            dctItems.put(node.getId(), node);
        }
        for (OrgCubeTreeNode node : childNodeList) {
            node.setLeaf(true);
            // A node whose parent is in the list is attached to it. Otherwise it is attached to
            // the root only when its parent id equals the root's id; all other nodes stay out of
            // the tree.
            OrgCubeTreeNode parentNode = dctItems.get(node.getParentid());
            if (null != parentNode) {
                if (null == parentNode.getChildren()) {
                    parentNode.addChildren(new ArrayList<>());
                }
                parentNode.getChildren().add(node);
                parentNode.setLeaf(false);
            } else {
                String parentId = node.getParentid();
                if (rootNode.getId().equals(parentId)) {
                    list.add(node);
                }
            }
        }
        // Every node gets its leaf flag set again, because the loop above marks a node as a leaf
        // after children listed before it were attached.
        for (OrgCubeTreeNode treeNode : childNodeList) {
            boolean isLeaf = (null == treeNode.getChildren() || treeNode.getChildren().isEmpty());
            treeNode.setLeaf(isLeaf);
        }
        // The top-level nodes are attached to the root only after every nested child is linked.
        rootNode.addChildren(list);
    }

}
