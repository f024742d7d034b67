/*
 * Form plugin for the position change bill page, which opens either from a stored position or as a
 * new bill and switches between read-only, new, history, modify, property-change and report-change
 * modes. The custom parameters "operationStatus", "position", "historyDate" and "skiporigin"
 * choose the mode: beforeBindData fills the reporting-relation rows and sets visibility, and
 * afterBindData fills history fields and the parent name. beforeDoOperation takes a lock on the
 * position for propertychange, reportchange and modify, and tags save and dochange with the change
 * type. afterDoOperation moves the page into property-change or report-change mode once those
 * operations succeed. The page cache keys "changetype", "isNew" and "isMutex" carry state between
 * these handlers, and beforeClosed uses "isMutex" to release the lock.
 */
package kd.hr.homs.formplugin.web.position;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.service.utils.PositionFieldValueConverter;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeUtil;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 职位变更单的编辑页面
 */
public class PositionBillEdit extends HRCoreBaseBillEdit implements UploadListener {

    /**
     * Used only to log a failed parse of the historyDate parameter in afterLoadDataDeal.
     */
    private final static Log logger = LogFactory.getLog(PositionBillEdit.class);

    /**
     * Key of the change-info panel; it is shown in new and change modes, hidden in read-only and
     * history modes, and is also the first anchor target in initAnchor.
     */
    private static final String CHANGEINFO_FLEXPANELAP = "changeinfoflexpanelap";
    private static final String anchor_controlap = "anchorcontrolap";

    /**
     * Key of the print toolbar button, hidden in history mode, in new mode, in the change modes,
     * and when the page is opened from homs_positionchangerecord.
     */
    private static final String BAR_PRINT = "bar_print";

    /**
     * Runs before the form opens and puts a fixed entity type id into the show parameter; nothing
     * in this class reads it back.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCustomParam("hbss_entitytype_id", "1021");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both keys get click listeners, so click() receives their clicks and passes them to
        // JobLevelGradeRangeUtil.
        addClickListeners("joblevelrange", "jobgraderange");

        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        // The plugin itself becomes the upload listener of the attachment panel; it overrides none
        // of the UploadListener callbacks itself.
        attachmentPanel.addUploadListener(this);
    }

    /**
     * For a new model, data is copied from the stored position only when hasPositionBill is
     * exactly "false"; a null or any other value leaves the new model as the platform created it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String hasPositionBill = (String) formShowParameter.getCustomParam("hasPositionBill");
        //No change request
        if (hasPositionBill != null && hasPositionBill.equals("false")) {
            beforeBindDataInitData(this.getModel(), formShowParameter);
            reNameSubPageCaption();
        }
    }

    @Override
    public void afterLoadData(final EventObject eventObject) {
        reNameSubPageCaption();
    }

    /**
     * Builds the sub-page caption and the object id parameters that later handlers read from the
     * show parameter.
     */
    private void reNameSubPageCaption() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        // With the default pattern, a position "Engineer" numbered P001 in admin org "R&D"
        // numbered D01 gives the caption "Engineer（P001）-R&D（D01）".
        final String message = MessageFormat.format(ResManager.loadKDString("{0}（{1}）-{2}（{3}）", "PositionBillEdit_10", "odc-homs-formplugin"),
                dataEntity.getLocaleString("name").getLocaleValue(), dataEntity.getString("number"),
                dataEntity.getLocaleString("adminorg.name"), dataEntity.getString("adminorg.number"));
        this.getView().getFormShowParameter().setCustomParam("caption", message);

        // The id comes from the "position" custom parameter, not from the data entity, because a
        // bill's own id differs from the position it changes.
        final String id = (String) this.getView().getFormShowParameter().getCustomParam("position");
        this.getView().getFormShowParameter().setCustomParam("currentObjectPKId", id);

