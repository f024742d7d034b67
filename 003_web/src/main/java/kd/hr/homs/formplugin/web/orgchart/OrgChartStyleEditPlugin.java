/*
 * Drives the edit form of an org chart style record, which pairs each selected card dimension
 * (multi-select field crtstydimension) with one card style row in chartstyleentry and keeps a list
 * of applicable admin orgs in chastyorgentry. Dimension and style data are pushed to the custom
 * control customcontrolap as maps tagged by a flag, and the control raises "cardstyleselect" to
 * open a style picker whose close callback writes the chosen style back. The page cache shares two
 * values across events: the text form of the selected dimension ids, which identifies style-picker
 * callbacks, and a "1"/"0" flag deciding whether picking the owning org seeds the first applicable
 * org row. Lifecycle order matters: afterCreateNewData sets defaults for new records,
 * beforeBindData sets that flag and the view status, afterBindData sets button visibility and
 * replays saved styles, and save is blocked until every dimension has an enabled style.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.model.CardStyle;

/**
 * @desc: 机构结构图样式
 *
 */
public class OrgChartStyleEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener{
    /**
     * Logs the permitted ids used in list filters and the status restored after save or row
     * deletion.
     */
    private static final Log LOG = LogFactory.getLog(OrgChartStyleEditPlugin.class);
    /**
     * Operation key whose completion opens the applicable-org picker in afterDoOperation.
     */
    private static final String ORGTEAMADD = "orgteamadd";
    /**
     * Page cache key: "1" while choosing the owning org may still create the first applicable org
     * row, "0" once that must no longer happen.
     */
    private static final String ORGTEAMTOENTRY = "orgteamtoentry";
    /**
     * Payload key telling the custom control which business event the accompanying data belongs
     * to.
     */
    private static final String FLAG = "flag";

    /**
     * Only the caption changes here: new records get a fixed caption, edited records get the
     * stored name formatted into it, and any other status keeps the default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (e.getFormShowParameter().getStatus() == OperationStatus.ADDNEW){
            e.getFormShowParameter().setCaption(ResManager.loadKDString("新增结构图样式", "OrgChartStyleEditPlugin_1",
                    "odc-homs-formplugin", new Object[0]));
        }else if (OperationStatus.EDIT == e.getFormShowParameter().getStatus()){
            // Reads just the name field of the record whose primary key comes from the show
            // parameter.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartstyle");
            DynamicObject dy = helper.queryOne("name", ((BaseShowParameter) e.getSource()).getPkId());
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("结构图样式-%s", "OrgChartStyleEditPlugin_5",
                            "odc-homs-formplugin", new Object[0]), dy.getString("name"));
            e.getFormShowParameter().setCaption(message);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Reacts to two fields only; changes to any other property are ignored.
        String name = args.getProperty().getName();
        //卡片维度
        if (HRStringUtils.equals("crtstydimension",name)){
            // Passing false sends the dimension list without the init marker or dimension info.
            afterCarddimensionChange(false);
        }
        //所属组织
        if (HRStringUtils.equals("orgteam",name)){
            // The flag is written by beforeBindData and setChastyorgentry; it is "1" only for a
            // brand-new, non-copied record.
            String orgteamToEntry = getPageCache().get(ORGTEAMTOENTRY);
            if (HRStringUtils.isNotEmpty(orgteamToEntry) && HRStringUtils.equals("1",orgteamToEntry)){
                DynamicObject orgTeam = getModel().getDataEntity().getDynamicObject("orgteam");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("chastyorgentry");
                // Seeds only when an owning org is set and no applicable org rows exist. Example:
                // on a new record the user picks org A, so row 0 gets adminorg A and the flag
                // becomes "0"; later owning org changes then leave the entry alone. If rows
                // already exist the flag stays "1".
                if (!HRObjectUtils.isEmpty(orgTeam) && entryEntity.size() == 0){
                    getModel().createNewEntryRow("chastyorgentry");
                    getModel().setValue("adminorg",orgTeam,0);
                    getPageCache().put(ORGTEAMTOENTRY,"0");
                }
            }
        }
    }

    /**
     * 卡片维度
     */
    private void afterCarddimensionChange(boolean initevents){
        // Element 1 of each multi-select row is read as the dimension base data object, giving its
        // id and name. The id list is cached as text, so ids 5 and 12 are stored as "[5, 12]",
        // which closedCallBack later searches for the picker's action id.
        DynamicObjectCollection rows = getModel().getDataEntity().getDynamicObjectCollection("crtstydimension");
        if (!HRObjectUtils.isEmpty(rows)){
            List<Map<String, Object>> numberList = new ArrayList<>();
            List<String> cardDimensionList = new ArrayList<>();
            rows.forEach(row -> {
                DynamicObject dynamicObject = (DynamicObject)row.get(1);
                //卡片维度信息
                Map<String, Object> cardDimensionMap = new HashMap<>();
                cardDimensionMap.put("carddimensionId", dynamicObject.getString("id"));
                //名称
                String localeValue = dynamicObject.getLocaleString("name").getLocaleValue();
                // Falls back to the string form of the whole localized value when the current
                // locale has no text.
                if (HRStringUtils.isEmpty(localeValue)) {
                    cardDimensionMap.put("carddimensionName",dynamicObject.getLocaleString("name").toString());
                } else {
                    cardDimensionMap.put("carddimensionName",localeValue);
                }
                numberList.add(cardDimensionMap);
                cardDimensionList.add(dynamicObject.get("id").toString());
            });
            getPageCache().put("carddimensionlist", String.valueOf(cardDimensionList));
            //删除结构图样式中所有的 删除卡片维度不存在的行数据
            checkCardDimension(cardDimensionList);
            setMapDataForCustomControl("crtstydimension",numberList, initevents);
        } else {
            // With no dimension selected the control gets null data and every style row is
            // dropped, because no row can match a dimension anymore.
            setDataForCustomControl("crtstydimension",null, initevents);
            //清空卡片样式分录
            getModel().deleteEntryData("chartstyleentry");
        }
    }

