/*
 * Gives the permission-aware tree list for the quick-maintenance administrative organization list.
 * The list and the parent-organization filter column only show organizations the current user is
 * authorized for, and records are also filtered by data status and effective date.
 * filterColumnSetFilter gets the authorized set from a remote HR permission service. setFilter
 * reuses the result the base class already holds. A tree-filter button opens a small floating
 * dialog, passing along the cached show-disabled choice.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 行政组织维护(快速管理)的树列表插件
 */
public class AdminOrgFastPermTreeListPlugin extends AdminOrgPermTreeListBase {

    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        super.filterColumnSetFilter(event);
    	String fieldName = event.getFieldName();
        // Only the parent organization name column is narrowed; other filter columns keep the base
        // class behaviour.
        if ("parentorg.name".equals(fieldName)) {
            long userId = RequestContext.get().getCurrUserId();
            String permItemId = "47150e89000000ac";
            ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String permEntityId = listParameter.getBillFormId();
            String entryAppId = HRPermUtil.getAppIdFromShowParam(listParameter);
            String appId = AppIdServiceHelper.getPermAppId(entryAppId, permEntityId);
            // The remote call takes, in order, user, permission app, entity, the fixed permission
            // item id and the property the result is keyed by ("boid"). It returns either an
            // all-organizations flag or the list of permitted boids.
            AuthorizedOrgResult authorizedOrgResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                    new Object[]{userId, appId, "haos_adminorgdetail", permItemId, "boid"});
            // With full permission no special filter is set, so the column offers every
            // organization.
            if (!authorizedOrgResult.isHasAllOrgPerm()) {
                List<Long> hasPermOrgList = authorizedOrgResult.getHasPermOrgs();
                QFilter boIdFilter = new QFilter("boid", "in", hasPermOrgList);
                // Limiting to the current version keeps historical versions that share a boid from
                // appearing as duplicate choices.
                boIdFilter.and("iscurrentversion", "=", '1');
                event.setSpecialDataPermQFilter(boIdFilter);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 自定义鉴权(使用已经获取过的权限)
        AuthorizedOrgResult permOrgResult = getPermOrgResult();
        if (!permOrgResult.isHasAllOrgPerm()) { // 仅有部分行政的权限
            List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
            BillList billList = this.getView().getControl("billlistap");
            // The list's data permission filters are replaced by this single boid filter for
            // partial-permission users.
            billList.setDataPermQFilters(Collections.singletonList(
                    new QFilter("boid", "in", permOrgIds)));
            // 追加权限过滤
            setFilterEvent.getQFilters().add(getPermFilter());
        }
        // 追加数据状态及生效日期过滤
        setFilterEvent.getQFilters().add(getDataStatusAndBSedFilter());

    }

    /**
     * 获取日期参数
     */
    public Date getDateParam(){
        // Before the model is loaded the searchdate field cannot be read, so the current time is
        // used instead.
        if(this.getModel().isDataLoaded()){
            return (Date) this.getModel().getValue("searchdate");
        }
        return new Date();
    }

    /**
     * 获取参数是否包含下级
     */
    public boolean isInCludeChild(){
        return this.getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl("billlistap");
        String billFormId = billList.getBillFormId();
        //打开行政详情业务对象时隐藏flexpanelap3面板
        if (HRStringUtils.equalsIgnoreCase(billFormId,"homs_adminorgdetail")){
            this.getView().setVisible(Boolean.FALSE,"flexpanelap3");
        }
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // Lowercasing with Locale.ROOT keeps the key match independent of the default locale.
        if ("btntreefilter".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            FormShowParameter formShowParameter = this.showAdminOrgTreeFilterDialog();
            // The null check lets an overriding method return null to skip opening the dialog.
            if (formShowParameter == null) {
                return;
            }
            // Hands the show-disabled state held in the page cache to the dialog. It may be null
            // if nothing was cached yet.
            String chkShowDisable = (String)this.getPageCache().get("chkshowdisable");
            formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
            this.getView().showForm(formShowParameter);
        }
    }

    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        // The dialog floats to the right of the tree-filter button it is anchored to, at a fixed
        // 140 by 50 pixel size.
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue  = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("homs_orgtreefiter");
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用", "TreeListTemplateBase_0", "hrmp_hbp_formplugin", new Object[0]));
        return formShowParameter;
    }

    /**
     * 列表权限属性
     */
    protected String getListPermProKey() {
        // List permissions are keyed by boid, the same property the filters above use.
        return "boid";
    }
}