        // 查看历史职位时，重写过滤参数
        final String operation = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
        if (HRStringUtils.equals("showHistory", operation)) {
            Map<String, String> map = new HashMap<>();
            map.put("historyDate", this.getView().getFormShowParameter().getCustomParam("historyDate"));
            this.getView().getFormShowParameter().setCustomParam("customPKFilter", map);
            // 历史子页面 报表权限BoId 改为职位的BoId
            DynamicObject position = PositionQueryRepository.getInstance().queryBoIdById(Long.parseLong(id));
            if (Objects.nonNull(position)) {
                this.getView().getFormShowParameter().setCustomParam("currentObjectPKId", position.getString("boid"));
            }
        }
    }

    /**
     * Runs in this order: reporting relations are loaded first, then mode-specific visibility is
     * set, and last the anchor items are chosen from the form status.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Runs before the mode checks so the entry rows and the cleared change notes exist
        // whatever mode follows.
        this.afterLoadDataDeal();

        // operationStatus is the platform form status enum, while operation is the plugin's own
        // "operationStatus" custom string; they are checked separately.
        final OperationStatus operationStatus = formShowParameter.getStatus();
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final String operation = (String) formShowParameter.getCustomParam("operationStatus");
        if (StringUtils.equals("readOnly", operation)) {
            beforeBindDataRealOnly(dataEntity);
        }
        if (StringUtils.equals("new", operation)) {
            beforeBindDataNew(formShowParameter);
        }

        // 查看历史职位时，隐藏右侧面板、变动信息和打印按钮
        if (HRStringUtils.equals("showHistory", operation)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer", CHANGEINFO_FLEXPANELAP, BAR_PRINT);
        }
        //发起计划任务时，不需要显示打印按钮
        String skiporigin = (String) formShowParameter.getCustomParam("skiporigin");
        if (HRStringUtils.equals("homs_positionchangerecord", skiporigin)) {
            this.getView().setVisible(Boolean.FALSE, BAR_PRINT);
        }
        // initAnchor receives the enum name, so only an ADDNEW status adds the change-info anchor
        // here.
        final AnchorControl anchorCtl = (AnchorControl) this.getControl(anchor_controlap);
        initAnchor(anchorCtl, operationStatus.name());
    }

    /**
     * Fills display values after binding and then clears the dirty flag, so values set during
     * binding do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        JobLevelGradeRangeUtil.getInstance().afterBindData(model, this.getView());
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        final String operation = (String) formShowParameter.getCustomParam("operationStatus");

        // 查看历史职位时，按历史日期填充字段
        if (HRStringUtils.equals("showHistory", operation)) {
            final String fields = (String) formShowParameter.getCustomParam("historyField");
            String date = (String) formShowParameter.getCustomParam("historyDate");
            // The historyDate string is formatted by PositionUtils before the listed historyField
            // fields are filled as of that date.
            PositionHisQueryPageUtil.positionHisFieldFill(fields, this.getModel(), PositionUtils.formatDate(date));
        }

        DynamicObject parent = model.getDataEntity().getDynamicObject("parent");
        if (!ObjectUtils.isEmpty(parent)) {
            // Rewrites the parent's name to include its admin org, e.g. "R&D/Engineer", and
            // refreshes the parent field.
            parent.set("name", buildParentName(parent));
            this.getView().updateView("parent");
        }

        String hideInfo = (String) formShowParameter.getCustomParam("position_chart_hideInfo");
        if (HRStringUtils.isNotEmpty(hideInfo) && HRStringUtils.equals("1", hideInfo)) {
            // Only the exact value "1" hides the sensitive flag and the attachment panel.
            this.getView().setVisible(false, new String[]{"issensitive", "attachmentpanel"});
        }

        // The save and dochange checks in beforeDoOperation refuse to run on an unchanged model,
        // so the name rewrite and history fill above must not count as edits.
        this.getModel().setDataChanged(Boolean.FALSE);
        //根据来源页面，设置界面元素的visible
        setVisbleBaseOrigin(formShowParameter);
    }

    /**
     * 根据来源页面，设置界面元素的visible
     */
    private void setVisbleBaseOrigin(FormShowParameter formShowParameter) {
        // Only the three listed origin pages hide the right container, the modify button and both
        // change buttons; an empty or other origin returns with nothing hidden.
        String skiporigin = (String) formShowParameter.getCustomParam("skiporigin");
        if (HRStringUtils.isEmpty(skiporigin)) {
            return;
        }
        if (!(skiporigin.equals("homs_positionchangerecord") || skiporigin.equals("homs_positionhis") || skiporigin.equals("hbpm_positionlist"))) {
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelrightcontainer"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"propertychange"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"reportchange"});
    }

    /**
     * Handles operation keys before they run; the switch relies on fall-through, and
     * propertychange, dochange and default have no statements of their own.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        final AbstractOperate operate = (AbstractOperate) beforeDoOperationEventArgs.getSource();
        final String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // propertychange falls into reportchange, so both only take the lock here; doMutex
            // cancels the operation itself on failure, so its return value is ignored. The page
            // changes mode later, in afterDoOperation.
            case "propertychange":
                //基本属性变更
            case "reportchange":
                //汇报关系变更
                //判断互斥
                doMutex(beforeDoOperationEventArgs);
                break;
            // modify changes the page in place right away, but only after the lock is held, and
            // then caches the show parameter so the edit state is kept for later requests.
            case "modify":
                if (this.doMutex(beforeDoOperationEventArgs)) {
                    this.beforeDoOperationForModify();
                    this.getView().cacheFormShowParameter();
                }
                return;
            // dochange falls into save. Because the dirty flag is cleared after binding and on
            // entering each mode, this check sees only edits made afterwards, and an unchanged
            // model cancels the operation with a tip.
            case "dochange":
                //属性变更
            case "save":
                //修改
                //判断实体是否发生变化
                if (!this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无信息变更，请确认。", "PositionBillEdit_8", "hrmp-hbpm-formplugin"));
                    beforeDoOperationEventArgs.setCancel(Boolean.TRUE);
                    return;
                }
                // The page cache holds "propertychange", "reportchange" or "modify" once a mode is
                // entered; when it is empty the operation is tagged "save", e.g. a dochange after
                // entering property change carries "propertychange".
                final String changeType = (String) this.getPageCache().get("changetype");
                if (HRStringUtils.isEmpty(changeType)) {
                    operate.getOption().setVariableValue("changetype", "save");
                    return;
                }
                operate.getOption().setVariableValue("changetype", this.getPageCache().get("changetype"));
                return;
            default:
                return;
        }
    }

    /**
     * Despite its name, this runs from afterDoOperation once propertychange has succeeded, and
     * turns the read-only page into the property-change form.
     */
    private void beforeDoOperationForPropertyChange() {
        getView().setStatus(OperationStatus.EDIT);
        getView().setVisible(Boolean.TRUE, "confirm", CHANGEINFO_FLEXPANELAP);
        getView().setVisible(Boolean.FALSE, "bar_save", BAR_PRINT);
        // The number is locked only when a coding rule exists for the current org, since the rule
        // then supplies it.
        if (this.codeRuleExist()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }
        this.getView().setEnable(Boolean.FALSE, new String[]{"adminorg", "establishmentdate", "positiontype"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"roleflexpanelap", "attachmentpanel", "flexpanelrightcontainer"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"propertychange", "reportchange"});
        // bsed defaults to the current date and the dirty flag is cleared right after, so this
        // default alone does not pass the no-change check.
        this.getModel().setValue("bsed", PositionUtils.getCurrentDate());
        this.getModel().setDataChanged(Boolean.FALSE);
        final AnchorControl anchorCtl = (AnchorControl) this.getControl(anchor_controlap);
        initAnchor(anchorCtl, "changeProperty");
        this.getPageCache().put("changetype", "propertychange");
        // Sets a fixed permission item id for this mode; cacheFormShowParameter then keeps the
        // changed parameter for later requests on this page.
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "2DNXSYJWDART");
        this.getView().cacheFormShowParameter();
    }

    /**
     * Runs from afterDoOperation after reportchange succeeds; it hides the base, job, duty and
     * qualification panels and the whole anchor control, leaving the change-info panel and the
     * panels it does not list, such as roleflexpanelap.
     */
    private void beforeDoOperationForReportChange() {
        getView().setStatus(OperationStatus.EDIT);
        getView().setVisible(Boolean.TRUE, "confirm", CHANGEINFO_FLEXPANELAP);
        getView().setVisible(Boolean.FALSE, "bar_save", BAR_PRINT);
        this.getView().setVisible(Boolean.FALSE, new String[]{"propertychange", "reportchange"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"baseinfoflexpanelap", "attachmentpanel",
                "jobinfoflexpanelap", "dutyinfoflexpanelap", "qualinfoflexpanelap", "flexpanelrightcontainer"});
        this.getModel().setValue("bsed", PositionUtils.getCurrentDate());
        this.getModel().setDataChanged(Boolean.FALSE);
        this.getView().setVisible(Boolean.FALSE, new String[]{"anchorcontrolap"});
        this.getPageCache().put("changetype", "reportchange");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "2DNXU/27ZSXL");
        this.getView().cacheFormShowParameter();
    }

    /**
     * Called only from the modify branch of beforeDoOperation, which caches the show parameter
     * afterwards; unlike the other two modes, the anchors and permission id are left as they are.
     */
    private void beforeDoOperationForModify() {
        getView().setStatus(OperationStatus.EDIT);
        if (this.codeRuleExist()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }
        this.getView().setEnable(Boolean.FALSE, new String[]{"establishmentdate"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "flexpanelrightcontainer"});
        this.getModel().setValue("bsed", PositionUtils.getCurrentDate());
        this.getModel().setDataChanged(Boolean.FALSE);
        this.getPageCache().put("changetype", "modify");
    }

    /**
     * A failed result returns early, while a null result is treated like success.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if (HRStringUtils.equals(operateKey, "propertychange")) {
            this.beforeDoOperationForPropertyChange();
        }
        if (HRStringUtils.equals(operateKey, "reportchange")) {
            this.beforeDoOperationForReportChange();
        }
        if (HRStringUtils.equals(operateKey, "dochange")) {
            this.getModel().setDataChanged(Boolean.FALSE);
            // Notifications and refresh are raised on the parent view, so sendFormAction is needed
            // to push that view's queued actions to the client.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("变更成功。", "PositionBillEdit_9", "hrmp-hbpm-formplugin"));
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        } else if (HRStringUtils.equals(operateKey, "save")) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        } else if (HRStringUtils.equals(operateKey, "printbill")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String positionId = (String) formShowParameter.getCustomParam("position");
            DynamicObject data = this.getModel().getDataEntity();
            Object id = data.get("id");
            data.set("id", positionId);
            this.getView().invokeOperation("printpreview");
            data.set("id", id);
        }
    }

    @Override
    public void click(final EventObject evt) {
        // Clicks on the level and grade range fields registered in registerListener are passed to
        // JobLevelGradeRangeUtil together with this plugin.
        super.click(evt);
        final Control source = (Control) evt.getSource();
        final String operationKey = source.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        JobLevelGradeRangeUtil.getInstance().click(model, view, operationKey, this);
    }

    /**
     * JobLevelGradeRangeUtil sees every field change first; then adminorg, city, countryregion,
     * org and parent get their own handling and other fields get none.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs propertyChangedArgs) {
        String operationkey = propertyChangedArgs.getProperty().getName();
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        IDataModel model = this.getModel();
        String isNew = this.getPageCache().get("isNew");
        JobLevelGradeRangeUtil.getInstance().propertyChanged(model, this.getView(), operationkey);
        switch (operationkey) {
            case "adminorg":
                DynamicObject adminorg = dataEntity.getDynamicObject("adminorg");
                if (adminorg != null) {
                    // countryregion is set before city because a region change clears city; the
                    // reverse order would wipe the city just copied.
                    this.getModel().setValue("countryregion", adminorg.getDynamicObject("companyarea"));
                    this.getModel().setValue("city", adminorg.getDynamicObject("city"));
                    this.getModel().setValue("workplace", adminorg.getDynamicObject("workplace"));

                    // When the admin org belongs to a different org, setting org raises the org
                    // change below, which regenerates the number. When the org is the same no
                    // change is raised, so during new-bill set-up (isNew "true") changeOrg is
                    // called directly.
                    if (isChangeOrg(adminorg)) {
                        this.getModel().setValue("org", adminorg.getDynamicObject("org"));
                    } else if (HRStringUtils.equals("true", isNew)) {
                        changeOrg();
                    }
                } else {
                    // Clearing the admin org also clears org and number and lets the number be
                    // typed by hand.
                    this.getModel().setValue("org", null);
                    this.getModel().setValue("number", null);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
                }
                break;
            case "city":
                handleCity(dataEntity);
                break;
            case "countryregion":
                // Any city left from the previous region is dropped.
                this.getModel().setValue("city", null);
                break;
            case "org":
                this.changeOrg();
                break;
            case "parent":
                DynamicObject parent = dataEntity.getDynamicObject("parent");
                if (!ObjectUtils.isEmpty(parent)) {
                    parent.set("name", buildParentName(parent));
                    this.getView().updateView("parent");
                }
                break;
        }
    }

    /**
     * 判断行政组织所属的组织是否与当前组织不同
     */
    private boolean isChangeOrg(DynamicObject adminOrg) {
        // Compares the current org with the admin org's org: both null gives false, both set
        // compares ids (e.g. "100" and "200" gives true), and exactly one null gives true.
        DynamicObject oldValue = this.getModel().getDataEntity().getDynamicObject("org");

        DynamicObject newValue = adminOrg.getDynamicObject("org");

        if (Objects.isNull(oldValue) && Objects.isNull(newValue)) {
            return false;
        }

        if (Objects.nonNull(oldValue) && Objects.nonNull(newValue)) {
            return !HRStringUtils.equals(oldValue.getString("id"), newValue.getString("id"));
        }

        return true;
    }

    /**
     * Returned data from closed child pages is passed with the action id to
     * JobLevelGradeRangeUtil, which pairs with the clicks it handled.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        JobLevelGradeRangeUtil.getInstance().closedCallBack(model, returnData, actionId);
    }

    /**
     * Builds seven anchor items and chooses a subset by status: ADDNEW gets all seven,
     * changeProperty the first five (no collaboration or attachment), any other value six without
     * change info.
     */
    public static void initAnchor(final AnchorControl anchorCtl, final String operationStatus) {
        List<AnchorItems> anchorItemlist = null;

        // 变动信息
        AnchorItems changeinfoAnchorItem = new AnchorItems(CHANGEINFO_FLEXPANELAP,
                ResManager.loadKDString("变动信息", "PositionBillEdit_1", "odc-homs-formplugin"), null);

        // 页签 基本信息
        AnchorItems baseinfoAnchorItem = new AnchorItems("baseinfoflexpanelap",
                ResManager.loadKDString("基本信息", "PositionBillEdit_2", "odc-homs-formplugin"), null);

        // 页签 职位信息
        AnchorItems jobInfoAnchorItem = new AnchorItems("jobinfoflexpanelap",
                ResManager.loadKDString("职位信息", "PositionBillEdit_3", "odc-homs-formplugin"), null);

        // 页签 职责信息
        AnchorItems dutyinfoAnchorItem = new AnchorItems("dutyinfoflexpanelap",
                ResManager.loadKDString("职责信息", "PositionBillEdit_4", "odc-homs-formplugin"), null);

        // 页签 任职要求
        AnchorItems qualAnchorItem = new AnchorItems("qualflexpanelap",
                ResManager.loadKDString("任职要求", "PositionBillEdit_5", "odc-homs-formplugin"), null);

        // 协作关系
        AnchorItems roleAnchorItem = new AnchorItems("roleflexpanelap",
                ResManager.loadKDString("协作关系", "PositionBillEdit_6", "odc-homs-formplugin"), null);

        // 附件
        AnchorItems attachmentpanel = new AnchorItems("attachmentpanel",
                ResManager.loadKDString("附件", "PositionBillEdit_7", "odc-homs-formplugin"), null);

        // 新增状态，锚点需要显示变动信息
        if (HRStringUtils.equals(operationStatus, "ADDNEW")) {
            anchorItemlist = Lists.newArrayList(Arrays.asList(changeinfoAnchorItem, baseinfoAnchorItem, jobInfoAnchorItem,
                    dutyinfoAnchorItem, qualAnchorItem, roleAnchorItem, attachmentpanel));
        }
        // 基本属性变更，Anchor 不需要显示协作关系和附件
        else if (HRStringUtils.equals(operationStatus, "changeProperty")) {
            anchorItemlist = Lists.newArrayList(Arrays.asList(changeinfoAnchorItem, baseinfoAnchorItem, jobInfoAnchorItem, dutyinfoAnchorItem, qualAnchorItem));
        }
        // 其他状态，变动信息 Anchor 隐藏
        else {
            anchorItemlist = Lists.newArrayList(Arrays.asList(baseinfoAnchorItem, jobInfoAnchorItem, dutyinfoAnchorItem, qualAnchorItem, roleAnchorItem, attachmentpanel));
        }

        // Items are added to the control passed in; this method does not clear items added
        // earlier.
        anchorCtl.addItems(anchorItemlist);
        anchorCtl.setHighlight(true);
    }

    /**
     * 查询职位的相关值，进行初始化内容
     */
    private void beforeBindDataInitData(IDataModel dataModel, FormShowParameter formShowParameter) {
        // Repeats the hasPositionBill check made by the caller, so calling it from elsewhere still
        // only fills when the value is "false".
        String hasPositionBill = (String) formShowParameter.getCustomParam("hasPositionBill");
        //No change request
        if (hasPositionBill != null && hasPositionBill.equals("false")) {
            String positionId = (String) formShowParameter.getCustomParam("position");
            List<Long> positionIds = Lists.newArrayListWithCapacity(1);
            positionIds.add(Long.parseLong(positionId));
            // The position parameter must be a numeric id and the query must return a row, because
            // the first element is read without a check.
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(positionIds);
            PositionFieldValueConverter positionFieldValueConverter = new PositionFieldValueConverter();
            positionFieldValueConverter.assembleHistoryDynamicObjectToDataModel(dataModel, positions[0]);
            // especialValue sets hisnewversion to sourcevid when it is positive, else to the row
            // id (sourcevid 0 and id 1001 give 1001), and gives billno a new random value.
            especialValue(dataModel, positions[0]);
        }
    }

    /**
     * 处理特殊字段值
     */
    private void especialValue(IDataModel dataModel, DynamicObject dynamicObject) {
        // 最新版本ID处理真实数据ID
        dataModel.setValue("hisnewversion", dynamicObject.getLong("sourcevid") > 0 ? dynamicObject.getLong("sourcevid") : dynamicObject.getLong("id"));
        // 编号处理
        dataModel.setValue("billno", PositionServiceHelper.getRandomNumber(8));
    }

    /**
     * 职位表单为只读时，按启用状态显示变更按钮
     */
    private void beforeBindDataRealOnly(DynamicObject dataEntity) {
        // The enable value "1" shows the two change buttons, "10" shows the modify button, any
        // other value shows neither; the change-info panel is hidden in every case.
        String enable = dataEntity.getString("enable");

        if (HRStringUtils.equals("1", enable)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"propertychange", "reportchange"});
        } else if (HRStringUtils.equals("10", enable)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{CHANGEINFO_FLEXPANELAP});

    }

    /**
     * 新增时初始化，记录isNew标记，供设置行政组织时触发的组织变化处理使用
     */
    private void beforeBindDataNew(FormShowParameter formShowParameter) {
        // The change-info panel is hidden along with the others and then shown again, so the net
        // result is a visible change-info panel and hidden right container and print button.
        this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer", CHANGEINFO_FLEXPANELAP, BAR_PRINT);
        this.getView().setVisible(Boolean.TRUE, CHANGEINFO_FLEXPANELAP);
        // isNew is "true" only while this method runs, so the adminorg change raised below can
        // call changeOrg even when the org stays the same.
        this.getPageCache().put("isNew", "true");

        String adminorg = (String) formShowParameter.getCustomParam("adminorg");
        if (StringUtils.isNotEmpty(adminorg)) {
            this.getModel().setValue("adminorg", adminorg);

            // A new position in an admin org that has no positions yet is made the leader by
            // default.
            DynamicObject[] dynamicObjects = PositionQueryRepository.getInstance().queryOrgFirstPosition(Long.parseLong(adminorg));
            //部门下还没有职位时，新增职位默认设置为负责人
            if (PositionUtils.isArrayEmpty(dynamicObjects)) {
                this.getModel().setValue("isleader", "1");
            }
        }
        // Without a coding rule the bill number is random, and the dirty flag is cleared so this
        // generated value does not count as an edit.
        if (!this.codeRuleExist()) {
            this.getModel().setValue("billno", PositionServiceHelper.getRandomNumber(8));
            this.getModel().setDataChanged(Boolean.FALSE);
        }
        // Resets isNew so later manual admin org changes with an unchanged org leave the number
        // alone.
        this.getPageCache().put("isNew", "false");
    }

    /**
     * 变化组织
     */
    private void changeOrg() {
        // With a coding rule the number is generated and locked; without one it is cleared for
        // manual entry. The dirty flag is cleared in both branches.
        if (this.codeRuleExist()) {
            this.setPositionNumber();
        } else {
            this.getModel().setValue("number", null);
            this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }

    /**
     * 变更的时候设置number
     */
    private void setPositionNumber() {
        // The coding rule is evaluated for homs_positionbill against the current data, with the
        // org id or null when no org is set.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        String orgValue = null;
        if (Objects.nonNull(org)) {
            orgValue = org.getString("id");
        }
        String number = CodeRuleServiceHelper.getNumber("homs_positionbill", dataEntity, orgValue);
        this.getModel().setValue("number", (Object) number);
        this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Loads the reporting-relation entry rows for the position's work role and clears the change
     * notes, while keeping the model clean if it was clean before.
     */
    private void afterLoadDataDeal() {
        boolean isChanged = this.getModel().getDataChanged();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Long workRoleId = model.getDataEntity().getLong("workrole.id");
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        //非变更记录进入时清空变更说明
        Object skiporigin = formShowParameter.getCustomParam("skiporigin");
        // Change notes are kept only when the page is opened from a change record; any other
        // origin, including none, clears them.
        if (Objects.isNull(skiporigin) || !((String) skiporigin).equals("homs_positionchangerecord")) {
            getModel().setValue("changedesc", null);
            getModel().setValue("changeexplain", null);
        }
        // A missing or non-positive work role id leaves the entry rows untouched.
        if (workRoleId != null && workRoleId > 0L) {
            List<Long> workRoleIds = new ArrayList<>();
            workRoleIds.add(workRoleId);

            List<DynamicObject> reportRelations;
            Object customParam = this.getView().getFormShowParameter().getCustomParam("historyDate");
            // Relations as of a date are used when opened from a change record or when a
            // historyDate is given; the date is bsed, replaced by the parsed historyDate, and a
            // parse failure is logged and bsed kept.
            if ("homs_positionchangerecord".equals(skiporigin) || Objects.nonNull(customParam)) {
                Date bsed = (Date) this.getModel().getValue("bsed");
                if (Objects.nonNull(customParam)) {
                    try {
                        bsed = HRDateTimeUtils.parseDate(customParam.toString());
                    } catch (ParseException exception) {
                        logger.error(exception.getMessage());
                    }
                }
                reportRelations = ReportingrelationQueryRepository.getInstance().queryChangeRelationhis(workRoleIds, bsed);
            } else {
                reportRelations = ReportingrelationQueryRepository.getInstance().queryReportRelationByWorkRoleIds(workRoleIds);
            }

            // Rows are created between beginInit and endInit, so they are not treated as user
            // edits.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", insertEntryEntity(reportRelations));
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // Restores the clean state only when the model was clean on entry; a model already dirty
        // stays dirty.
        if (!isChanged) {
            this.getView().getModel().setDataChanged(Boolean.FALSE);
        }
    }

    /**
     * Builds one entry row per relation with columns boid, reporttype and targetworkrole, taken
     * from the relation id, its reporting type id and its parent id; an empty list gives no rows.
     */
    private TableValueSetter insertEntryEntity(List<DynamicObject> reportRelations) {
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        tableValueSetter.addField("boid", new Object[0]);
        tableValueSetter.addField("reporttype", new Object[0]);
        tableValueSetter.addField("targetworkrole", new Object[0]);
        for (DynamicObject reportRelation : reportRelations) {
            tableValueSetter.addRow(reportRelation.getLong("id"), reportRelation.getDynamicObject("reportingtype").getLong("id"), reportRelation.getDynamicObject("parent").getLong("id"));
        }
        return tableValueSetter;
    }

    /**
     * Prefixes the admin org name unless the name already starts with it, so "Engineer" under
     * "R&D" gives "R&D/Engineer" and a second call leaves "R&D/Engineer" as it is.
     */
    private String buildParentName(DynamicObject parent) {
        StringBuilder sb = new StringBuilder();
        String positionName = parent.getString("name");
        DynamicObject adminOrg = parent.getDynamicObject("adminorg");
        if (adminOrg != null && !positionName.startsWith(adminOrg.getString("name") + "/")) {
            String adminorgName = adminOrg.getString("name");
            sb.append(adminorgName).append("/").append(positionName);
        } else {
            sb.append(positionName);
        }
        return sb.toString();
    }

    /**
     * Checks for a coding rule for homs_positionbill with the current data and org id (null when
     * no org); this decides whether the number is generated or typed.
     */
    private boolean codeRuleExist() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        String orgValue = null;
        if (Objects.nonNull(org)) {
            orgValue = org.getString("id");
        }
        return CodeRuleServiceHelper.isExist("homs_positionbill", dataEntity, orgValue);
    }

    /**
     * With no region and a city chosen, the region is filled from the city's country inside
     * beginInit/endInit, so the region handler does not clear the city just picked. With both set,
     * the matching workplace is filled when one exists; a cleared city does nothing.
     */
    private void handleCity(DynamicObject dataEntity) {
        DynamicObject countryregion = dataEntity.getDynamicObject("countryregion");

        DynamicObject city = dataEntity.getDynamicObject("city");

        if (ObjectUtils.isEmpty(countryregion) && !ObjectUtils.isEmpty(city)) {
            getModel().beginInit();
            getModel().setValue("countryregion", city.getDynamicObject("country"));
            getView().updateView("countryregion");
            getModel().endInit();
        } else if (!ObjectUtils.isEmpty(countryregion) && !ObjectUtils.isEmpty(city)) {
            DynamicObject workPlace = PositionBillQueryRepository.getInstance().queryWorkPlace(countryregion.getLong("id"), city.getLong("id"));
            if (workPlace != null) {
                getModel().setValue("workplace", workPlace);
            }
        }
    }

    /**
     * 操作互斥处理
     */
    private Boolean doMutex(final BeforeDoOperationEventArgs args) {
        // Takes the "modify" lock on the position under hbpm_positionhr; on failure it cancels the
        // operation and shows the lock's message, and on success it marks isMutex so beforeClosed
        // releases it.
        final StringBuilder errMsg = new StringBuilder();
        String entityId = "hbpm_positionhr";
        final String positionId = (String) this.getView().getFormShowParameter().getCustomParam("position");
        if (!MutexHelper.require(entityId, positionId, "modify", true, errMsg)) {
            args.setCancel(true);
            this.getView().showTipNotification(errMsg.toString());
            return false;
        }
        this.getView().getPageCache().put("isMutex", "true");
        return true;
    }

    /**
     * 释放互斥标记
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Releases the lock only when doMutex took it on this page, using the same entity,
        // operation and position id.
        final String isMutex = this.getView().getPageCache().get("isMutex");
        if (StringUtils.equals("true", isMutex)) {
            String entityId = "hbpm_positionhr";
            final String positionId = (String) this.getView().getFormShowParameter().getCustomParam("position");
            MutexHelper.release(entityId, "modify", positionId);
        }
        super.beforeClosed(e);
    }
}
