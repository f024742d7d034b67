/*
 * Drives the form for one entry of a batch change to administrative orgs. Before binding, it sets
 * the org from the caller, drops an unset first collaboration row, picks a default change scene,
 * adds hover tips and applies the caller's sequence and orgFixed parameters. Field changes
 * cascade: a new change scene resets and may auto-fill the reason, and a new parent org recomputes
 * the sort index. F7 pickers get filters before they open. Row deletion needs a confirm dialog.
 * Saving swaps each collaboration team for its version valid today. After a successful save, the
 * entity id goes back to the parent page.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminorgBatchEntityPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Each key serves two purposes: it is the prompt key sent to the hrcs service, and it is the
     * control key the returned tip attaches to.
     */
    private static final String[] TIPS_ARR = {"changereason", "adminorg", "adminorgtype", "establishmentdate","corporateorg","index"};
    /**
     * setOrg must run before setDefaultValue, because the default-scene lookup builds its
     * base-data filter from the org field's id.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setOrg();
        // 删除协作关系中未赋值的首行数据
        if (this.getModel().getDataEntity().getDynamicObjectCollection("cooprelentryentity").size() > 0
            && this.getModel().getDataEntity().getDynamicObjectCollection("cooprelentryentity").get(0).getDynamicObject("coopreltyp") == null) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryRows("cooprelentryentity", new int[]{0});
        }
        setDefaultValue();
        setFiledsVisibleAndEnable();
        setTips();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The caller's sequence is copied only while the stored sequence is still 0, so a value
        // already on the entity is not overwritten.
        if((null != formShowParameter.getCustomParam("sequence")) && 0 == getModel().getDataEntity(true).getInt("sequence")){
            getModel().setValue("sequence", formShowParameter.getCustomParam("sequence"));
        }


        //orgFixed为1时行政组织不允许修改
        Object orgFixed = formShowParameter.getCustomParam("orgFixed");
        if (orgFixed != null && HRStringUtils.equals("1", orgFixed.toString())) {
            getView().setEnable(false,"adminorg");
        }
    }

    /**
     * The reason stays disabled until a scene exists; the changescene branch of propertyChanged
     * enables it again when a non-null scene is chosen.
     */
    private void setFiledsVisibleAndEnable() {
        if (Objects.isNull(getModel().getValue("changescene"))) {
            getView().setEnable(Boolean.FALSE, "changereason");
        }
    }

    private void setDefaultValue() {
        setChangeSence();
    }

    /**
     * Runs only when no scene is set yet. Candidates must have status C, be enabled, match the
     * bill's change type and pass the base-data filter for the current org.
     */
    private void setChangeSence() {
        DynamicObject changeSence = getModel().getDataEntity().getDynamicObject("changescene");
        if (changeSence == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", '1');
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", getModel().getDataEntity().getLong("changetype.id"));
            QFilter baseDataFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject) getModel().getValue("org")).getLong("id"));
            // The enable scene is dropped before counting, so it never makes a scene the only candidate.
            DynamicObject[] changeSenceDyns = (DynamicObject[]) Arrays
                    .stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, enableFilter,changeTyeFilter,baseDataFilter}))
                    .filter(dyn -> dyn.getLong("id") != OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            // A scene is filled in only when exactly one candidate remains; zero or several leave
            // the field empty for the user. Its reason is kept only when that scene carries
            // exactly one reason and the scene change handler filled it (an enabled reason the org
            // may use).
            if(changeSenceDyns != null && changeSenceDyns.length == 1){
                getModel().setValue("changescene", changeSenceDyns[0]);
                DynamicObjectCollection dynamicObjectCollection = changeSenceDyns[0].getDynamicObjectCollection("changereason");
                if(dynamicObjectCollection.size() == 1 && Objects.nonNull(getModel().getValue("changereason"))){
                    getModel().setValue("changereason", dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"));
                }
            }
        }
    }

    /**
     * Dispatches on the changed field's key. The workplace is read once up front and handed to the
     * country/area and city handlers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject workplace = getModel().getDataEntity().getDynamicObject("workplace");
        switch (fieldKey) {
            case "changescene":
                // The reason is cleared first, so a reason picked under the old scene never stays
                // on the new one.
                getModel().setValue("changereason",null);
                if(Objects.nonNull(e.getChangeSet()[0].getNewValue())) {
                    getView().setEnable(Boolean.TRUE, "changereason");
                    // The scene lists its reasons as fbasedataid entries. They are reloaded with
                    // the org's base-data filter and enable = 1, so only enabled reasons visible
                    // to this org are counted.
                    Set<Long> changeReasonSet = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                    DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id","in",changeReasonSet)
                            , BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject) getModel().getValue("org")).getLong("id"))
                            , new QFilter("enable","=", "1")});
                    // For example, a scene lists three reasons and two are disabled; the single
                    // remaining reason is filled in. If two stay enabled, the field is left empty
                    // for the user to pick.
                    if(dynamicObjects.length == 1){
                        getModel().setValue("changereason",dynamicObjects[0]);
                    }
                }
                break;
            case "companyarea":
                // 所属国家地区
                AdminOrgBatchChgHelper.propChgForCountryArea(e, getModel(), workplace, "");
                break;
            case "city":
                // 所属城市
                AdminOrgBatchChgHelper.propChgForCity(e, getModel(), workplace, "");
                break;
            case "parentorg":
                // 上级行政组织
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // Order matters here. The helper handles the new parent first, then setIndex
                // recomputes the index under that parent, then the change type is re-evaluated
                // from the same event.
                AdminOrgBatchChgHelper.propChgForParentOrg(this.getView(), newValue, "", 0);
                this.setIndex((DynamicObject) newValue, (Long) getModel().getDataEntity().getLong("orgid"));
                AdminOrgBatchParentBillPlugin.chartChangeType(this.getModel(), e);
                break;
            case "index":
                // Clearing the index while a parent is set refills it with the next free position
                // under that parent.
                if (e.getChangeSet()[0].getNewValue() == null && getModel().getDataEntity().get("parentorg") != null) {
                    setIndex(getModel().getDataEntity().getDynamicObject("parentorg"),getModel().getDataEntity().getLong("orgid"));
                }
                if (e.getChangeSet()[0].getNewValue() != null) {
                    // Only 1 to 99999 is accepted. Entering 0 or 100000 shows a tip and resets the
                    // index: to the computed next position if a parent is set, otherwise to 1.
                    if (((int) e.getChangeSet()[0].getNewValue()) < 1 || ((int) e.getChangeSet()[0].getNewValue()) > 99999) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请输入1-99999的整数", "AdminorgFastChgPlugin_3", "odc-homs-formplugin", new Object[0]));
                        if (getModel().getDataEntity().get("parentorg") != null) {
                            setIndex(getModel().getDataEntity().getDynamicObject("parentorg"),getModel().getDataEntity().getLong("orgid"));
                        } else {
                            getModel().setValue("index", "1");
                        }
                    }
                }
                break;

        }
    }

    /**
     * Looks up the current versions of admin-org details under the parent's boid, excluding the
     * org being edited. It sets the index to one past the highest sibling index, starting from 1.
     * Siblings with indexes 3, 7 and 5 give 8; no siblings give 1. A null parent or a parent id of
     * 0 leaves the index untouched.
     */
    private void setIndex(DynamicObject parentDy, Long orgId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        if(parentDy != null && parentDy.getLong("id")!=0) {
            // Siblings are matched on the parent's boid rather than its row id, and only current
            // versions are considered.
            QFilter qFilter = new QFilter("parentorg","=",parentDy.getLong("boid"))
                .and("id","!=",orgId)
                .and("iscurrentversion","=","1");
            DynamicObjectCollection dynamicObjects = serviceHelper
                .queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            int max = 1;  //该上级行政组织下可排序的行政组织顺位上限值为1,99999
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    if (dy.getInt("index") >= max) {
                        max = dy.getInt("index") + 1;
                    }
                }
            }
            // The cap keeps the result inside the allowed range; a sibling at 99999 would
            // otherwise push the value to 100000.
            if (max > 99999) {
                max = 99999;
            }
            getModel().setValue("index", max);
        }
    }

    /**
     * One instance of this plugin serves as the F7 listener for every listed base-data control.
     * Only parentorg is null-checked before registering; the other controls are cast and used
     * directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit changeScene = (BasedataEdit)this.getView().getControl("changescene");
        changeScene.addBeforeF7SelectListener(this);
        BasedataEdit changeReason = (BasedataEdit)this.getView().getControl("changereason");
        changeReason.addBeforeF7SelectListener(this);
        BasedataEdit city = (BasedataEdit) this.getView().getControl("city");
        city.addBeforeF7SelectListener(this);

        BasedataEdit cooporgteam = (BasedataEdit)this.getView().getControl("cooporgteam");
        cooporgteam.addBeforeF7SelectListener(this);

        BasedataEdit coopreltyp = (BasedataEdit)this.getView().getControl("coopreltyp");
        coopreltyp.addBeforeF7SelectListener(this);

        // Item clicks on this toolbar are routed to itemClick, which handles tb_del.
        this.addItemClickListeners("advcontoolbarap1");

        // 上级行政组织
        BasedataEdit parentorg = (BasedataEdit) this.getView().getControl("parentorg");
        if (parentorg != null) {
            parentorg.addBeforeF7SelectListener(this);
        }

        BasedataEdit  corporateOrg = (BasedataEdit) this.getView().getControl("corporateorg");
        corporateOrg.addBeforeF7SelectListener(this);
        BasedataEdit safelevel = (BasedataEdit)this.getView().getControl("safelevel");
        safelevel.addBeforeF7SelectListener(this);
    }

    /**
     * Filters are added to the picker's custom filters each time it opens. safelevel has no case
     * here, so its picker opens with no extra filter from this method.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        QFilter initStatusFilter=null;
        switch (fieldKey){
            case "changescene":
                // Uses the same change-type match and the same exclusion of the enable scene as
                // the default-scene lookup, so users can pick only what the default could have
                // picked.
                QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", getModel().getDataEntity().getLong("changetype.id")).and("id","!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                break;
            case "changereason":
                AdminOrgBatchChgHelper.setChangeReasonF7Filter(beforeF7SelectEvent,getModel(), "", Boolean.FALSE);
            break;
            case "city":
                AdminOrgBatchChgHelper.setCityF7Filter(beforeF7SelectEvent, getModel(), "companyarea");
            break;
            case "cooporgteam":
                // The team filter is built against the homs_batchorgentity entity and the
                // cooporgteam field.
                AdminOrgBatchChgHelper.setCoopOrgTeamFilter(beforeF7SelectEvent,this.getView(),"homs_batchorgentity","cooporgteam");
                beforeF7SelectEvent.getFormShowParameter().setCaption(
                    ResManager.loadKDString("协作组织", "AdminorgFastChgPlugin_6", "odc-homs-formplugin", new Object[0]));
            break;
            case "coopreltyp":
                setCoopTypeFilter(beforeF7SelectEvent);
                break;
            case "parentorg":
                DynamicObject orgObject = (DynamicObject) getModel().getValue("adminorg");
                // The bill view for homs_orgbatchchgbill is found from this view. It is passed,
                // together with the current adminorg, to build the parent filter.
                AdminOrgBatchChgHelper.setParentFilter(OrgChgUtil.getView(this.getView(),"homs_orgbatchchgbill"), orgObject, beforeF7SelectEvent);
                beforeF7SelectEvent
                    .getFormShowParameter().setCaption(ResManager.loadKDString("上级行政组织",
                    "AdminorgFastChgPlugin_7", "odc-homs-formplugin", new Object[0]));
                break;
            case "corporateorg":
                //法人无效不能选
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("oprsts", "=", "1"));
                break;
            default:
                break;
        }
    }

    /**
     * Restricts the picker to types whose orgteamtype includes OTCLASSIFY_1010. It excludes the
     * affiliation type and every type already used on a row. For example, if rows hold types A and
     * B, the picker hides affiliation, A and B, so a type chosen through it appears on one row
     * only.
     */
    private void setCoopTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 排除隶属关系及已选的协作关系类型
        QFilter coopreltypQf = new QFilter("orgteamtype.fbasedataid", "=",OrgBatchChgBillConstants.OTCLASSIFY_1010);
        beforeF7SelectEvent.getCustomQFilters().add(coopreltypQf);
        List<Long> typeIds = new ArrayList<>();
        typeIds.add(TeamCoopRelConstants.AFFILIATION_ID);
        DynamicObjectCollection dynamicObjects = getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(dynamicObject -> {
                // Rows without a type are skipped, so a blank row adds nothing to the exclusion
                // list.
                if (dynamicObject != null && dynamicObject.getDynamicObject("coopreltyp") != null) {
                    typeIds.add(dynamicObject.getLong("coopreltyp.id"));
                }
            });
        }
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", typeIds));
    }

    /**
     * An operation that reports failure stops here. A null or empty result falls through and is
     * handled like a success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
            return;
        }
        if (HRStringUtils.equals(eventArgs.getOperateKey(), "save") || HRStringUtils.equals(eventArgs.getOperateKey(), "saveandnew")) {
            //单据数据返回给父页面
            this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
        }
    }


    /**
     * Handles tb_del. With rows selected, a confirm dialog shows how many; with none selected,
     * only a tip appears.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("tb_del".equals(evt.getItemKey())) {
            EntryGrid cooprelEntryGrid = (EntryGrid)this.getView().getControl("cooprelentryentity");
            int length = cooprelEntryGrid.getSelectRows().length;
            if (length > 0) {
                // The callback id del_row ties this dialog to the branch in confirmCallBack.
                ConfirmCallBackListener deleteEntryCallBackListener = new ConfirmCallBackListener("del_row", this);
                this.getView().showConfirm(
                    ResManager.loadKDString("你已选中%s条记录，删除后将不可恢复，是否继续？",
                        "AdminorgFastChgPlugin_0", "odc-homs-formplugin", new Object[]{length}), MessageBoxOptions.OKCancel, deleteEntryCallBackListener);
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请选中一行再进行操作", "AdminorgFastChgPlugin_4", "odc-homs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Rows are deleted only for the del_row callback with a Yes result. The selection is read
     * again from the grid at this point rather than kept from the click.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("del_row".equals(event.getCallBackId()) && (event.getResult().getValue()) == (MessageBoxResult.Yes.getValue())) {
            EntryGrid strategyEntryGrid = (EntryGrid)this.getView().getControl("cooprelentryentity");
            int[] rows = strategyEntryGrid.getSelectRows();
            this.getModel().deleteEntryRows("cooprelentryentity", rows);
        }
    }


    /**
     * 设置提示内容
     * tipsName为控件的key
     */
    private void setTips(){
        // For each key, the hrcs IHRCSService queryPromptForString call receives the entity
        // number, the key and the current data entity. The first returned string becomes a hover
        // text tip. An empty result, or a key with no matching control, adds nothing.
        for (String tipsName : TIPS_ARR) {
            Tips tips = new Tips();
            List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"homs_batchorgentity", tipsName,getModel().getDataEntity()});
            if (!CollectionUtils.isEmpty(tipsStr)) {
                tips.setContent(new LocaleString(tipsStr.get(0)));
                tips.setType("text");//提示类型，文本或是html，枚举值分别为:text (默认)、html
                tips.setTriggerType("hover");//触发类型
                tips.setIsConfirm(false);//是否自动确认，true则为自动确认内容，false则为人工确认内容
                tips.setShowIcon(true);//提示信息前面是否显示问号图标，true则为显示，反之则不显示
                TipsSupport control = (TipsSupport) getControl(tipsName);
                if(control!=null){
                    control.addTips(tips);
                }
            }
        }
    }

    /**
     * 保存时将协作组织替换为当前日期有效的历史版本
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveandnew")) {
            final DynamicObjectCollection coopRelEntry = getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
            if (!CollectionUtils.isEmpty(coopRelEntry)) {
                // Team boids go into a set, so a team used on several rows is loaded once.
                final Set<Long> orgTeamIdSet = coopRelEntry.stream().map(entry -> entry.getLong("cooporgteam.boid")).collect(Collectors.toSet());
                final Map<Long, DynamicObject> teamIdMap = getHisTeamMap(orgTeamIdSet);
                // Each row's cooporgteam is replaced by the version found under that row's boid,
                // so every row's value comes from the map lookup.
                coopRelEntry.forEach(entry -> entry.set("cooporgteam", teamIdMap.get(entry.getLong("cooporgteam.boid"))));
            }
        }

    }

    /**
     * Loads haos_adminorgteam versions for the given boids. A version must be non-current, in
     * effect or invalided, and have a bsed to bsled window that covers the moment of the call. The
     * versions are keyed by boid. toMap expects one match per boid; two matches for the same boid
     * would raise IllegalStateException.
     */
    private Map<Long, DynamicObject> getHisTeamMap(final Set<Long> orgTeamIdSet) {
        final HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgteam");
        final Date effDate = new Date();
        final QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", "0").and(new QFilter("bsed", "<=", effDate).and(new QFilter("bsled", ">=", effDate))).and(new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())));
        final QFilter idFilter = new QFilter("boid", "in", orgTeamIdSet);
        final DynamicObject[] orgTeams = adminOrgHelper.loadDynamicObjectArray(new QFilter[]{idFilter, hisVersionFilter});
        return Arrays.stream(orgTeams).collect(Collectors.toMap(team -> team.getLong("boid"), team -> team));
    }

    /**
     * The org is overwritten only when the caller passed an org parameter; otherwise the model
     * keeps its own value.
     */
    private void setOrg() {
        Object orgParam = getView().getFormShowParameter().getCustomParam("org");
        if (orgParam != null) {
            getModel().setValue("org", orgParam);
        }
    }
}
