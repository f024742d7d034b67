/*
 * Shows a dialog where the user picks an administrative organization type before creating an
 * organization, and returns the chosen type id to the calling page. Matching org types are queried
 * from haos_adminorgtype using custom parameters of the show parameter; loadCustomControlMetas
 * turns them into radio controls and getEntityType adds matching properties to a cloned entity
 * type. On OK, the selected type's standard is compared with the parent organization's standard,
 * and a confirmation is asked when the choice is not allowed under the parent. A per-user "don't
 * show again" flag lives in the homs app cache and decides which user-guide panel afterBindData
 * shows.
 */
package kd.hr.homs.formplugin.web.typeselect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;

/**
 * hr行政组织-【新增】选择组织类型页面界面插件
 */
public class AdminOrgTypeSelectPlugin extends HRDynamicFormBasePlugin {
	private static final String PANEL_KEY = "flexpanelap";
	private static final String RADIOGOUP_KEY = "radiogroupfield";
	private static final String LABEL_CLOSE = "labelclose";
	private static final String BTN_OK = "btnok";
	/**
	 * Guide panel key; the key with "1" appended is the alternate panel shown once the guide is
	 * dismissed.
	 */
	private static final String PANEL_USERGUIDE = "flexpanelap2";

	private static final String CHK_TIPNOMORE = "checkboxfield";

	private static final Log logger = LogFactory.getLog(AdminOrgTypeSelectPlugin.class);