    /**
     * 获取卡片维度信息
     * @return
     */
    private List<Map<String, Object>> getCardDimensionInfo() {
        DynamicObjectCollection rows = getModel().getDataEntity().getDynamicObjectCollection("crtstydimension");
        List<Map<String, Object>> cardDimensionList = new ArrayList<>();
        if (!HRObjectUtils.isEmpty(rows)){
            rows.forEach(row -> {
                Map<String, Object> cardDimensionMap = getDimensionMap(row);
                cardDimensionList.add(cardDimensionMap);
            });
        }
        return cardDimensionList;
    }

    /**
     * Element 1 of the multi-select row is the dimension object; its name falls back to the full
     * localized string when the current locale text is empty.
     */
    private Map<String, Object> getDimensionMap(DynamicObject row) {
        DynamicObject dynamicObject = (DynamicObject)row.get(1);
        //卡片维度信息
        Map<String, Object> cardDimensionMap = new HashMap<>();
        cardDimensionMap.put("carddimensionId", dynamicObject.getString("id"));
        //名称
        String localeValue = dynamicObject.getLocaleString("name").getLocaleValue();
        if (HRStringUtils.isEmpty(localeValue)) {
            cardDimensionMap.put("carddimensionName",dynamicObject.getLocaleString("name").toString());
        } else {
            cardDimensionMap.put("carddimensionName",localeValue);
        }
        return cardDimensionMap;
    }

    /**
     * 删除结构图样式中所有的 删除卡片维度不存在的行数据
     */
    private void checkCardDimension(List<String> cardDimensionList){
        // Compares each row's dimension id as a string against the list. Example: list ["5","12"]
        // with rows for dimensions 5, 7 and 12 deletes only the row for 7.
        DynamicObjectCollection cardStyleCollection = getModel().getEntryEntity("chartstyleentry");
        //从后往前遍历，删除行后不会跳过后续行
        int index = cardStyleCollection.size() - 1;
        while (index >= 0) {
            DynamicObject dynamicObject = ((DynamicObject) cardStyleCollection.get(index)).getDynamicObject("carddimension");
            String id = dynamicObject.getString("id");
            if (!cardDimensionList.contains(id)){
               getModel().deleteEntryRow("chartstyleentry", index);
            }
            index--;
        }
    }

