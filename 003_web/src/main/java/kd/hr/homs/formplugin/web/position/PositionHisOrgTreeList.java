/*
 * Lists position history against an administrative-org tree and serves a custom search control on
 * the same page. customEvent handles the control's events. The query event stores the search date
 * and caches the raw query JSON. Any other known event opens a modal F7 list of the matching
 * entity, filtered to enabled rows and, for fields in conditionFieldSet, to the user's permitted
 * orgs. The chosen row comes back through closedCallBack, which uses the event name as the action
 * ID and pushes id, name and number to the control. The permission result is loaded once per
 * plugin instance and reused.
 */
package kd.hr.homs.formplugin.web.position;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.PositionHisEnum;

public class PositionHisOrgTreeList extends AdminOrgTreeListTemplate {
    public PositionHisOrgTreeList() {
        // The tree is fixed to the admin-structure and admin main-entity dynamic entities; the
        // three Boolean flags go to OrgTreeModel unchanged.
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));
    }

    /**
     * Entity names whose F7 picker gets the extra org-permission filter in customEvent; membership
     * is tested with hisEnum.getEntityName().
     */
    private final Set<String> conditionFieldSet = new HashSet<String>(Arrays.asList(
            PositionHisEnum.ORG.getEntityName(),
            PositionHisEnum.POSITION_TYPE.getEntityName(),
            PositionHisEnum.POSITION_CLASSIFY.getEntityName(),
            PositionHisEnum.GROUP.getEntityName(),
            PositionHisEnum.KEY_POSITION.getEntityName(),
            PositionHisEnum.DEPUTY_TYPE.getEntityName(),
            PositionHisEnum.JOB_SCM.getEntityName(),
            PositionHisEnum.JOB_SEQ.getEntityName(),
            PositionHisEnum.JOB_FAMILY.getEntityName(),
            PositionHisEnum.JOB_CLASS.getEntityName(),
            PositionHisEnum.JOB.getEntityName(),
            PositionHisEnum.MAIN_ORG.getEntityName()
    ));
    /**
     * Stays null until getBuPermResult first runs; after that it is shared by every picker opened
     * from this plugin instance.
     */
    private HasPermOrgResult permResult;

    /**
     * Lazily fetches HR org permissions for the homs_positionhis form on the first call; later
     * calls return the cached result without asking PermHelper again.
     */
    private HasPermOrgResult getBuPermResult() {
        if (this.permResult == null)
            this.permResult = PermHelper.getHRPermOrg("homs_positionhis");
        return this.permResult;
    }

    /**
     * Ignores the event and limits the list to rows whose adminorg.id is in getAllOrgBoIdList()
     * from the template.
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        QFilter focusNodeFilter = new QFilter("adminorg.id", "in", getAllOrgBoIdList());
        return focusNodeFilter;
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        // Unknown event names map to null and are dropped here, so the control can raise events
        // this plugin does not act on.
        PositionHisEnum hisEnum = PositionHisEnum.getPositionHisByOperate(operateName);
        if (Objects.isNull(hisEnum)) {
            return;
        }
        // QUERY is handled locally; any other event opens a picker only when its enum carries an
        // entity name, otherwise nothing happens.
        if (PositionHisEnum.QUERY.equals(hisEnum)) {
            updateSearchDate(eventArgs);
        } else if (HRStringUtils.isNotEmpty(hisEnum.getEntityName())) {
            // The list is built for the entity name, but the form shown is replaced by the enum's
            // F7 form id.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(hisEnum.getEntityName(), false);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId(hisEnum.getEntityF7Name());
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // Base condition for every picker is enable = "1"; the permission condition, when
            // needed, is ANDed onto this same QFilter.
            QFilter filter = new QFilter("enable", "=", "1");
            // 补充主管业务单元不能选停用组织的逻辑
            if (hisEnum.equals(PositionHisEnum.MAIN_ORG)) {
                // These custom parameters reach only the MAIN_ORG picker and are passed to the
                // shown form as they stand.
                Map<String, Object> map = Maps.newHashMap();
                map.put("isshowdisabled", false);
                map.put("orgFuncId", "21");
                map.put("islockfunc", true);
                map.put("orgViewSchemeNumber", "21");
                map.put("ServiceAppId", "bos");
                showParameter.setCustomParams(map);
            }
            if (conditionFieldSet.contains(hisEnum.getEntityName())) {
                HasPermOrgResult permOrgResult = getBuPermResult();
                // Users with all-org permission see every enabled row; otherwise the base-data
                // filter narrows rows to getHasPermOrgs().
                if (!permOrgResult.hasAllOrgPerm()) {
                    filter.and(PermHelper.getBaseDataFilter(hisEnum.getEntityName(), permOrgResult.getHasPermOrgs()));
                }

            }
            listFilterParameter.getQFilters().add(filter);
            // The event name doubles as the action ID, so closedCallBack can tell the control
            // which field the selection belongs to.
            showParameter.setCloseCallBack(new CloseCallBack(this, operateName));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Takes the query payload as a JSON string and ignores blank input or input that parses to
     * null.
     */
    private void updateSearchDate(String dataArgs) {
        if (HRStringUtils.isEmpty(dataArgs)) {
            return;
        }
        JSONObject data = (JSONObject) JSONObject.parse(dataArgs);
        if (Objects.isNull(data)) {
            return;
        }
        Object date = data.get("bsed");
        if (Objects.nonNull(date)) {
            // The bsed value is formatted into searchdate, which getDateParam reads back later.
            this.getModel().setValue("searchdate", PositionUtils.formatDate(date.toString()));
        }
        // The whole payload is cached even when bsed is absent, so queryData always holds the
        // latest non-empty query.
        getView().getPageCache().put("queryData", dataArgs);
        this.getView().updateView();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        ListSelectedRowCollection collection = (ListSelectedRowCollection) event.getReturnData();
        // A close with no selection sends nothing back to the control; otherwise only the first
        // selected row is used.
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        ListSelectedRow listSelectedRow = collection.get(0);
        this.setSimpleValueForCustomControl(listSelectedRow, actionId);
    }

    /**
     * Builds the reply for the control: code "200", data as JSON of id, name and number, eventName
     * set to sign, and an empty eventStatus. The primary key is turned into a string, e.g. 1001L
     * becomes "1001".
     */
    private void setSimpleValueForCustomControl(ListSelectedRow listSelectedRow, String sign) {
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> data = Maps.newHashMap();
        HashMap<Object, Object> result = Maps.newHashMap();
        result.put("id", String.valueOf(listSelectedRow.getPrimaryKeyValue()));
        result.put("name", listSelectedRow.getName());
        result.put("number", listSelectedRow.getNumber());
        data.put("code", "200");
        data.put("data", JSONArray.toJSON(result));
        data.put("eventName", sign);
        data.put("eventStatus", "");
        customcontrol.setData(data);
    }

    /**
     * Builds the parameter but does not show it; the caller opens homs_orgmdtreefilter as a 140×50
     * px floating panel anchored right-center of btntreefilter.
     */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("homs_orgmdtreefilter");
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用。", "PositionEntityTreeList_2", "odc-homs-formplugin", new Object[0]));
        return formShowParameter;
    }

    public Date getDateParam() {
        try {
            // Returns whatever updateSearchDate last stored in searchdate.
            return (Date) getModel().getValue("searchdate");
        } catch (Exception e) {
            // 有可能取不到则返回null
            return null;
        }
    }

    public boolean isInCludeChild() {
        // Reads the include-child checkbox from the current data entity.
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }
}