	/**
	 * App-cache key whose value is the list of user ids that ticked "don't show again".
	 */
	public static final String SELECT_ORG_TYPE = "haos_selectorgtype_userguide";
	/**
	 * Resource project name passed to ResManager for every localized message here.
	 */
	public static final String CURRENT_PROJECT = "hrmp-homs-formplugin";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(BTN_OK);
		addClickListeners(LABEL_CLOSE);
	}

	@Override
	public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		final FormShowParameter parameter = (FormShowParameter) args.getSource();
		final DynamicObject[] results = getOrgTypeDys(parameter);
		FlexPanelAp panel = createPanel(results);
		Map<String, Object> mapHead = new HashMap<String, Object>();
		mapHead.put("id", PANEL_KEY);
		List<Map<String, Object>> items = (List<Map<String, Object>>) panel.createControl().get("items");
		for (Map<String, Object> item : items) {
			Map<String, Object> subItem = (Map<String, Object>) item.get("item");
			String type = (String) subItem.get("type");
			// Every radio item gets the same group key, so the generated radios act as one group,
			// and getAdminOrgTypeId reads the selection from that key.
			if (HRStringUtils.equals(type, "radio")) {
				subItem.put("group", RADIOGOUP_KEY);
			}
		}
		mapHead.put("items", items);
		args.getItems().add(mapHead);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// The list is read from a shared cache, so the hidden guide depends on what setTipNomore
		// stored earlier, not on form data.
		ArrayList<String> users = (ArrayList<String>) HRAppCache.get("homs").get(SELECT_ORG_TYPE, List.class);
		if (users != null && users.contains(RequestContext.get().getUserId())) {
			this.getView().setVisible(false, new String[] { PANEL_USERGUIDE });
			this.getView().setVisible(true, new String[] { PANEL_USERGUIDE + "1" });
		} else {
			// When the user has not opted out, the guide panel stays visible and only the
			// alternate panel is hidden.
			this.getView().setVisible(false, new String[] { PANEL_USERGUIDE + "1" });
		}
	}

	// 拼出OrgTypeData
	private DynamicObject[] getOrgTypeDys(FormShowParameter parameter) {
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("status", "=", "C"));
		String parentOrgTypeStr = (String) parameter.getCustomParam("parentOrgType");
		String enable = (String) parameter.getCustomParam("enable");
		Boolean auth = (Boolean) parameter.getCustomParam("auth");
		// 上级行政组织为空和创建顶级行政组织时父组织没有组织标准
		if (!HRStringUtils.isEmpty(parentOrgTypeStr) && "1".equals(enable) && auth) {
			Long parentOrgType = Long.valueOf(parentOrgTypeStr);
			if (!parentOrgType.equals(1010L)) {
				if (parentOrgType.equals(1020L)) {
					filter.and(new QFilter("adminorgtypestd", "in", new long[] { 1020L, 1030L, 1040L }));
				} else if (!parentOrgType.equals(1030L)) {
					if (parentOrgType.equals(1040L)) {
						filter.and(new QFilter("adminorgtypestd", "in", new long[] { 1030L, 1040L }));
					}
				}
			}
		}
		// 组织类型启用+已分配人员范围
		Boolean orgFilter = (Boolean) parameter.getCustomParam("orgFilter");
		// With master_org given, the base-data filter of that org is used; without it, the filter
		// uses the user's HR-permitted orgs unless they have all-org permission.
		if (orgFilter != null && orgFilter) {
			String orgid = (String) parameter.getCustomParam("master_org");
			if (!StringUtils.isEmpty(orgid)) {
				filter.and(BaseDataHelper.getBaseDataFilter("haos_adminorgtype", Long.parseLong(orgid)));
			} else {
				HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
				if (!hrPermOrg.hasAllOrgPerm()) {
					filter.and(BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgtype", hrPermOrg.getHasPermOrgs()));
				}
			}
		}
		// 组织标准顺序，组织类型id顺序
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");

		// Sorted by standard, then id ascending, which fixes the radio order on screen.
		DynamicObject[] results = serviceHelper.query(filter.toArray(), "adminorgtypestd, id asc");
		return results;
	}

	private FlexPanelAp createPanel(DynamicObject[] orgTypeDys) {
		FlexPanelAp panel = new FlexPanelAp();
		panel.setId(PANEL_KEY);
		panel.setKey(PANEL_KEY);
		for (DynamicObject dy : orgTypeDys) {
			FieldAp radioField = getRadioField(dy.getString("id"), dy.getString("name"));
			// The margins depend on the total count, so all radios in one panel share the same
			// spacing.
			radioField = modifyStyle(radioField, orgTypeDys.length);
			panel.getItems().add(radioField);
		}
		return panel;
	}

	// 属性设置
	private FieldAp modifyStyle(FieldAp radioField, int length) {

		Style style = new Style();
		Margin margin = new Margin();
		radioField.setWidth(new LocaleString("120px"));

		// For fewer than 6 types the radios form one centred column: with 4 types, top and bottom
		// are 100 / 4 - 15 = 10px. The method is never called for an empty list, so length is
		// never 0 here.
		if (length < 6) {
			margin.setLeft("145px");
			margin.setTop(100 / length - 15 + "px");
			margin.setBottom(100 / length - 15 + "px");
		} else {
			margin.setLeft("55px");
			margin.setRight("0px");
			// For 6 or more, spacing is based on half the count rounded up: 6 types give 100 / 3 -
			// 15 = 18px, while 13 types give 100 / 7 - 15 = -1, so the 1px floor applies.
			int size = 100 / ((length + 1) / 2) - 15;
			if (size > 0) {
				margin.setTop(100 / ((length + 1) / 2) - 15 + "px");
				margin.setBottom(100 / ((length + 1) / 2) - 15 + "px");
			} else {
				margin.setTop("1px");
				margin.setBottom("1px");
			}
		}
		style.setMargin(margin);

		radioField.setStyle(style);

		return radioField;
	}

	/**
	 * The type id is used as control id, key and radio item value, so the chosen value can be read
	 * back as the type id.
	 */
	private FieldAp getRadioField(String id, String name) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(id);
		fieldAp.setKey(id);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setAutoWrap(false);

		RadioField rf = new RadioField();
		rf.setId(id);
		rf.setKey(id);
		rf.setName(new LocaleString(name));
		rf.setItems(id);
		fieldAp.setField(rf);
		return fieldAp;
	}

	/**
	 * Clones the original entity type and registers a text property named after each org type,
	 * giving the runtime model properties for the generated controls; a failed clone is only
	 * logged.
	 */
	public void getEntityType(GetEntityTypeEventArgs args) {
		MainEntityType oldMainType = args.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			logger.error(exp.getMessage());
		}
		// Runs the same query as loadCustomControlMetas against the same show parameter, so both
		// see the same type list.
		final DynamicObject[] orgTypes = getOrgTypeDys(this.getView().getFormShowParameter());
		for (DynamicObject dy : orgTypes) {
			final String txtHidden = dy.getString("name");
			final TextProp textProp = new TextProp();
			textProp.setName(txtHidden);
			if (newMainType != null) {
				newMainType.registerSimpleProperty(textProp);
			}
		}
		args.setNewEntityType(newMainType);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String clickingButton = source.getKey();
		// Closing the guide only swaps the panels for this view; nothing is written to the cache.
		if (clickingButton.equals(LABEL_CLOSE)) {
			this.getView().setVisible(false, new String[] { PANEL_USERGUIDE });
			this.getView().setVisible(true, new String[] { PANEL_USERGUIDE + "1" });

		} else {// 新增按钮
			Boolean tipnomore = (Boolean) this.getModel().getValue(CHK_TIPNOMORE);
			// The opt-out is saved before validation, so it is kept even if no type is selected.
			if (tipnomore) {
				this.setTipNomore();
			}
			Long createOrgTypeId = this.getAdminOrgTypeId();
			// Zero is treated like null, meaning no radio was chosen.
			if (createOrgTypeId == null || createOrgTypeId.equals(0L)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择行政组织类型", "AdminOrgSelectOrgtypePlugIn_1", CURRENT_PROJECT));
				return;
			}
			// A disallowed combination does not block creation; it only asks for confirmation,
			// handled in confirmCallBack.
			if (this.isOrgAllowed()) {
				this.showPage(true, createOrgTypeId);
			} else {
				// 弹框，到确认回调方法
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
				this.getView().showConfirm(
						ResManager.loadKDString("所选组织类型高于左侧行政组织树所定位组织，是否继续？", "AdminOrgSelectOrgtypePlugIn_0", CURRENT_PROJECT),
						MessageBoxOptions.OKCancel, confirmCallBackListener);

			}
		}
	}

	/**
	 * Appends the current user id to the cached list, creating the list on first use; a user
	 * already in it is added again.
	 */
	private void setTipNomore() {
		ArrayList<String> users = (ArrayList<String>) HRAppCache.get("homs")
				.get(SELECT_ORG_TYPE, List.class);
		if (users == null) {
			users = new ArrayList<String>();
		}
		users.add(RequestContext.get().getUserId());
		HRAppCache.get("homs").put(SELECT_ORG_TYPE, users);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		if (event.getCallBackId().equals("callBackId")) {
			// 如果结果为yes，则关闭当前页面并传递结果,需要编辑id，标准Id
			if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				Long createOrgTypeId = this.getAdminOrgTypeId();
				this.showPage(false, createOrgTypeId);
			}
		}
	}

	/**
	 * Looks up the standard of the selected type and checks it against the standard of the parent
	 * organization's type.
	 */
	private boolean isOrgAllowed() {
		Long createOrgTypeId = this.getAdminOrgTypeId();
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
		QFilter filter = new QFilter("id", "=", createOrgTypeId);
		DynamicObject dy = helper.queryOne("adminorgtypestd.id", new QFilter[] { filter });
		Long stdId = dy.getLong("adminorgtypestd.id");
		Long orgtypestdId = this.getParentOrgTypeId();
		return this.isContains(orgtypestdId, stdId);
	}

	private Long getParentOrgTypeId() {
		// 上级行政组织id
		String adminOrgTypeId = (String) this.getView().getFormShowParameter().getCustomParam("parent");
		QFilter filter = new QFilter("id", "=", adminOrgTypeId);
		QFilter[] filters = { filter };
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObject dy = helper.queryOne("adminorgtype.adminorgtypestd.id", filters);
		if (dy == null) {
			return null;
		}
		long orgtypestdId = dy.getLong("adminorgtype.adminorgtypestd.id");
		return orgtypestdId;
	}

	private boolean isContains(Long parentTypeId, Long targetId) {
		// Missing or zero ids on either side allow the choice, so creating without a parent never
		// asks for confirmation.
		if (parentTypeId == null || parentTypeId == 0L || targetId == null || targetId == 0L) {
			return true;
		}
		if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_GROUP)) {
			return true;
		} else {
			if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_REGION)) {
				return true;
			} else {
				// A company parent allows everything but a group; a department parent also rejects
				// a company. Parents with any other standard reach the final false and always
				// prompt.
				if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_COMPANY)) {
					return !OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(targetId);
				} else {
					if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT)) {
						return !OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(targetId)
								&& !OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(targetId);
					}
				}
			}
		}
		return false;
	}

	private void showPage(boolean allow, Long adminorglayerStdId) {
		Long typeId = this.getAdminOrgTypeId();
		Long typeStdId = this.getOrgTypeStd(typeId);
		String pageInfoString = this.getOpenPageString(typeStdId);
		// A null result means the type's standard is not one of the four handled standards, so the
		// dialog stays open with a tip.
		if (pageInfoString == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个行政组织类型", "AdminOrgSelectOrgtypePlugIn_2", CURRENT_PROJECT));
			return;
		}
		// Returns the type id passed in by the caller to the parent page.
		this.getView().returnDataToParent(adminorglayerStdId);
		IDataModel model = this.getModel();
		// Marks the model unchanged before closing, so the radio selection is not treated as
		// pending edits.
		model.setDataChanged(false);
		this.getView().close();
	}

	public Long getOrgTypeStd(Long typeId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
		QFilter filter = new QFilter("id", "=", typeId);
		DynamicObject dy = helper.queryOne("adminorgtypestd.id", new QFilter[] { filter });
		return dy.getLong("adminorgtypestd.id");
	}

	private Long getAdminOrgTypeId() {
		// Reads the radio group value as a long from the data entity, which is the selected type
		// id.
		return this.getModel().getDataEntity().getLong(RADIOGOUP_KEY);
	}

	/**
	 * Only used as a null check by showPage: it yields a non-null string when a type is selected
	 * and orgStd equals one of the four standard constants.
	 */
	private String getOpenPageString(Long orgStd) {
		Long key = this.getAdminOrgTypeId();
		if (key == null) {
			return null;
		}
		if (OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_GROUP";
		} else if (OrgFastChgBillConstants.ID_ORGTYPE_REGION.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_REGION";
		} else if (OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_COMPANY";
		} else if (OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_DEPARTMENT";
		}
		return null;
	}
}
