/*
 * Portal card that shows how many administrative organizations the current user may see and opens
 * the organization list on demand. The count is computed before binding and again when the refresh
 * icon is clicked. The user's entity permission is checked first. The authorized admin orgs and HR
 * business org permissions are then fetched and turned into filters over the organization
 * structure, and the matching organizations are counted in the detail entity. Clicking the number
 * or name label opens the list in a new main tab instead.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public class AdminorgFastHomePagePlugin extends GridCardPlugin implements ClickListener {
    private static final Log logger = LogFactory.getLog(AdminorgFastHomePagePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the refresh icon and the two labels that open the list; click
        // branches on the same keys.
        addClickListeners(new String[]{"vectorap_update", "select_number","select_name"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        updateSelectOrgNumber();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Sources that are not controls, and control keys other than the three registered ones,
        // get only the superclass handling.
        if (evt.getSource() instanceof Control) {
            Control button = (Control) evt.getSource();
            String buttonType = button.getKey();
            if (buttonType.equals("vectorap_update")) {
                updateSelectOrgNumber();
                return;
            }
            if (buttonType.equals("select_number") || buttonType.equals("select_name")){
                openOrgListPage();
                return;
            }
        }
    }

    /**
     * 获取行政组织数量.
     */
    private void updateSelectOrgNumber(){
        Long userId = RequestContext.get().getCurrUserId();
        String actionId = "47150e89000000ac";
        String appId = getAppIdWithDealThirdApp(this.getView().getFormShowParameter(), "haos_adminorgdetail");
        boolean entityPermission = PermissionServiceHelper.checkPermission(userId, appId, "haos_adminorgdetail", actionId);
        // Stays 0 when the entity permission check fails, so a user without that permission sees 0
        // and no structure query runs.
        Integer orgNumber = 0;
        if (entityPermission) {
            // The result tells whether the user has all admin orgs, or otherwise supplies the
            // permitted ones used for filtering below.
            AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgs", new Object[]{userId, appId, "haos_adminorgdetail", actionId, Boolean.FALSE, Boolean.TRUE});
            logger.info("AdminorgFastHomePagePlugin getAuthorizedAdminOrgs : " + permResult.isHasAllOrgPerm());
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            orgNumber = getAllOrgNumber(permResult, hrPermOrg);
        }
        // The select_number label both displays the count and serves as a click target that opens
        // the list.
        Label label = this.getView().getControl("select_number");
        label.setText(orgNumber.toString());
    }


    /**
     * 获取所有行政组织的数量.
     * @param permResult 行政组织数据权限
     * @param ODCOrgPermOrg 业务组织权限
     * @return 行政组织数量
     */
    private int getAllOrgNumber(AuthorizedOrgResult permResult , HasPermOrgResult ODCOrgPermOrg) {

        HRBaseServiceHelper rootHeleper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Finds the current structure row of the org with id 100000 and uses its long number as
        // the root. If that row is missing, the count is 0.
        QFilter rootQf = new QFilter("iscurrentversion", "=", '1');
        rootQf.and("adminorg", "=", 100000);
        DynamicObject rootDy = rootHeleper.queryOne("structlongnumber", rootQf.toArray());
        if (rootDy == null) {
            return 0;
        }
        //查询根节点longnumber
        String longnumber = rootDy.getString("structlongnumber");

        //查询根节点longnumber下的结构树，无全部权限时再按iscurrentversion=0，initstatus=2，datastatus in (1,2)及生效日期过滤
        Date dateParam = new Date();
        // Builds one combined condition: effective today (bsed on or before now, bsled on or after
        // now), datastatus 1 or 2, initstatus 2 and iscurrentversion 0. The status parts are
        // chained onto bsedFilter, which is the filter reused later.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        dataStatusFilter.and(new QFilter("initstatus", "=", '2'));
        QFilter bsedFilter = new QFilter("bsed", "<=", dateParam);
        QFilter bsledFilter = new QFilter("bsled", ">=", dateParam);
        dataStatusFilter.and(new QFilter("iscurrentversion", "=", "0"));
        bsedFilter.and(bsledFilter).and(dataStatusFilter);

        // Matches any structure row whose long number contains the root's, the root row included.
        QFilter structQf = new QFilter("structlongnumber", "like", "%" + longnumber + "%");

        // With full admin org permission the structure query keeps only the root match, without
        // the date and status conditions. Otherwise it also needs those conditions and an adminorg
        // in the permitted list.
        if (!permResult.isHasAllOrgPerm()) {
            QFilter orgDilter = new QFilter("adminorg", "in", permResult.getHasPermOrgs());
            structQf.and(bsedFilter).and(orgDilter);
        }

        // The business org restriction is applied independently of the admin org one, so a user
        // with all admin orgs but limited business orgs is still narrowed here.
        if ( !ODCOrgPermOrg.hasAllOrgPerm()) {
            QFilter odcOrgFilter = new QFilter("adminorg.org", "in", ODCOrgPermOrg.getHasPermOrgs());
            structQf.and(odcOrgFilter);
        }

        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] structArr = structHelper.query("adminorg", structQf.toArray());

        // Ids are collected as returned, so an org found in several structure rows appears more
        // than once. The in filter below does not match it twice because of that.
        List<Long> orgBoids = new ArrayList<>(structArr.length);
        for (DynamicObject dynamicObject : structArr) {
            orgBoids.add(dynamicObject.getLong("adminorg.id"));
        }

        //结构树视图过滤已生效的行政组织
        QFilter orgQf = new QFilter("boid", "in", orgBoids);
        // The detail count applies the date and status conditions plus enable 1 in every
        // permission case. For example, five structure ids of which four have an enabled detail
        // row effective today give 4.
        orgQf.and(bsedFilter).and("enable", "=", '1');
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        int orgNumber = hrBaseServiceHelper.count("haos_adminorgdetail", orgQf.toArray());
        return orgNumber;
    }


    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // Takes the app the card was opened from, and AppIdServiceHelper maps it to the app used
        // for the permission check on the given entity.
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }


    private void openOrgListPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens the list page for haos_adminorgdetail bills in a new main tab rather than inside
        // the portal.
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("haos_adminorglist");
        listShowParameter.setBillFormId("haos_adminorgdetail");
        this.getView().showForm(listShowParameter);
    }
}