    /**
     * 自定义控件自定义事件处理
     * @param args
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        // Only the "cardstyleselect" event is handled; its JSON argument must contain a numeric
        // carddimensionId, otherwise parsing throws.
        if (HRStringUtils.equals("cardstyleselect",args.getEventName())){
            String data = args.getEventArgs();
            Map map = (Map)JSONObject.parse(data);
            Long cardDimensionId = Long.parseLong(map.get("carddimensionId").toString());
            //弹出选择卡片样式
            showCardStyleVie(cardDimensionId);
            //隐藏启用和禁用按钮
            getView().setVisible(Boolean.FALSE, "bar_enable", "bar_disable");
        }
    }

    /**
     * 弹出卡片样式单据列表
     * @param cardDimensionId
     */
    private void showCardStyleVie(Long cardDimensionId) {
        // The picker is a modal single-select list F7. The bill shown depends on which chart style
        // form is open, so other form ids leave it unset. Rows are limited to permitted styles of
        // the given dimension that are enabled, ordered by number. The callback action id is the
        // dimension id as text, which lets closedCallBack tell style selections apart from the org
        // picker's "close" action.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_listf7");
        //单据ID
        String formId = getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals("homs_chartstyle",formId)){
            showParameter.setBillFormId("homs_cardstyle");
        }else if (HRStringUtils.equals("homs_position_chartstyle",formId)){
            showParameter.setBillFormId("homs_position_cardstyle");
        }
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        ListFilterParameter listFilterParameter = buildCardStyleFilter(cardDimensionId);
        showParameter.setListFilterParameter(listFilterParameter);
        //启用的数据
        QFilter enableFilter = new QFilter("enable","=","1");
        // The enabled condition is combined with the permission and dimension filter, and the
        // combined filter is set back on the parameter.
        listFilterParameter.setFilter(listFilterParameter.getFilter().and(enableFilter));
        listFilterParameter.setOrderBy("number asc");
        showParameter.setMultiSelect(false);
        showParameter.setCloseCallBack(new CloseCallBack(this,cardDimensionId.toString()));
        getView().showForm(showParameter);
    }

    /**
     * 给自定义控件设置数据
     * @param dataFlag
     * @param dataList
     * @param initevents 是否是初始化方法，是则设置卡片维度信息
     */
    private void setDataForCustomControl(String dataFlag, List<CardStyle> dataList, boolean initevents) {
        // Sends the payload as a map with data and flag. When initevents is true it also carries
        // the marker and the current dimension info, so the control gets the dimensions together
        // with the style list.
        CustomControl customControl = getView().getControl("customcontrolap");
        //发给前端三个参数，数据 +前端 业务标识 + 前端分开的参数
        Map<String, Object> data = new HashMap<>();
        data.put("data",dataList);
        data.put(FLAG,dataFlag);
        //初始化标记
        if (initevents) {
            data.put("initevents", initevents);
            data.put("cardDimensionInfo",getCardDimensionInfo());
        }
        customControl.setData(data);
    }

    /**
     * Sends one card style under the given flag with no init marker or dimension info; used after
     * a single style is picked.
     */
    private void setSingleDataForCustomControl(String dataFlag, CardStyle cardStyle) {
        CustomControl customControl = getView().getControl("customcontrolap");
        //发给前端三个参数，数据 +前端 业务标识 + 前端分开的参数
        Map<String, Object> data = new HashMap<>();
        data.put("data",cardStyle);
        data.put(FLAG,dataFlag);
        customControl.setData(data);
    }

    /**
     * Like setDataForCustomControl, but the data is the list of dimension id and name maps built
     * in afterCarddimensionChange.
     */
    private void setMapDataForCustomControl(String dataFlag, List<Map<String, Object>> dataList, boolean initevents) {
        CustomControl customControl = getView().getControl("customcontrolap");
        //发给前端三个参数，数据 +前端 业务标识 + 前端分开的参数
        Map<String, Object> data = new HashMap<>();
        data.put("data",dataList);
        data.put(FLAG,dataFlag);
        //初始化标记
        if (initevents) {
            data.put("initevents", initevents);
            data.put("cardDimensionInfo",getCardDimensionInfo());
        }
        customControl.setData(data);
    }

    /**
     * 操作前校验
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only save is checked. Because setCardStyleEntry keeps one row per dimension and
        // checkCardDimension removes rows for deselected ones, equal counts mean each dimension
        // has a style. Example: two dimensions but one style row cancels the save with an error.
        super.beforeDoOperation(args);
        //获取当前点击的按钮或菜单对象
        AbstractOperate operate = (AbstractOperate) args.getSource();
        //获取当前按钮或菜单的key
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("save",operateKey)){
            int entryCount = getModel().getEntryRowCount("chartstyleentry");
            DynamicObjectCollection cardDimension = getModel().getDataEntity().getDynamicObjectCollection("crtstydimension");
            int cardDimensionCount = cardDimension.size();
            if (cardDimensionCount != entryCount){
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("请添加卡片样式！", "OrgChartStyleEditPlugin_0",
                        "odc-homs-formplugin", new Object[0]));
                return;
            }

            //校验卡片样式是否被禁用
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("chartstyleentry");
            // Stops at the first row whose style is disabled ("0"), cancels the save and names
            // that row's dimension and style in the tip.
            for(DynamicObject entry : entryEntity) {
                if (HRStringUtils.equals("0",entry.getString("cardstyle.enable"))){
                    args.setCancel(true);
                    String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("%1$s卡片样式：“%2$s”已被禁用，请重新选择。", "OrgChartStyleEditPlugin_6",
                                    "odc-homs-formplugin", new Object[0]), entry.getString("carddimension.name"), entry.getString("cardstyle.name"));
                    getView().showTipNotification(message);
                    return;
                }
            }
        }
    }

    /**
     * 操作后保持前端状态及修改按钮显隐状态
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after each toolbar operation to adjust button visibility, view status and the
        // custom control; unlisted keys do nothing.
        super.afterDoOperation(args);
        //获取当前点击的按钮或菜单对象
        AbstractOperate operate = (AbstractOperate) args.getSource();
        //获取当前按钮或菜单的key
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            //新增适用组织
            case ORGTEAMADD:
                // Opens the applicable-org picker; its close action "close" routes the selection
                // to setChastyorgentry.
                showOrgTeamView();
                //隐藏启用和禁用按钮
                getView().setVisible(Boolean.FALSE, "bar_enable", "bar_disable");
                break;
            case "modify":
                getView().setVisible(Boolean.FALSE, "bar_enable", "bar_disable");
                //单据完成修改刷新自定义控件数据
                setDataForCustomControl("modify",null, false);
                break;
            // Buttons and status change here without checking the operation result, unlike the
            // disable branch.
            case "enable":
                //设置视图下的启用按钮隐藏
                getView().setVisible(Boolean.FALSE, "bar_enable");
                //设置视图下的禁用和修改按钮显示
                getView().setVisible(Boolean.TRUE, "bar_disable", "bar_modify");
                getView().setStatus(OperationStatus.VIEW);
                getView().updateView();
                break;
            case "disable":
                // Only a successful disable swaps the buttons and returns to view status.
                if (args.getOperationResult() != null){
                    boolean success = args.getOperationResult().isSuccess();
                    if (success){
                        //设置视图下的禁用和修改按钮隐藏
                        getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
                        //设置视图下的启用按钮显示
                        getView().setVisible(Boolean.TRUE, "bar_enable");
                        //修改视图状态
                        getView().setStatus(OperationStatus.VIEW);
                    }
                }
                break;
            // Both keys restore the status the form was opened with, since earlier steps may have
            // forced view status.
            case "save":
            case "adminorgdeleteentry":
                //恢复表单打开时的视图状态
                OperationStatus status = getView().getFormShowParameter().getStatus();
                LOG.info("adminorgdeleteentry" + status.toString());
                getView().setStatus(status);
                break;
            default:
                break;
        }
    }

    /**
     * 显示业务组信息
     */
    private void showOrgTeamView() {
        // Modal list F7 of admin org teams with a select button and no title, filtered by
        // setListFilter; action id "close" marks its callback.
        ListShowParameter showParameter = new ListShowParameter();
        // 以模态方式打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 列表F7的formId：bos_listf7；
        showParameter.setFormId("bos_listf7");
        // 业务单据Id；
        showParameter.setBillFormId("haos_adminorgteam");
        //弹出框
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        // 用于设置是否显示‘选择’按钮，本例显示。默认不显示；
        showParameter.setLookUp(true);
        // 不显示标题
        showParameter.setShowTitle(false);
        //创建弹出窗口显示caption名称
        showParameter.setCaption(ResManager.loadKDString("适用组织", "OrgChartStyleEditPlugin_4",
                "odc-homs-formplugin", new Object[0]));
        ListFilterParameter listFilterParameter = setListFilter();
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        // 打开列表界面
        getView().showForm(showParameter);
    }

    /**
     * Permitted orgs (see buildAdminOrgFilter), excluding orgs already in the applicable-org entry
     * and limited to enabled ones.
     */
    private ListFilterParameter setListFilter() {
        ListFilterParameter listFilterParameter = new ListFilterParameter();

        // The remaining conditions are added onto this filter with and().
        QFilter qFilter = buildAdminOrgFilter("id");
        //去掉已选组织
        QFilter selectedOrgFilter = buildSelectedFilter("chastyorgentry", "adminorg");
        qFilter.and(selectedOrgFilter);

        QFilter enable = new QFilter("enable", "=", "1");
        qFilter.and(enable);
        listFilterParameter.setFilter(qFilter);
        return listFilterParameter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Saved records (nonzero id) open in view status. A copy replays its card styles to the
        // control with flag "copy".
        super.beforeBindData(e);
        //已保存的单据设为查看状态
        Long id = getModel().getDataEntity().getLong("id");
        if (id != 0) {
            getView().setStatus(OperationStatus.VIEW);
        }
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        if (iscopy != null && iscopy){
            //复制时将卡片样式回显到自定义控件
            setCardStyleToCustom("copy");
        }
        // The auto-seed flag is "1" only for a new record not opened as a copy; copies and saved
        // records get "0".
        if (id == 0 && iscopy == null){
            getPageCache().put(ORGTEAMTOENTRY,"1");
        }else {
            getPageCache().put(ORGTEAMTOENTRY,"0");
        }
        // Clears the changed mark so the setup done during binding is not counted as user edits.
        getModel().setDataChanged(false);

    }

    /**
     * Rebuilds the cached dimension id text from the dimension field. The cache is written inside
     * the loop, so with no dimension selected nothing is written and any earlier value remains.
     */
    private void setCardDimensionCache() {
        DynamicObjectCollection rows = getModel().getDataEntity().getDynamicObjectCollection("crtstydimension");
        List<String> cardDimension = new ArrayList<>();
        rows.forEach(row -> {
            DynamicObject dynamicObject = (DynamicObject)row.get(1);
            cardDimension.add(dynamicObject.get("id").toString());
            getPageCache().put("carddimensionlist", String.valueOf(cardDimension));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // Button state and style replay run after binding, once the record data is loaded.
        super.afterBindData(e);
        setBillStatus();
    }

    /**
     * 设置单据初始状态
     */
    private void setBillStatus(){
        // Only saved records are handled. An enabled record hides Enable; otherwise Disable and
        // Modify are hidden. Preset records also hide Disable and Modify whatever their state,
        // then saved styles are sent to the control.
        Long id = getModel().getDataEntity().getLong("id");
        if (id != 0){
            //如果不是新建单据则设置为查看状态
            getView().setStatus(OperationStatus.VIEW);
            String enable = getModel().getDataEntity().getString("enable");
            if (HRStringUtils.equals("1",enable)) {
                getView().setVisible(Boolean.FALSE, "bar_enable");
            } else {
                getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
            }
            //系统预置数据隐藏禁用和修改按钮
            Boolean isSysPreset = getModel().getDataEntity().getBoolean("issyspreset");
            if (isSysPreset){
                getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
            }

            //设置自定义控件回显card卡片样式
            setCardStyleToCustom("initialize");
        }

    }

    /**
     * Collects style ids in entry row order, loads them in one call, then rebuilds the list in
     * that same order, so the control gets styles matching the rows. The init payload includes
     * dimension info, and the dimension cache is refreshed even when there are no style rows.
     */
    private void setCardStyleToCustom(String event) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("chartstyleentry");
        if (entryEntity != null && entryEntity.size() > 0){
            List<String> cardStyleList = new ArrayList<>();
            entryEntity.forEach(entry -> {
                cardStyleList.add(entry.getDynamicObject("cardstyle").getString("id"));
            });
            Map<String, CardStyle> longCardStyleMap = OrgChartServiceHelper.toCardStyle(cardStyleList);
            List<CardStyle> cardStyles = new ArrayList<>();
            cardStyleList.forEach(card->{
                cardStyles.add(longCardStyleMap.get(card));
            });
            setDataForCustomControl(event, cardStyles, true);
        }
        setCardDimensionCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for a new record. Unless it is a copy, both entries are cleared. The dimension
        // field is always reset to one default id chosen by form id; another form id yields an
        // empty array, which clears the style entry.
        long id = getModel().getDataEntity().getLong("id");
        if (id == 0){
            Boolean iscopy = (Boolean)getView().getFormShowParameter().getCustomParam("iscopy");
            if (iscopy == null || !iscopy){
                getModel().deleteEntryData("chastyorgentry");
                getModel().deleteEntryData("chartstyleentry");
            }
            List<Long> cardDimensionList = new ArrayList<>();

            String formId = getView().getFormShowParameter().getFormId();
            if (HRStringUtils.equals("homs_chartstyle",formId)){
                cardDimensionList.add(1010l);
            }else if (HRStringUtils.equals("homs_position_chartstyle",formId)){
                cardDimensionList.add(1110l);
            }
            //默认卡片维度
            getModel().setValue("crtstydimension", cardDimensionList.toArray());
            //按卡片维度初始化自定义控件
            afterCarddimensionChange(true);
        }
    }

    /**
     * 所属组织和适用组织字段注册F7事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Both org fields route their F7 lookups through beforeF7Select on this plugin.
        super.registerListener(e);
        // 绑定所属组织和适用组织字段
        BasedataEdit orgTeam = getView().getControl("orgteam");
        BasedataEdit adminOrg = getView().getControl("adminorg");
        orgTeam.addBeforeF7SelectListener(this);
        adminOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both fields switch to the list F7 form and set a caption. The owning org list shows only
        // permitted orgs, while the applicable org list also hides orgs already in the entry.
        ListShowParameter listShowParameter;
        //标识符
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "orgteam":
                listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setFormId("bos_listf7");
                QFilter orgTeamFilter = buildAdminOrgFilter("id");
                setListShowFilter(beforeF7SelectEvent, orgTeamFilter);
                //创建弹出窗口
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所属组织", "OrgChartStyleEditPlugin_3",
                        "odc-homs-formplugin", new Object[0]));
                break;
            case "adminorg":
                listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setFormId("bos_listf7");
                QFilter adminOrgFilter = buildAdminOrgFilter("id");

                //去掉已选组织
                QFilter selectedOrgFilter = buildSelectedFilter("chastyorgentry", "adminorg");
                adminOrgFilter.and(selectedOrgFilter);

                setListShowFilter(beforeF7SelectEvent, adminOrgFilter);
                //创建弹出窗口
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("适用组织", "OrgChartStyleEditPlugin_4",
                        "odc-homs-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the list's existing filter with the given one rather than adding to it.
     */
    private void setListShowFilter(BeforeF7SelectEvent beforeF7SelectEvent,QFilter qFilter) {
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Collects the ids of the given base data field across all entry rows, skipping empty values.
     * Example: rows holding org 3, org 8 and an empty cell give "id not in {3, 8}".
     */
    private QFilter buildSelectedFilter(String entry,String field) {
        DynamicObjectCollection collection = getModel().getEntryEntity(entry);
        Set<Long> idSet = new HashSet<>();
        collection.stream().forEach(
                dy -> {
                    DynamicObject data = (DynamicObject)dy.getDynamicObject(field);
                    if (!HRObjectUtils.isEmpty(data)) {
                        Long id = data.getLong("id");
                        idSet.add(id);
                }
        });
        QFilter qFilter = new QFilter("id", "not in", idSet);
        return qFilter;
    }

    /**
     * Permitted style ids come as strings and are parsed to longs, so a non-numeric id throws. The
     * result keeps only styles that are both permitted and belong to the requested dimension.
     */
    private ListFilterParameter buildCardStyleFilter(Long cardDimesion) {
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 获取权限内的卡片样式
        OrgChartBase chartBase = new OrgChartBase();
        Set<String> cardStyleIds = OrgChartServiceHelper.getCardStyleIds(chartBase.getPermOrgResultWithSub(this, getView()));
        List<Long> cardStyleIdList = cardStyleIds.stream()
                .map(Long::parseLong).collect(Collectors.toList());
        LOG.info("buildCardStyleFilter:" + cardStyleIds.toString());
        QFilter adminOrgFiltr = new QFilter("id", "in", cardStyleIdList);
        QFilter cardDimensionFilter = new QFilter("carddimension", "=", cardDimesion);
        adminOrgFiltr.and(cardDimensionFilter);
        listFilterParameter.setFilter(adminOrgFiltr);
        return listFilterParameter;
    }

    /**
     * Starts from org ids permitted for chart styles. If the HR permission result does not grant
     * all orgs, rows must also have their org field among the permitted orgs.
     */
    private QFilter buildAdminOrgFilter(String field) {
        // 获取当前登录用户在当前api下的权限内的组织
        OrgChartBase chartBase = new OrgChartBase();
        List<Long> orgIds = chartBase.getStylePermOrgIds(this);
        LOG.info("buildAdminOrgFilter" + orgIds.toString());
        QFilter orgTeamIdFilter = new QFilter(field, "in", orgIds);
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        if (!permOrg.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org", "in", permOrg.getHasPermOrgs());
            orgTeamIdFilter.and(orgFilter);
        }
        return orgTeamIdFilter;
    }

    /**
     * Restores the opening status first, since the picker flow may have hidden buttons or changed
     * status. Action "close" means the org picker. Any other action is treated as a style pick
     * when its id text occurs in the cached dimension text; this is a plain substring test.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String carddimensionlist = getPageCache().get("carddimensionlist");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        getView().setStatus(status);

        //适用组织列表关闭时返回选中的行
        if (HRStringUtils.equals("close",closedCallBackEvent.getActionId())){
            // An empty or null return, as when the picker is cancelled, leaves the entry
            // unchanged.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                setChastyorgentry(selectedRows);
            }
        }else if (!HRStringUtils.isEmpty(carddimensionlist) && carddimensionlist.contains(closedCallBackEvent.getActionId())){
            //卡片样式
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (selectedRows != null && selectedRows.size() > 0) {
                // The style picker is single-select, so only the first returned row's primary key
                // is used.
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                String cardStyleId = listSelectedRow.getPrimaryKeyValue().toString();
                setCardStyleEntry(cardStyleId,closedCallBackEvent.getActionId());
                List<String> list = new ArrayList<>();
                list.add(cardStyleId);
                Map<String, CardStyle> longCardStyleMap = OrgChartServiceHelper.toCardStyle(list);
                // Sends only the newly chosen style to the control under flag "cardstyle".
                setSingleDataForCustomControl("cardstyle",longCardStyleMap.get(cardStyleId));
            }
        }
    }

    /**
     * Creates one applicable org row per selected list row, all in one batch inside beginInit and
     * endInit, then refreshes the entry view explicitly.
     */
    private void setChastyorgentry(ListSelectedRowCollection selectedRows) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        selectedRows.forEach(selectRow -> {
            vs.addField("adminorg", new Object[] {selectRow});
        } );
        model.batchCreateNewEntryRow("chastyorgentry", vs);
        model.endInit();
        getView().updateView("chastyorgentry");
        //已有适用组织，所属组织变化时不再自动写入分录
        getPageCache().put(ORGTEAMTOENTRY,"0");
    }

    /**
     * Keeps one style row per dimension: an existing row for the dimension is updated, otherwise a
     * row is appended. Example: rows for dimensions 5 and 7 with action id "9" append row 2 with
     * dimension 9. The action id must be numeric for Long.parseLong.
     */
    private void setCardStyleEntry(String cardStyleId,String actionId) {
        DynamicObjectCollection collection = getModel().getEntryEntity("chartstyleentry");
        if (collection != null && collection.size() > 0 ){
            // Row count taken before the append is the index the new row gets.
            int rowCount = collection.getRowCount();
            //判断卡片维度存不存在 存在就更新卡片样式
            int index = getCardStyleIndex(collection, actionId);
            if (index == -1) {
                getModel().createNewEntryRow("chartstyleentry");
                getModel().setValue("cardstyle", cardStyleId,rowCount);
                getModel().setValue("carddimension", Long.parseLong(actionId),rowCount);
            } else {
                getModel().setValue("cardstyle", cardStyleId,index);
                getModel().setValue("carddimension", Long.parseLong(actionId),index);
            }
        }else {
            getModel().createNewEntryRow("chartstyleentry");
            getModel().setValue("cardstyle", cardStyleId,0);
            getModel().setValue("carddimension", Long.parseLong(actionId),0);
        }

    }

    /**
     * Returns the index of the first row whose dimension id text equals the action id, or -1 when
     * no row matches.
     */
    private int getCardStyleIndex(DynamicObjectCollection collection,String actionId) {
        for (int index = 0; index < collection.size(); index++) {
            DynamicObject cardDy = (DynamicObject) collection.get(index);
            DynamicObject carDimensionDy = cardDy.getDynamicObject("carddimension");
            String cardDimensionId = carDimensionDy.getString("id");
            if (HRStringUtils.equals(actionId, cardDimensionId)) {
                return index;
            }
        }
        return -1;
    }

}
