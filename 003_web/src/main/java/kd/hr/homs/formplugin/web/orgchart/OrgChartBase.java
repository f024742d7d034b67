/*
 * Works out which administrative organizations the current user may see in an org chart, and loads
 * chart data within those limits. Permission results come from the hrcs data-permission service
 * and are cached in the page cache as JSON, so repeated calls during one page session do not reach
 * the service again. The helpers then use these results to filter structure rows from
 * haos_adminorgstructure when locating a root node, and to choose a personal chart style.
 * Subclasses tune the behaviour by overriding the two boolean hooks. They can also clear the
 * cached results with removePermPageCache.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;

/**
 * 加载架构图底层插件
 */
public class OrgChartBase extends AbstractTreeListPlugin implements TreeNodeClickListener {

    private static final Log LOG = LogFactory.getLog(OrgChartBase.class);

    /**
     * Service name passed to every HRMServiceHelper.invokeHRMPService call in this class; each
     * call targets the app named by HRCS.
     */
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String HRCS = "hrcs";
    /**
     * Page-cache keys: one holds the plain org-id list, the other two hold the serialized
     * AuthorizedOrgResult and AuthorizedOrgResultWithSub. Each lookup below treats an empty cache
     * value as a miss.
     */
    private static final String PERMORGIDS = "permorgids";
    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
    private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";

    /**
     * Removes all three cached permission entries. The next getPermOrgs, getPermOrgResult or
     * getPermOrgResultWithSub call on this plugin then queries the permission service again
     * instead of reusing the stored JSON.
     */
    protected void removePermPageCache(AbstractFormPlugin plugin){
        plugin.getPageCache().remove(PERMORGIDS);
        plugin.getPageCache().remove(CACHE_PERM_ORG_RESULT);
        plugin.getPageCache().remove(CACHE_PERM_ORG_RESULT_WITHSUB);
    }

    /**
     * 根据某个组织的结构长编码构建包含该组织的各下级组织的结构长编码
     * @param belongAdminOrgStructCollection 根据权限过滤后的行政组织结构集合
     * @param parentStructLongNumber 父组织结构的结构长编码
     * @return 父组织下级组织的结构长编码集合
     */
    protected Set<String> buildChildStructLongNumbers(DynamicObjectCollection belongAdminOrgStructCollection,
                                                      String parentStructLongNumber) {

        // Each long number is made of segments joined by '!'. The set collects every qualifying
        // descendant together with each ancestor path between it and the parent.
        Set<String> childLongNumbers = new HashSet<>();

        belongAdminOrgStructCollection.forEach(belongAdminOrgStruct -> {

            String structLongNumber = belongAdminOrgStruct.getString("structlongnumber");

            // 属于当前节点下级，必然满足起码满足：
            // 1. 结构长编码起码是 父节点结构长编码长度 + 1
            // 2. 并且上一级结构长编码肯定是 父节点结构长编码开始
            if (structLongNumber.length() > parentStructLongNumber.length()
                    && structLongNumber.startsWith(parentStructLongNumber + "!")) {

                // The row itself is a strict descendant, because it begins with the parent number
                // followed by the separator.
                childLongNumbers.add(structLongNumber);
            }

            // 属于下级，对于下级的下级就需要接着判断，直到遇到父节点时跳出
            while (true) {

                // Walks upward one segment at a time. Each truncated path is added before the next
                // check, so the parent's own number ends up in the set as well. Example with
                // parent "A!B" and row "A!B!C!D": the row is added first, then "A!B!C", then
                // "A!B". The loop then stops because the value equals the parent. A row outside
                // the subtree, such as "A!X", fails the startsWith test at once and adds nothing.
                int tempIndex = structLongNumber.lastIndexOf('!');

                // 没有分隔符、已到父节点本身、长度不足或不以父节点结构长编码开头时停止
                if (-1 == tempIndex || structLongNumber.equals(parentStructLongNumber)
                        || structLongNumber.length() < parentStructLongNumber.length()
                        || !structLongNumber.startsWith(parentStructLongNumber + "!")) {
                    break;
                }

                structLongNumber = structLongNumber.substring(0, tempIndex);

                childLongNumbers.add(structLongNumber);
            }
        });

        return childLongNumbers;
    }

