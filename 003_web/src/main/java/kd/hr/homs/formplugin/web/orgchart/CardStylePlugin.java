/*
 * Drives a card style form that has card content rows (cardentryentity), applicable organisation
 * rows (orgentryentity), an owning organisation and a card dimension. Layout is edited in the
 * custom control "customcontrolap": the plugin sends it maps keyed by code, operate, fields, list,
 * template and carddimension, and it answers through customEvent, whose "save" event rewrites the
 * card rows. Page cache keys orgteamtoentry, oldCarddimension, isHadContent and edit carry state
 * between events. A dimension change on a form with content shows a confirm box, and
 * confirmCallBack then either clears the rows or restores the previous dimension. Toolbar
 * visibility and view status are set again after each operation.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.StringUtils;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.model.CardConfig;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;

/**
 * 描述 卡片样式
 *
 */
public class CardStylePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * log
	 */
	private static final Log LOG = LogFactory.getLog(CardStylePlugin.class);

	private static final String BELONGS_ADMINORG = "adminorg";

	private static final String APPLY_ADMINORG = "adminorgid";

	private static final String CARDCONTENTID = "cardcontentid";

	private static final String ORGENTRYENTITY = "orgentryentity";

	private static final String CARDENTRYENTITY = "cardentryentity";

	/**
	 * Style ids that setStatus treats as fixed, together with 1004 to 1009, and that
	 * setCardimensionInfo loads as templates when the dimension id is 1010.
	 */
	private static final String TEMPLATE_ONE = "1001";

	private static final String TEMPLATE_TWO = "1002";

	private static final String TEMPLATE_THREE = "1003";

	/**
	 * Page cache key. "1" lets picking the owning organisation create the first applicable org
	 * row. It is set to "0" once that row is created or rows come from the list picker.
	 */
	private static final String ORGTEAMTOENTRY = "orgteamtoentry";

	/**
	 * Used only by setDataForCustomControl to add a random offset to the "time" value.
	 */
	private SecureRandom ranGen = new SecureRandom();


	/**
	 * For a new form the caption is a fixed text. For an edit, the style's name is read by the
	 * show parameter's pkId and formatted into the caption. Other statuses keep the default
	 * caption.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		if (OperationStatus.ADDNEW == e.getFormShowParameter().getStatus()) {
			e.getFormShowParameter()
					.setCaption(ResManager.loadKDString("新增卡片样式", "CardStylePlugin_2", "odc-homs-formplugin", new Object[0]));
		} else if (OperationStatus.EDIT == e.getFormShowParameter().getStatus()) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
			DynamicObject dy = helper.queryOne("name", ((BaseShowParameter) e.getSource()).getPkId());
			String message = String.format(Locale.ROOT,
					ResManager.loadKDString("卡片样式-%s", "CardStylePlugin_8", "odc-homs-formplugin", new Object[0]),
					dy.getString("name"));
			e.getFormShowParameter().setCaption(message);
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both organisation F7 fields go to beforeF7Select in this class, and clicks on the org
		// entry toolbar go to itemClick.
		BasedataEdit fieldEdit = this.getView().getControl(BELONGS_ADMINORG);
		fieldEdit.addBeforeF7SelectListener(this);
		BasedataEdit adminorgscopeEdit = this.getView().getControl(APPLY_ADMINORG);
		adminorgscopeEdit.addBeforeF7SelectListener(this);
		Toolbar orgtoolbar = this.getView().getControl("orgadvcontoolbarap");
		orgtoolbar.addItemClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// An id of 0 means the record is not saved yet, so the control gets a fresh template
		// payload rather than saved rows.
		Long pkValue = this.getModel().getDataEntity().getLong("id");
		if (pkValue.longValue() == 0) {
			setCardStyleTemplate();
		}
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
		Boolean iscopy = (Boolean)((BaseView)e.getSource()).getFormShowParameter().getCustomParam("iscopy");
		// Automatic org row creation is allowed only for an unsaved form that was not opened as a
		// copy. Saved records and copies start with "0".
		if (pkValue.longValue() == 0 && iscopy == null) {
			getPageCache().put(ORGTEAMTOENTRY, "1");
		} else {
			getPageCache().put(ORGTEAMTOENTRY, "0");
		}
		//复制
		if (isCopy(iscopy)) {
			return;
		}

		// A saved record opens read-only and the control is locked. When it has no card rows, only
		// the locked field list is sent, without list or template.
		if (pkValue > 0) {
			this.getView().setStatus(OperationStatus.VIEW);
			Map<String, Object> data = new HashMap<>();
			data.put("code", "200");
			data.put("type", "Initialize");
			data.put("operate", "lock");
			List<CardConfig> fields = getCardconfig();
			data.put("fields", fields);
			data.put("initevents", true);
			List<CardStyleField> list = getCardStyleFieldData();
			if (list.isEmpty()) {
				setViewToCustomControl("lock");
				return;
			}
			data.put("list", list);
			setCardimensionInfo(data);
			setDataForCustomControl(data, null);
		}
		// Clears the model's changed flag after this loading work.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Runs only for saved records. Save is always hidden. Fixed ids lose enable, disable and
	 * modify. Otherwise, if the enable value is "1", disable is shown and enable hidden; for any
	 * other value enable is shown and disable and modify are hidden.
	 */
	private void setStatus() {
		String cardStyleId = getModel().getDataEntity(true).getString("id");
		getView().setVisible(Boolean.FALSE, "bar_save");
		List<String> defaultPositonIds = Arrays.asList("1007", "1008", "1009", "1004", "1005", "1006");
		if (Arrays.asList(TEMPLATE_ONE, TEMPLATE_TWO, TEMPLATE_THREE).contains(cardStyleId)
				|| defaultPositonIds.contains(cardStyleId)) {
			getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify", "bar_enable");
		} else {
			if ("1".equals(getModel().getDataEntity(true).getString("enable"))) {
				getView().setVisible(Boolean.TRUE, "bar_disable");
				getView().setVisible(Boolean.FALSE, "bar_enable");
			} else {
				getView().setVisible(Boolean.TRUE, "bar_enable");
				getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
			}
		}
	}

	/**
	 * 复制打开时解锁卡片维度并初始化自定义控件
	 *
	 * @param iscopy
	 * @return 是否为复制
	 */
	private boolean isCopy(Boolean iscopy) {
		// A null iscopy parameter counts as not a copy; only an explicit true takes this branch.
		if (iscopy != null && iscopy) {
			getView().setEnable(Boolean.TRUE, "carddimension");
			setDataToCustomControl();
			this.getModel().setDataChanged(false);
			return true;
		}
		return false;
	}

	/**
	 * Builds the same payload as the saved-record branch of beforeBindData but with operate
	 * "unlock", so the copied layout can be edited. With no card rows it falls back to
	 * setViewToCustomControl("unlock").
	 */
	private void setDataToCustomControl() {
		Map<String, Object> data = new HashMap<>();
		data.put("code", "200");
		data.put("type", "Initialize");
		data.put("operate", "unlock");
		List<CardConfig> fields = getCardconfig();
		data.put("fields", fields);
		List<CardStyleField> list = getCardStyleFieldData();
		if (list.isEmpty()) {
			setViewToCustomControl("unlock");
			return;
		}
		data.put("list", list);
		data.put("initevents", true);
		setCardimensionInfo(data);
		setDataForCustomControl(data, null);
	}

	/**
	 * Sends a payload with no "type" or "list", only the operate flag and the enabled field list.
	 * Dimension and template data are added only for "unlock", so a locked control gets neither.
	 */
	private void setViewToCustomControl(String operate) {
		Map<String, Object> data = new HashMap<>();
		data.put("code", "200");
		data.put("operate", operate);
		List<CardConfig> fields = getCardconfig();
		data.put("fields", fields);
		if (HRStringUtils.equals("unlock", operate)) {
			setCardimensionInfo(data);
		}
		setDataForCustomControl(data, null);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 删除空行
		deleteBlankRow(CARDENTRYENTITY, CARDCONTENTID);
		deleteBlankRow(ORGENTRYENTITY, APPLY_ADMINORG);

		Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
		// setStatus is applied to saved records only; new and copied forms keep their default
		// toolbar.
		if (pkValue > 0) {
			setStatus();
		}
	}

	/**
	 * Turns each card row, in entry order, into a CardStyleField through OrgChartServiceHelper and
	 * passes the form-level contentadaptation flag to every row as 1 or 0. The result is empty
	 * when there are no rows.
	 */
	private List<CardStyleField> getCardStyleFieldData() {
		List<CardStyleField> list = new ArrayList<>();
		int contentadaptation = this.getModel().getDataEntity(true).getBoolean("contentadaptation") ? 1 : 0;
		DynamicObjectCollection cardentryentity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(CARDENTRYENTITY);
		cardentryentity.stream().forEach(card -> {
			CardStyleField cardStyleField = OrgChartServiceHelper.getCardStyleField(contentadaptation, card);
			list.add(cardStyleField);
		});
		return list;
	}

	/**
	 * 描述 属性值改变时触发
	 *
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		//卡片维度
		if ("carddimension".equals(name)) {
			// processCardDimention returns true when it finished the change itself. Either way, no
			// later check matches the "carddimension" name.
			if (processCardDimention(e, name)) {
				return;
			}
		}

		//所属组织
		if (HRStringUtils.equals(BELONGS_ADMINORG, name)) {
			String orgteamToEntry = getPageCache().get(ORGTEAMTOENTRY);
			// Auto-fill happens once. It needs the cache flag set to "1", an owning organisation
			// chosen and an empty org entry. It then creates row 0 with the same organisation and
			// sets the flag to "0".
			if (HRStringUtils.isNotEmpty(orgteamToEntry) && HRStringUtils.equals("1", orgteamToEntry)) {
				DynamicObject orgTeam = getModel().getDataEntity().getDynamicObject(BELONGS_ADMINORG);
				DynamicObjectCollection orgentryentity = getModel().getEntryEntity(ORGENTRYENTITY);
				if (!HRObjectUtils.isEmpty(orgTeam) && orgentryentity.size() == 0) {
					getModel().createNewEntryRow(ORGENTRYENTITY);
					getModel().setValue(APPLY_ADMINORG, orgTeam, 0);
					getPageCache().put(ORGTEAMTOENTRY, "0");
				}
			}
		}
	}

	/**
	 * 卡片维度变更处理，已有卡片内容时弹出确认框
	 * @param e
	 */
	private boolean processCardDimention(PropertyChangedArgs e, String name) {
		ChangeData[] changeSet = e.getChangeSet();
		// oldCarddimension is cached only when the confirm box is shown. If the new value equals
		// it, this change is the rollback done by confirmCallBack on cancel, so the cache entry is
		// removed and nothing is sent to the control.
		String oldCarddimension = getPageCache().get("oldCarddimension");
		if (oldCarddimension != null
				&& oldCarddimension.equals(((DynamicObject) changeSet[0].getNewValue()).getString("id"))) {
			getPageCache().remove("oldCarddimension");
			return true;
		}
		// The prompt is shown only when there was a previous dimension, card rows exist, and the
		// control has not reported isHadContent as "0". The model already holds the new dimension
		// until the user answers.
		if (changeSet[0].getOldValue() != null && !getModel().getDataEntity(true)
				.getDynamicObjectCollection(CARDENTRYENTITY).isEmpty() && !"0".equals(getPageCache().get("isHadContent"))) {
			//提示确认框
			if ("carddimension".equals(name)) {
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("del_cardcontent", this);
				getPageCache().put("oldCarddimension",
						((DynamicObject) changeSet[0].getOldValue()).getString("id"));
				getView().showConfirm(ResManager.loadKDString("若更换卡片维度, 已选择的字段将被清空, 请确认是否继续", "CardStylePlugin_1", "odc-homs-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, confirmCallBackListener);
			}

			return false;

		}
		// With no content to lose, the control is reset for the new dimension at once.
		chageCardDimension();
		return true;
	}

	/**
	 * Same payload as chageCardDimension plus "initevents", and it is used only when a new record
	 * is created.
	 */
	private void setCardStyleTemplate() {
		Map<String, Object> data = new HashMap<>();
		data.put("reset", Boolean.TRUE);
		data.put("code", "200");
		List<CardConfig> fields = getCardconfig();
		data.put("fields", fields);
		data.put("operate", "cardcontentid");
		data.put("initevents", true);
		setCardimensionInfo(data);
		setDataForCustomControl(data, null);

	}

	/**
	 * 写入卡片维度信息及对应的模板样式
	 *
	 * @param data
	 */
	private void setCardimensionInfo(Map<String, Object> data) {
		DynamicObject cardDimension = this.getModel().getDataEntity()
				.getDynamicObject("carddimension");
		if(!HRObjectUtils.isEmpty(cardDimension)) {
			Map<String, Object> cardDimensionMap = new HashMap<>();
			cardDimensionMap.put("carddimensionid", cardDimension.getLong("id"));
			cardDimensionMap.put("carddimensionname", cardDimension.getString("name"));
			Map<String, CardStyle> templateMap = new HashMap<>();
			if (HRStringUtils.equals("1010", cardDimension.getString("id"))) {
				templateMap = OrgChartServiceHelper
						.toCardStyle(Arrays.asList(TEMPLATE_ONE, TEMPLATE_TWO, TEMPLATE_THREE));
			} else if (HRStringUtils.equals("1110", cardDimension.getString("id"))) {
				templateMap = OrgChartServiceHelper.toCardStyle(
						Arrays.asList("1007", "1008"));
			}
			data.put("template", templateMap);
			data.put("carddimension", cardDimensionMap);
		}




	}

	/**
	 * Resets the control for the current dimension: "reset" true, that dimension's enabled fields
	 * and its templates, but no "list", so no rows are sent.
	 */
	private void chageCardDimension() {
		Map<String, Object> data = new HashMap<>();
		data.put("reset", Boolean.TRUE);
		data.put("code", "200");
		List<CardConfig> fields = getCardconfig();
		data.put("fields", fields);
		data.put("operate", "cardcontentid");
		setCardimensionInfo(data);
		setDataForCustomControl(data, null);
	}



	/**
	 * 根据实体行数返回对应行数组
	 *
	 * @param rowCount
	 *            实体行数
	 * @return
	 */
	private int[] getIntArray(int rowCount) {
		int[] intArray = new int[rowCount];
		for (int rowI = 0; rowI < intArray.length; ++rowI) {
			intArray[rowI] = rowI;
		}
		return intArray;
	}

	/**
	 * 删除分录中关键字段为空的行
	 *
	 * @param entryentity
	 * @param keyproperty
	 */
	private void deleteBlankRow(String entryentity, String keyproperty) {
		DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true)
				.getDynamicObjectCollection(entryentity);
		int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryentity);
		//当前行为空行
		if (CollectionUtils.isEmpty(dynamicObjectCollection) && entryCurrentRowIndex > 0) {
			this.getModel().deleteEntryRow(entryentity, entryCurrentRowIndex);
		} else {
			// Walks from the last row down, so a deletion cannot shift a row that has not been
			// checked yet. With rows 0 to 3 where 1 and 3 are blank, 3 is removed and then 1, and
			// row 2 is kept. A row is blank when its reference is null or has id 0.
			for (int index = dynamicObjectCollection.size() - 1; index >= 0; index--) {
				DynamicObject dy = (DynamicObject) dynamicObjectCollection.get(index);
				if (dy.getDynamicObject(keyproperty) == null || dy.getLong(keyproperty + ".id") == 0) {
					this.getModel().deleteEntryRow(entryentity, index);
				}
			}
		}
	}

	/**
	 * 描述 F7弹出前触发
	 *
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		// Both organisation pickers use bos_listf7 and the permission filter. The applicable org
		// picker also leaves out organisations already in the org entry.
		if (BELONGS_ADMINORG.equals(key)) {// 所属组织权限
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setFormId("bos_listf7");
			beforeF7SelectEvent.getCustomQFilters().add(getPermFilter());
			beforeF7SelectEvent.getFormShowParameter()
					.setCaption(ResManager.loadKDString("所属组织", "CardStylePlugin_6", "odc-homs-formplugin", new Object[0]));
		} else if (APPLY_ADMINORG.equals(key)) {// 适用组织权限
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setFormId("bos_listf7");
			beforeF7SelectEvent.getFormShowParameter()
					.setCaption(ResManager.loadKDString("适用组织", "CardStylePlugin_7", "odc-homs-formplugin", new Object[0]));
			QFilter permFilter = getPermFilter();
			QFilter orgIdFilter = getAlreadyChooseOrg();
			beforeF7SelectEvent.getCustomQFilters().add(permFilter);
			beforeF7SelectEvent.getCustomQFilters().add(orgIdFilter);
		}
	}

	/**
	 * 获取权限过滤条件
	 * 
	 * @return
	 */
	private QFilter getPermFilter() {
		// Allowed ids come from OrgChartBase.getStylePermOrgIds. If the user lacks all-org
		// permission, the result is also narrowed by the "org" field to the HR permitted
		// organisations.
		OrgChartBase helper = new OrgChartBase();
		List<Long> permOrgs = helper.getStylePermOrgIds(this);
		QFilter permFilter = new QFilter("id", "in", permOrgs);
		HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
		if (!permOrg.hasAllOrgPerm()) {
			QFilter orgFilter = new QFilter("org", "in", permOrg.getHasPermOrgs());
			permFilter = permFilter.and(orgFilter);
		}
		return permFilter;
	}

	/**
	 * 描述 操作执行前触发
	 * 
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())) {
			// Rebuilds "displayfield" from the card rows on every save, one element per row with
			// a new pkid of its own. With no card rows the save is cancelled with a tip.
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(CARDENTRYENTITY);
			DynamicObjectType dynamicObjectType = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("displayfield").getDynamicObjectType();
			DynamicObjectCollection displayfield = new DynamicObjectCollection();
			dynamicObjectCollection.forEach(dy -> {
				DynamicObject cardcontentness = new DynamicObject(dynamicObjectType);
				// Each element gets a new pkid for the displayfield row type and holds both the
				// card content object and its id.
				cardcontentness.set("pkid", ORM.create().genLongId(dynamicObjectType));
				cardcontentness.set("fbasedataid", dy.getDynamicObject(CARDCONTENTID));
				cardcontentness.set("fbasedataid_id", dy.getLong(CARDCONTENTID + ".id"));
				displayfield.add(cardcontentness);
			});
			if (!displayfield.isEmpty()) {
				this.getModel().setValue("displayfield", displayfield);
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("卡片内容不能为空，请检查。", "CardStylePlugin_9", "odc-homs-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}else if ("modify".equals(operate.getOperateKey())) {
			// validateCardStyleIsUsing shows its own error, so here the modify operation is only
			// cancelled.
			boolean isUsing = validateCardStyleIsUsing();
			if(isUsing){
				args.setCancel(true);
			}
		}

	}

	/**
	 * 描述 工具栏按钮点击
	 *
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// Opens a modal multi-select list of haos_adminorgteam limited to permitted, not yet
		// chosen and enabled organisations. The selection returns through closedCallBack under
		// showOrgCallbackId.
		if("tb_neworgentry".equals(itemKey)) {
			QFilter permFilter = getPermFilter();
			QFilter idFilter = getAlreadyChooseOrg();
			List<QFilter> filters = new ArrayList<>();
			filters.add(permFilter);
			filters.add(idFilter);
			filters.add(new QFilter("enable", "=", "1"));
			ListShowParameter listShowParameter = getF7ListShowParameter("haos_adminorgteam", "bos_listf7",
					filters, "showOrgCallbackId");
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * 排除已选择的适用组织
	 *
	 * @return
	 */
	private QFilter getAlreadyChooseOrg() {
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(ORGENTRYENTITY);
		// Collects the organisation id of each org entry row, in row order, for the "not in"
		// filter.
		List<Long> ids = (List<Long>) dynamicObjectCollection.stream().map(dy -> {
			return dy.getLong(APPLY_ADMINORG + ".id");
		}).collect(Collectors.toList());

		QFilter idFilter = new QFilter("id", "not in", ids);
		return idFilter;
	}

	/**
	 * Sets up a 900x600 modal lookup list with multiple selection and no title. Filters are
	 * applied only when the list is non-empty, and closing calls back this plugin with callBackId.
	 */
	private ListShowParameter getF7ListShowParameter(String billFormId, String formId, List<QFilter> filters,
			String callBackId) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setMultiSelect(true);
		listShowParameter.setBillFormId(billFormId);
		listShowParameter.setFormId(formId);
		OpenStyle style = new OpenStyle();
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("900px");
		cssValue.setHeight("600px");
		style.setInlineStyleCss(cssValue);
		style.setShowType(ShowType.Modal);
		listShowParameter.setOpenStyle(style);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);
		listShowParameter.setCaption(ResManager.loadKDString("适用组织", "CardStylePlugin_7", "odc-homs-formplugin", new Object[0]));
		if (filters != null && !filters.isEmpty()) {
			listShowParameter.getListFilterParameter().setQFilters(filters);
		}
		listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
		return listShowParameter;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the org picker callback is handled; other action ids are ignored.
		switch (actionId) {
			case "showOrgCallbackId":
				fillEntryentity(closedCallBackEvent, APPLY_ADMINORG, ORGENTRYENTITY);
				break;
			default:
				break;
		}
	}

	private void fillEntryentity(ClosedCallBackEvent closedCallBackEvent, String fieldkey, String entryentity) {

		// Return data is null when the picker closes without a selection, and then nothing
		// changes.
		if (closedCallBackEvent.getReturnData() != null) {
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// 新录入一行。
			model.beginInit();
			TableValueSetter vs = new TableValueSetter();
			listSelectedRows.stream().forEach(selectedRow -> vs.addField(fieldkey, selectedRow));
			model.batchCreateNewEntryRow(entryentity, vs);
			model.endInit();
			getView().updateView(entryentity);
			// Rows were added by hand, so choosing the owning organisation later must not add
			// another one.
			getPageCache().put(ORGTEAMTOENTRY, "0");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		if (event.getCallBackId().equals("del_cardcontent")) {
			int result = event.getResult().getValue();
			// Confirm: all card rows are deleted, the control is reset for the new dimension, and
			// isHadContent "0" stops a second prompt. The rollback marker is removed because no
			// rollback will follow.
			if (result == MessageBoxResult.Yes.getValue()) {
				int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(CARDENTRYENTITY).size();
				getModel().deleteEntryRows(CARDENTRYENTITY, getIntArray(size));
				chageCardDimension();
				getPageCache().put("isHadContent", "0");
				getPageCache().remove("oldCarddimension");
				getView().updateView(CARDENTRYENTITY);
			} else {
				// Cancel: the cached old id is written back. The propertyChanged that follows
				// matches oldCarddimension and clears it without sending anything to the control.
				String oldCarddimension = getPageCache().get("oldCarddimension");
				((BaseView) event.getSource()).getFormShowParameter().setCustomParam("carddimensionIsChanged",
						Boolean.FALSE);
				getModel().setValue("carddimension", oldCarddimension);
			}

		}

	}

	/**
	 * 查询当前卡片维度下已启用的卡片配置，按序号排序
	 *
	 * @return
	 */
	private List<CardConfig> getCardconfig() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
		// With no dimension the id read is 0. Only enabled configurations of that dimension are
		// queried.
		long carddimensionid = this.getModel().getDataEntity(true).getLong("carddimension.id");
		QFilter carddimensionFilter = new QFilter("carddimension", "=", carddimensionid);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObject[] dynamicObjects = helper.queryOriginalArray(
				"id,name,number,carddimension.name,index,sampledate",
				new QFilter[] { carddimensionFilter, enableFilter });
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return new ArrayList<>(0);
		}
		return Arrays.stream(dynamicObjects).map(dy -> {
			CardConfig cardConfig = new CardConfig();
			cardConfig.setId(dy.getString("id"));
			cardConfig.setName(dy.getString("name"));
			cardConfig.setIndex(dy.getInt("index"));
			cardConfig.setCarddimensionName(dy.getString("carddimension.name"));
			String sampledate = dy.getString("sampledate");
			if (!StringUtils.isEmpty(sampledate)) {
				// Only the text before the first "!" is kept, so "a!b" gives "a". A value without
				// "!" is kept whole.
				String[] sampledates = sampledate.split("!");
				cardConfig.setSampledate(sampledates[0]);
			}
			return cardConfig;
		}).sorted(Comparator.comparingInt(CardConfig::getIndex)).collect(Collectors.toList());

	}

	private void setDataForCustomControl(Map<String, Object> data, String errorMsg) {
		CustomControl customcontrol = this.getView().<CustomControl> getControl("customcontrolap");
		if(!StringUtils.isEmpty(errorMsg)) {
			data.put("errorMessage", "");
		}
		// Adds between 100 and 999 milliseconds to the current time, so payloads sent one after
		// another carry different "time" values.
		data.put("time", System.currentTimeMillis() + ranGen.nextInt(900) + 100L);
		customcontrol.setData(data);
	}

	/**
	 * 描述 自定义控件回调事件
	 * 
	 */
	@Override
	public void customEvent(CustomEventArgs customEventArgs) {
		String eventName = customEventArgs.getEventName();
		// "save" writes the control's layout into the card rows. "edit" with "1" locks the
		// dimension and save while the control is editing, and any other value unlocks them.
		// "isHadContent" is cached for processCardDimention.
		switch (eventName) {
		case "save":
			getView().setEnable(Boolean.TRUE, "carddimension");
			dealWithCardDatas(customEventArgs);
			getView().setEnable(Boolean.TRUE, "bar_save");
			break;
		case "edit":
			String edit = customEventArgs.getEventArgs();
			getPageCache().put("edit", edit);
			// 卡片内容选择/移除
			if ("1".equals(edit)) {
				getView().setEnable(Boolean.FALSE, "carddimension");
				getView().setEnable(Boolean.FALSE, "bar_save");
			} else {// 取消
				getView().setEnable(Boolean.TRUE, "carddimension");
				getView().setEnable(Boolean.TRUE, "bar_save");
			}
			break;
		case "isHadContent":
			String isHadContent = customEventArgs.getEventArgs();
			getPageCache().put("isHadContent", isHadContent);
			break;
		default:
			break;
		}
	}

	/**
	 * 将自定义控件返回的卡片内容写入卡片分录
	 *
	 * @param customEventArgs
	 */
	private void dealWithCardDatas(CustomEventArgs customEventArgs) {
		// The argument is a JSON array of CardStyleField. A blank string or an empty array leaves
		// the rows unchanged.
		String returnData = customEventArgs.getEventArgs();
		if (HRStringUtils.isNotEmpty(returnData)) {
			List<CardStyleField> list = JSONObject.parseArray(returnData, CardStyleField.class);
			if (list != null && list.size() > 0) {
				int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(CARDENTRYENTITY).size();
				// Existing rows are deleted first, so the entry ends up matching the control's
				// list exactly, in the same order.
				getModel().deleteEntryRows(CARDENTRYENTITY, getIntArray(size));
				// 添加卡片内容到台账中
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.beginInit();
				TableValueSetter vs = new TableValueSetter();
				list.stream().forEach(cardStyleFieldData -> {
					//卡片内容id
					vs.addField(CARDCONTENTID, cardStyleFieldData.getCardcontentid());

					//前置文本
					ILocaleString beforecontent = new LocaleString();
					// Before and after texts are stored under the zh_CN locale only.
					beforecontent.setLocaleValue_zh_CN(cardStyleFieldData.getBeforecontent());
					//后置文本
					ILocaleString aftercontent = new LocaleString();
					aftercontent.setLocaleValue_zh_CN(cardStyleFieldData.getAftercontent());

					vs.addField("beforecontent", beforecontent);
					vs.addField("aftercontent", aftercontent);

					//行数
					vs.addField("rows", cardStyleFieldData.getRows());
					//字体大小
					vs.addField("wordsize", cardStyleFieldData.getWordsize());
					//粗体
					vs.addField("bold", cardStyleFieldData.getBold());
					//x坐标
					vs.addField("xcoordinate", cardStyleFieldData.getXcoordinate());
					//y坐标
					vs.addField("ycoordinate", cardStyleFieldData.getYcoordinate());
					//宽
					vs.addField("wide", cardStyleFieldData.getWide());
					//高
					vs.addField("high", cardStyleFieldData.getHigh());
					//字体对齐方式
					vs.addField("fontjustification", cardStyleFieldData.getFontjustification());
				});
				model.batchCreateNewEntryRow(CARDENTRYENTITY, vs);
				model.endInit();
				// 内容自适应
				this.getModel().setValue("contentadaptation", list.get(0).getContentadaptation());
				getView().updateView(CARDENTRYENTITY);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
		String operateKey = operate.getOperateKey();
		// modify: a preset style goes back to read-only and the control is locked, otherwise save
		// is shown and the control unlocked. enable: toolbar is switched, control locked, whole
		// view refreshed. disable: the same switch, done only for a successful result. save and
		// deleteentryorg: the status the form was opened with is restored.
		switch (operateKey) {
		case "modify":
			boolean issyspreset = getModel().getDataEntity(true).getBoolean("issyspreset");
			if (issyspreset) {
				getView().setStatus(OperationStatus.VIEW);
				getView().showErrorNotification(ResManager.loadKDString("预置数据不能修改。", "CardStylePlugin_4", "odc-homs-formplugin", new Object[0]));
				setViewToCustomControl("lock");
			} else {
				getView().setVisible(Boolean.FALSE, new String[] { "bar_enable", "bar_disable", "bar_modify" });
				getView().setVisible(Boolean.TRUE, new String[] { "bar_save" });
				setViewToCustomControl("unlock");
			}
			break;
		case "enable":
			getView().setVisible(Boolean.FALSE, "bar_enable");
			getView().setVisible(Boolean.TRUE, "bar_disable", "bar_modify");
			getView().setStatus(OperationStatus.VIEW);
			setViewToCustomControl("lock");
			getView().updateView();
			break;
		case "disable":
			if (afterDoOperationEventArgs.getOperationResult() != null) {
				boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
				if (success) {
					getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
					getView().setVisible(Boolean.TRUE, "bar_enable");
					getView().setStatus(OperationStatus.VIEW);
					setViewToCustomControl("lock");
				}
			}

			break;
		case "deleteentryorg":
		case "save":
			OperationStatus status = getView().getFormShowParameter().getStatus();
			LOG.info("deleteentryorg" + status.toString());
			getView().setStatus(status);
			break;
		default:
			break;

		}
	}

	/*
	 * 校验卡片样式是否已被使用
	 * */
	private boolean validateCardStyleIsUsing() {
		long cardid = getModel().getDataEntity(true).getLong("id");
		StringBuilder selectSql = new StringBuilder();
		selectSql.append("select fcardstyleid from t_homs_chartstyleentry where fcardstyleid = ? ");
		boolean isUsing;
		try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chartstyleentry", new DBRoute("haos"),
				selectSql.toString(), new Long[] { cardid })) {
			isUsing = !rs.isEmpty();
		}
		if (isUsing) {
			String message = ResManager.loadKDString("该卡片样式已被结构图样式引用不能修改。",
					"CardStylePlugin_5", "odc-homs-formplugin", new Object[0]);
			this.getView().showErrorNotification(message);
		}
		return isUsing;
	}
}
