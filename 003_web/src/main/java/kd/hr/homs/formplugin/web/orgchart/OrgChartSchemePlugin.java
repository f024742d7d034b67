/*
 * Handles the scheme events raised by the org chart's custom control: saving or renaming a query
 * scheme, marking one as default, and deleting one, all kept under the homs_adminorgchart entity
 * for the current user. customEvent routes each event name to one handler. Each handler parses the
 * JSON event argument, changes schemes through the filter container and sends the refreshed scheme
 * list back to the customcontrolap1 control. Saving runs three checks in order: required fields,
 * then that the chosen organization exists on the query date, then the name rules. Any failure
 * shows a notification and sends "queryError" with code "500" to both custom controls instead of
 * saving.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.model.OrgChartQueryParam;

/**
 * 组织架构图查询插件
 */
public class OrgChartSchemePlugin extends AbstractTreeListPlugin  {

    /**
     * Used only to log a query date that fails to parse in adminOrgExist.
     */
    private final static Log LOG = LogFactory.getLog(OrgChartSchemePlugin.class);

    /**
     * 自定义控件出发的自定义事件
     * @param args 参数
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        // Event names not listed here fall to default and are ignored with no reply to the
        // control.
        switch (operateName) {
            case "saveOrUpdateScheme":
                this.saveOrUpdateScheme(eventArgs);
                break;
            case "setDefaultScheme":
                this.setDefaultScheme(eventArgs);
                break;
            case "deleteScheme":
                this.deleteScheme(eventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 删除方案逻辑
     * @param eventArgs 参数
     */
    private void deleteScheme(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_adminorgchart");
        filterContainer.deleteScheme(schemeId);
        Map<String, Object> result = new HashMap<>();
        // Read after the delete, so the list sent back under "deleteScheme" no longer holds the
        // removed scheme.
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);
        CustomControl customcontrol = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("deleteScheme", result, customcontrol);
    }

    /**
     * 设置默认方案
     * @param eventArgs 参数
     */
    private void setDefaultScheme(String eventArgs){
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        Boolean isDefault = jsonObject.getBoolean("isDefault");

        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_adminorgchart");
        // The scheme id and the isDefault flag are passed on exactly as they came from the JSON.
        filterContainer.setDefaultScheme(schemeId,isDefault);
        Map<String, Object> result = new HashMap<>();
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);
        // Besides the full list, the reply carries the scheme just changed under "showScheme" so
        // the client can show it.
        result.put("showScheme", new SchemeQuery().getScheme(schemeId));
        CustomControl customcontrol = this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("setDefaultScheme", result, customcontrol);
    }

    /**
     * 保存或更新方案逻辑
     * @param eventArgs 参数
     */
    private void saveOrUpdateScheme(String eventArgs) {

        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        // The map has the shape the filter container saves: the trimmed name under "schemeName",
        // the entity under "entryEntity", the rows under "scheme" and, for an edit, "id".
        Map<String, Object> filterSchemeMap = new HashMap<>();
        // 设置方案名称
        filterSchemeMap.put("schemeName", jsonObject.getString("schemeName").trim());
        // 设置查询的实体名
        filterSchemeMap.put("entryEntity", "homs_adminorgchart");
        // 设置方案内容字段
        List<Map<String, List<Object>>> schemeRows = new ArrayList<>();
        // One row holds the whole scheme. It is added to the list before it is filled, and the
        // later puts still show because the list holds this same map.
        Map<String, List<Object>> map = new HashMap<>();
        schemeRows.add(map);
        // 设置方案内容
        OrgChartQueryParam orgChartQueryParam = jsonObject.getObject("scheme", OrgChartQueryParam.class);
        // 判断用户是否设置个性化样式
        String isOpenPersonal = this.getPageCache().get("0");
        // Only the cached value "1" turns the personal style flag on; an absent value or any other
        // value stores false.
        orgChartQueryParam.setOpenPersonalStyle("1".equals(isOpenPersonal));
        // The whole query parameter is serialized to one JSON string in "FieldName", with an empty
        // "Compare" list, instead of being stored as separate filter conditions.
        map.put("FieldName", Collections.singletonList(JSONObject.toJSONString(orgChartQueryParam)));
        map.put("Compare", new ArrayList<>());

        filterSchemeMap.put("scheme", schemeRows);

        // An "id" is added only for a non-empty schemeId, and schemeCheck relies on its presence
        // to tell an edit of an existing scheme from a new one.
        if (!StringUtils.isEmpty(jsonObject.getString("schemeId"))) {
            filterSchemeMap.put("id", jsonObject.getString("schemeId"));
        }

        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_adminorgchart");
        CustomControl customcontrol1 = this.getView().getControl("customcontrolap1");
        // customcontrolap1 receives the scheme results, while error replies go to both controls.
        CustomControl customcontrol = this.getView().getControl("customcontrolap");

        // 校验方案内容
        boolean checkResult = this.checkSchemeContent(orgChartQueryParam, jsonObject);
        // checkSchemeContent returns true when a field is missing, so saving goes on only for
        // false. Running it first keeps an empty date or root node from reaching adminOrgExist,
        // which calls toString on those values.
        if (!checkResult) {
            // 校验行政组织是否存在
            boolean adminOrgExist = this.adminOrgExist(jsonObject);
            if (adminOrgExist) {
                boolean schemeCheck = schemeCheck(filterSchemeMap);
                // schemeCheck also returns true on failure, for a reserved, too long or duplicate
                // name.
                if (schemeCheck) {
                    OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol1, "500", " ");
                    OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol, "500", " ");
                } else {
                    filterContainer.saveScheme(filterSchemeMap);
                    Map<String, Object> result = new HashMap<>();
                    // 查询新建方案
                    List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
                    // The list is read again after saving so that it includes the new or renamed
                    // scheme.
                    result.put("schemes", schemes);
                    FilterScheme scheme = null;
                    // The saved scheme is found by an exact, case-sensitive match on the trimmed
                    // name. The first match wins, and showScheme stays null if nothing matches.
                    for (FilterScheme filterScheme : schemes) {
                        if (filterScheme.getSchemeName().equals(filterSchemeMap.get("schemeName"))) {
                            scheme = filterScheme;
                            break;
                        }
                    }
                    result.put("showScheme", scheme);
                    OrgChartServiceHelper.setSimpleDataForCustomControl("saveOrUpdateScheme", result, customcontrol1);
                }
            } else {
                // The root organization has no matching record on the query date; adminOrgExist
                // has already shown a tip.
                OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol1, "500", " ");
                OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol, "500", " ");
            }

        } else {
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol1, "500", " ");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol, "500", " ");
        }
    }

    /**
     * 校验行政组织是否存在
     * @param jsonObject 参数
     * @return 校验结果
     */
    private boolean adminOrgExist(JSONObject jsonObject) {
        // Reads the raw "scheme" map. Both "queryDate" and "currentOrgChartRootNodeId" must be
        // present, and the id must be numeric.
        Map scheme = (Map) jsonObject.get("scheme");

        String date = scheme.get("queryDate").toString();
        // If the date cannot be parsed, the error is logged and the current time stays in place,
        // so the check runs against the current date.
        Date dateField = new Date();
        try {
            dateField = HRDateTimeUtils.parseDate(date);
        } catch (ParseException exception) {
            LOG.error("orgchart.OrgChartPlugin.adminOrgExist exception", exception);
        }
        Long adminOrgId = Long.parseLong(scheme.get("currentOrgChartRootNodeId").toString());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgteam");
        // The filters pick a record with this boid whose range covers the date, bsed <= date <
        // bsled, and whose iscurrentversion is "0". The method returns true only when such a
        // record exists.
        QFilter boidFilter = new QFilter("boid", "=", adminOrgId);
        QFilter bsledDateFilter = new QFilter("bsled",">",dateField);
        QFilter bsedDateFilter = new QFilter("bsed","<=",dateField);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        DynamicObject dy = helper.queryOne("id,name",new QFilter[]{boidFilter,bsledDateFilter,bsedDateFilter,currentVersionFilter});

        if (HRObjectUtils.isEmpty(dy)) {
            // The tip formats the date as yyyy-MM-dd. This is the parsed query date or, after a
            // parse failure, the current one.
            String message = String.format(Locale.ROOT, ResManager.loadKDString("查询日期为%s时，对应的查询组织不存在，请重新选择。", "OrgChartPlugin_17", "odc-homs-formplugin"), new SimpleDateFormat("yyyy-MM-dd").format(dateField));
            this.getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 校验方案内容非空
     * @param orgChartQueryParam 参数
     * @param jsonObject 参数
     * @return 校验结果
     */
    private boolean checkSchemeContent(OrgChartQueryParam orgChartQueryParam, JSONObject jsonObject) {
        String schemeName = jsonObject.getString("schemeName");
        StringBuilder builder = new StringBuilder();
        // Each empty field appends its localized label, so one message names every missing field.
        // For example, a blank name and no organizations give both labels followed by the "cannot
        // be empty" text.
        boolean hasEmptyField = false;
        String schemeNameFiled = ResManager.loadKDString("“方案名称”", "OrgChartPlugin_13", "odc-homs-formplugin");
        String schemeDateFiled = ResManager.loadKDString("“查询日期”", "OrgChartPlugin_14", "odc-homs-formplugin");
        String schemeAdminOrgTypeFiled = ResManager.loadKDString("“行政组织类型”", "OrgChartPlugin_15", "odc-homs-formplugin");
        String schemeOrgFiled = ResManager.loadKDString("“主管责任单位”", "OrgChartPlugin_22", "odc-homs-formplugin");
        String schemeRootNode = ResManager.loadKDString("“查询组织”", "OrgChartPlugin_23", "odc-homs-formplugin");

        if (StringUtils.isBlank(schemeName)) {
            builder.append(schemeNameFiled);
            hasEmptyField = true;
        }
        if (HRObjectUtils.isEmpty(orgChartQueryParam.getQueryDate())) {
            builder.append(schemeDateFiled);
            hasEmptyField = true;
        }
        if (CollectionUtils.isEmpty(orgChartQueryParam.getAdminorgtypes())) {
            builder.append(schemeAdminOrgTypeFiled);
            hasEmptyField = true;
        }

        if (CollectionUtils.isEmpty(orgChartQueryParam.getOrgs())) {
            builder.append(schemeOrgFiled);
            hasEmptyField = true;
        }
        if (HRStringUtils.isEmpty(orgChartQueryParam.getCurrentOrgChartRootNodeId())) {
            builder.append(schemeRootNode);
            hasEmptyField = true;
        }
        if (hasEmptyField) {
            String tipMessage = ResManager.loadKDString("不能为空，请检查。", "OrgChartPlugin_16", "odc-homs-formplugin");
            builder.append(tipMessage);
            this.getView().showErrorNotification(builder.toString());
        }
        // True means at least one field is empty, the reverse of a passing check.
        return hasEmptyField;
    }

    /**
     * 校验方案名称是否重复
     * @param filterSchemeMap 参数
     * @return 校验结果
     */
    private boolean schemeCheck(Map<String, Object> filterSchemeMap) {
        //方案不能为默认，过滤方案不能重名
        Object schemeNameObject = filterSchemeMap.get("schemeName");
        // The reserved name is loaded in the current language, so the name is compared against its
        // localized text after trimming.
        String defaultSchemeName = ResManager.loadKDString("常用条件过滤", "OrgChartPlugin_25", "odc-homs-formplugin");
        if (HRStringUtils.equals(defaultSchemeName, schemeNameObject.toString().trim())) {
            this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能为“常用条件过滤”，请修改。", "OrgChartPlugin_26", "odc-homs-formplugin"));
            return true;
        }

        //控制方案名称100
        if(schemeNameObject.toString().length()>100){
            // Reached for names longer than 100 chars: 101 fails, while exactly 100 goes on to the
            // duplicate check.
            this.getView().showErrorNotification(ResManager.loadKDString("“方案名称”过长，请控制在100个字符以内。", "OrgChartPlugin_19", "odc-homs-formplugin"));
            return true;
        }else{
            // Names are compared ignoring case. A new scheme clashes with any match, and an edit
            // clashes only with a scheme of another id. So renaming scheme 5 from "Sales" to
            // "SALES" passes, but a new scheme named "sales" fails.
            List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_adminorgchart", RequestContext.get().getUserId(), true);
            for(FilterScheme scheme:schemes){
                if(schemeNameObject.toString().equalsIgnoreCase(scheme.getSchemeName())){

                    if(filterSchemeMap.get("id")==null){
                        this.getView().showErrorNotification(ResManager.loadKDString("方案名称重复，请检查。", "OrgChartPlugin_20", "odc-homs-formplugin"));
                        return true;
                    }else if(filterSchemeMap.get("id")!=null && !HRStringUtils.equals(filterSchemeMap.get("id").toString(), scheme.getId())){
                        this.getView().showErrorNotification(ResManager.loadKDString("方案名称重复，请检查。", "OrgChartPlugin_20", "odc-homs-formplugin"));
                        return true;
                    }
                }
            }
        }
        // False means the name passed all checks.
        return false;
    }
}