    /**
     * 获取当前用户有权限的组织id集合
     * @return 有权限的组织id集合
     */
    protected List<Long> getPermOrgs(AbstractFormPlugin plugin) {

        // Cache hit: the list stored by an earlier call is deserialized and returned as is.
        String orgIdsString = plugin.getPageCache().get(PERMORGIDS);
        if (!HRStringUtils.isEmpty(orgIdsString)) {
            return SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        }

        AuthorizedOrgResult orgResult = getPermOrgResult(plugin);

        List<Long> orgIds;
        // Without all-org permission the explicit permitted ids are used. With it, the full
        // admin-org list is fetched instead, passing the isAdminOrgFilterEnable hook as its only
        // argument.
        if (!orgResult.isHasAllOrgPerm()) {
            orgIds = orgResult.getHasPermOrgs();
        } else {
            orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAllAdminOrgs",
                    new Object[] { isAdminOrgFilterEnable() });
        }

        plugin.getPageCache().put(PERMORGIDS, SerializationUtils.toJsonString(orgIds));

        LOG.info("kd.hr.homs.formplugin.web.orgchart.OrgChartBase.getPermOrgs orgIds={}", JSONObject.toJSONString(orgIds));

        return orgIds;
    }

    /**
     * Hook for subclasses; the default false is forwarded to both the getAllAdminOrgs and
     * getAuthorizedAdminOrgs calls.
     */
    protected boolean isAdminOrgFilterEnable() {
        return false;
    }

    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub(AbstractFormPlugin plugin, IFormView view){
        // Reads the user id as a string and converts it to Long. getPermOrgResult uses
        // getCurrUserId instead.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        String orgResultString = plugin.getPageCache().get(CACHE_PERM_ORG_RESULT_WITHSUB);
        if(!HRStringUtils.isEmpty(orgResultString)){
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
        }
        // 行政组织权限实体
        String permEntityId = "haos_adminorgdetail";
        // 行政组织权限点
        String permItemId = "47150e89000000ac";

        FormShowParameter formShowParameter = view.getFormShowParameter();

        // The entity number is resolved before the app id is derived, so both the app lookup and
        // the permission call use the resolved number.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = getAppIdWithDealThirdApp(formShowParameter, permEntityId);

        // 自定义架构图可识别配置是否忽略数据规则
        if(isCheckIgnoreConfig()){
            // 忽略数据规则时视为拥有所有组织权限
            boolean isIgnoreDataRule = (Boolean) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                    "isIgnoreEntityDataRule", new Object[] { appId, permEntityId });
            if (isIgnoreDataRule) {
                // Ignoring data rules short-circuits the permission query and returns an all-org
                // result.
                AuthorizedOrgResultWithSub permResult = AuthorizedOrgResultWithSub.allOrg();
                plugin.getPageCache().put(CACHE_PERM_ORG_RESULT,SerializationUtils.toJsonString(permResult));
                return permResult;
            }
        }

        // The trailing Boolean.TRUE is the fifth argument of getAuthorizedAdminOrgsWithSubInfo.
        // The result is cached under the with-sub key for later calls.
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgsWithSubInfo",
                new Object[]{userId, appId, permEntityId, permItemId, Boolean.TRUE });
        plugin.getPageCache().put(CACHE_PERM_ORG_RESULT_WITHSUB,SerializationUtils.toJsonString(permResult));
        return permResult;
    }

    public DynamicObject getRootDynByRootId(QFilter qFilter,Long rootId) {
        // Aliases number and name let callers read orgteam.number and orgteam.name as top-level
        // properties of the returned row.
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Matches on the business-object id (boid) of the org team, combined with the caller's
        // filter. queryOriginalOne yields a single row.
        QFilter[] filters = new QFilter[]{new QFilter("orgteam.boid", QCP.equals, rootId), qFilter};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * 获取根节点
     */
    public DynamicObject getRootNodeDynamicObj(QFilter qFilter,List<String> orgIds){
        // Finds the root as the structure row whose long number equals the common prefix of every
        // visible row's long number.
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this,getView());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilter);
        // The permission filter is added only when the user lacks all-org permission. The optional
        // org filter narrows the rows further.
        if(!permOrgResultWithSub.isHasAllOrgPerm()){
            filters.add(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub));
        }
        if(!CollectionUtils.isEmpty(orgIds)){
            filters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        }
        DynamicObjectCollection structDyns = serviceHelper.queryOriginalCollection(selectFields, filters.toArray(new QFilter[0]));
        // No visible rows means there is no root to return.
        if(null == structDyns || structDyns.size() == 0){
            return null;
        }else{
            List<String> structLongNumberList = new ArrayList<>(16);
            structDyns.forEach(dyn ->{
                String structLongNumber = dyn.getString("structlongnumber");
                structLongNumberList.add(structLongNumber);
            });

            // The prefix is computed by OrgTreeUtils from every collected long number. An empty
            // prefix returns null, even though the filter was built before that check.
            String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumberList);
            QFilter structLongNumberFilter = new QFilter("structlongnumber",QCP.equals,commonPrefixStructLongNumber);
            if(HRStringUtils.isEmpty(commonPrefixStructLongNumber)){
                return null;
            }
            // The final lookup reapplies the caller's filter but not the permission filter. The
            // root can therefore be an ancestor that the user cannot see directly.
            return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{structLongNumberFilter,qFilter});
        }
    }

    protected AuthorizedOrgResult getPermOrgResult(AbstractFormPlugin plugin) {

        // Same cache-then-service pattern as getPermOrgResultWithSub, but for the plain
        // AuthorizedOrgResult.
        Long userId = RequestContext.get().getCurrUserId();

        String orgResultString = plugin.getPageCache().get(CACHE_PERM_ORG_RESULT);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
        }

        // 行政组织权限实体
        String formId = "haos_adminorgdetail";
        // 行政组织权限点
        String permItemId = "47150e89000000ac";

        FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();

        String permEntityId = QueryEntityServiceHelper.getDataEntityNumber(formId);
        // Here the app id is derived from the raw formId, while permEntityId holds the resolved
        // entity number.
        String appId = getAppIdWithDealThirdApp(formShowParameter, formId);

        // 自定义架构图可识别配置是否忽略数据规则
        if(isCheckIgnoreConfig()){
            // 忽略数据规则时视为拥有所有组织权限
            boolean isIgnoreDataRule = (Boolean) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                    "isIgnoreEntityDataRule", new Object[] { appId, permEntityId });
            if (isIgnoreDataRule) {
                AuthorizedOrgResult permResult = AuthorizedOrgResult.allOrg();
                plugin.getPageCache().put(CACHE_PERM_ORG_RESULT,SerializationUtils.toJsonString(permResult));
                return permResult;
            }
        }

        // Passes six arguments: user, app, entity, permission item, the admin-org filter hook, and
        // TRUE.
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS,
                IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgs", new Object[] { userId, appId, permEntityId, permItemId,
                        isAdminOrgFilterEnable(), Boolean.TRUE});
        plugin.getPageCache().put(CACHE_PERM_ORG_RESULT,SerializationUtils.toJsonString(permResult));
        return permResult;
    }

    /**
     * Takes the app id from the page's show parameter, then lets AppIdServiceHelper map it to the
     * app id used for permission checks on the given entity.
     */
    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // 获取当前页面所属appId
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        // 根据业务模型检查进行三方应用数据处理
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * Hook for subclasses. When it returns true, both permission lookups first ask the service
     * whether the entity's data rules are ignored.
     */
    protected boolean isCheckIgnoreConfig(){
        return false;
    }

    /**
     * 获取有行政组织样式权限的组织ids，不必和人员有关系，只是单纯和组织有权限
     *
     * @return 有行政组织权限的组织ids
     */
    protected List<Long> getStylePermOrgIds(AbstractFormPlugin plugin) {

        // Unlike getPermOrgs, this reads no cache and stores nothing, so every call reaches the
        // permission service.
        AuthorizedOrgResult orgResult = getPermOrgResults(plugin);

        List<Long> orgIds;
        if (!orgResult.isHasAllOrgPerm()) {
            orgIds = orgResult.getHasPermOrgs();
        } else {
            // The all-org branch always passes false here instead of the isAdminOrgFilterEnable
            // hook.
            orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAllAdminOrgs",
                    new Object[] { false });
        }

        return orgIds;
    }

    private AuthorizedOrgResult getPermOrgResults(AbstractFormPlugin plugin) {

        Long userId = RequestContext.get().getCurrUserId();

        // 行政组织权限实体
        String permEntityId = "haos_adminorgdetail";
        // 行政组织权限点
        String permItemId = "47150e89000000ac";

        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);

        FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);
        // Passes Boolean.FALSE where getPermOrgResult passes isAdminOrgFilterEnable(). The result
        // does not depend on any subclass override.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgs",
                new Object[] { userId, appId, permEntityId, permItemId, Boolean.FALSE ,Boolean.TRUE});
    }

    protected DynamicObject getDefaultPersonalStyle(String chartStyleId, List<String> orgIds) {

        // No chart style id means no personal style. A non-numeric id makes Long.parseLong throw.
        if (StringUtils.isEmpty(chartStyleId)) {
            return null;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_personalstyle");
        QFilter idFilter = new QFilter("chartstyle", QCP.equals, Long.parseLong(chartStyleId));

        // When org ids are given, only styles whose root org's org is among them are kept. Each id
        // must parse as a long.
        if (!CollectionUtils.isEmpty(orgIds)) {

            List<Long> orgs = Lists.newArrayListWithCapacity(orgIds.size());
            orgIds.forEach(orgId -> orgs.add(Long.parseLong(orgId)));
            QFilter orgFilter = new QFilter("rootorg.org", QCP.in, orgs);
            idFilter.and(orgFilter);

        }
        // Sorted by createtime ascending, so among equally acceptable styles the one created first
        // is returned.
        DynamicObject[] personalStyles = serviceHelper.query(
                "id,name,rootorg.boid,rootorg.org,chartstyle,content,content_tag", new QFilter[] { idFilter },
                "createtime asc");

        if (!ArrayUtils.isEmpty(personalStyles)) {

            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this,getView());
            // With all-org permission, the earliest matching style is returned without any
            // per-style check.
            if(permOrgResultWithSub.isHasAllOrgPerm()){
                return personalStyles[0];
            }
            List<Long> permOrgs = getPermOrgs(this);
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            List<Long> hasPermOrgs = hrPermOrg.getHasPermOrgs();
            // Otherwise a style qualifies only when its root org's boid is in the user's admin-org
            // permission list and its org id is in the HR permission org list. Null is returned if
            // none qualifies.
            for (DynamicObject personalStyle : personalStyles) {
                if(permOrgs.contains(personalStyle.getLong("rootorg.boid")) && hasPermOrgs.contains(personalStyle.getLong("rootorg.org.id"))){
                    return personalStyle;
                }
            }
        }
        return null;
    }

    protected Date getDate(){
        // Reads the "datefield" page-cache entry in yyyy-MM-dd form. When it is missing or
        // unparsable, the current time is used and the raw string is logged as an error.
        String datefieldStr = this.getPageCache().get("datefield");
        Date datefield = new Date();
        if(!StringUtils.isEmpty(datefieldStr)){
            try {
                datefield = HRDateTimeUtils.parseDate(datefieldStr,"yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error(MessageFormat.format("date:{0}",datefieldStr));
            }
        }
        return datefield;
    }
}
