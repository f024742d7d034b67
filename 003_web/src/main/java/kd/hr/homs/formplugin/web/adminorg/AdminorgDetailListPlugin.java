/*
 * Adds quick-change actions for administrative organizations to a list page with an organization
 * tree. After an operation runs, afterDoOperation dispatches on its key to a pre-check and then to
 * a helper that opens the matching dialog: new organization under the focused tree node, parent
 * change, info change, disable or enable. The disable and enable pre-checks load the selected
 * records and run several rule passes, each adding rejected ids to a shared removal list and
 * messages to a Notification. When anything is rejected they show a confirm box whose custom value
 * carries the remaining ids as a comma-separated string; confirmCallBack parses it and opens the
 * dialog, and closedCallBack refreshes the list when those dialogs close. Exports are filled with
 * each record's current cooperation-relationship rows, looked up by boid.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * The view must be a ListView holding a TreeView named treeview. Each pre-check reports a failure
 * through a tip notification or a confirm box and returns false, and in that case no dialog is
 * opened directly.
 */
public class AdminorgDetailListPlugin extends HRDataBaseList implements ClickListener
{

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Every operation on this list is cancelled while OrgChgUtil.checkRootInit reports false,
		// including the addnew and refresh operations that closedCallBack invokes itself.
		boolean rootInit = OrgChgUtil.checkRootInit(getView());
		if(!rootInit){
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		// 调用打开操作页面
		String opKey = eventArgs.getOperateKey();
		// Runs for every operation key; keys that match none of the branches in openOperationPage
		// do nothing.
		openOperationPage(opKey);
	}

	// 打开各操作页面
	private void openOperationPage(String opKey) {
		FormShowParameter showParameter = new FormShowParameter();
		// 设置页面viewModal
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		ListView listView = (ListView)this.getView();
		// All branches except addnew work from the rows ticked in the list; addnew works from the
		// node focused in the tree.
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		if(opKey.equals("addnew")){
			HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
			TreeView orgTree = this.getView().getControl("treeview");
			Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
			// The tree keeps node ids as strings, so the id is parsed before it is used as the
			// record key for queryOne.
			Long orgid = Long.valueOf((String)focusNode.get("id"));
			DynamicObject orgDy = orgHelper.queryOne("id,org,boid,name", orgid);
			// The filter uses boid with iscurrentversion, so it tests the current version of the
			// same business object, not only the row the tree node points at.
			QFilter qFilter = new QFilter("boid", "=", orgDy.getLong("boid"));
			qFilter.and("iscurrentversion", "=", '1');
			qFilter.and("enable","=","0");
			boolean orgEnable = orgHelper.isExists(qFilter);
			// The flag is true when the current version is disabled (enable = 0); in that case
			// creating a child under it is refused and no chooser opens.
			if(orgEnable){
				this.getView().showTipNotification(
						ResManager.loadKDString("[%s]已停用，不能在该组织下新设组织","AdminorgFastChgPlugin_22"
								, "odc-homs-formplugin", orgDy.get("name")));
				return;
			}
			// Passes this plugin's name and the focused record to the helper that shows the
			// organization-type chooser.
			AdminOrgFastChgHelper.openTypeViewForm(this.getView(), "homs_orgfastchgadd", this.getPluginName(), orgDy);
		} else if(opKey.equals("parentchg")){
			if(checkOrgParentChg(selectedRows)){
				String orgName = selectedRows.get(0).getName();
				// Only reached for a single selected row that passed every rule in
				// checkOrgParentChg, so element 0 is the organization being moved.
				AdminOrgFastChgHelper.openChgParentBillPage(this.getView(),(Long) selectedRows.get(0).getPrimaryKeyValue(), orgName);
			}
		} else if(opKey.equals("infochg")){
			if(checkOrgInfoChg(selectedRows)){
				AdminOrgFastChgHelper.showChangeInfoPage(this,selectedRows);
			}
		} else if(opKey.equals("stopuse")){
			// checkOrgStopUse removes rejected ids from this same list, so the disable dialog only
			// ever receives the ids that are left.
			List<Long> orgLists = selectedRows.stream().map(org -> (Long) org.getPrimaryKeyValue()).collect(Collectors.toList());
			if(checkOrgStopUse(orgLists)){
				AdminOrgFastChgHelper.showDisableInfoPage(this, orgLists);
			}
		} else if("enableuse".equals(opKey)){
			// Same pattern as disabling: checkOrgEnable trims this list before the enable dialog
			// sees it.
			List<Long> orgLists = selectedRows.stream().map(org -> (Long) org.getPrimaryKeyValue()).collect(Collectors.toList());
			if(checkOrgEnable(orgLists)){
				AdminOrgFastChgHelper.showEnableInfoPage(this, orgLists);
			}
		}
	}

	// 组织基本信息变更的前置校验
	private boolean checkOrgInfoChg(ListSelectedRowCollection selectedRows) {
		// 基本信息变更
		if(selectedRows.size() > 1){
			// More than one row stops the change with a tip. A single row goes to the helper,
			// whose result decides whether the info-change page opens.
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据","AdminorgDetailListPlugin_10", "odc-homs-formplugin"));
			return false;
		} else {
			Long orgId = (Long) selectedRows.get(0).getPrimaryKeyValue();
			return AdminOrgFastChgHelper.checkInfoChgBefore(this.getView(), orgId);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		int result = event.getResult().getValue();
		String customVaule = event.getCustomVaule();
		// Both confirm boxes raised by the disable and enable pre-checks share one handler, which
		// uses the callback id to pick the dialog to open.
		switch (event.getCallBackId()) {
			case "checkOrgStopUse":
			case "checkOrgEnable":
				afterConfirmStopUse(result, customVaule, event.getCallBackId());
				break;
			default:
				break;
		}
	}

	private void afterConfirmStopUse(int result, String customVaule, String callBackId) {
		// Nothing happens unless the result equals MessageBoxResult.Yes; any other button leaves
		// the list unchanged.
		if (result == MessageBoxResult.Yes.getValue()) {
			// customVaule is the id list joined when the confirm box was shown. For example,
			// "101,102" parses to [101, 102]. Blank pieces are skipped, so if every selection was
			// rejected the list comes out empty and the method returns early.
			List<Long> orgIds = Arrays.asList(customVaule.split(",")).stream().filter(s -> !StringUtils.isBlank(s)).map(l -> Long.parseLong(l.trim())).collect(Collectors.toList());
			if(orgIds.size() == 0){
				return;
			}
			switch (callBackId) {
				case "checkOrgStopUse":
					AdminOrgFastChgHelper.showDisableInfoPage(this, orgIds);
					break;
				case "checkOrgEnable":
					AdminOrgFastChgHelper.showEnableInfoPage(this, orgIds);
					break;
				default:
					break;
			}
		}
	}

	// 组织上级调整前置校验
	private boolean checkOrgParentChg(ListSelectedRowCollection selectedRows){
		// Parent change works on exactly one organization. Several selected rows stop it here with
		// a tip.
		if(selectedRows.size() > 1){
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据","AdminorgDetailListPlugin_0", "odc-homs-formplugin"));
			return false;
		} else {

			Long orgId = (Long) selectedRows.get(0).getPrimaryKeyValue();
			String orgName = selectedRows.get(0).getName();
			// Loads the organization's current record; the checks below compare its boid,
			// sourcevid, parentorg and enable fields.
			DynamicObject orgDy = AdminOrgFastChgHelper.getNowOrgDyById(orgId);
			//权限控制
			final AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
			List<Long> hasPermOrgs = orgAuth.getHasPermOrgs();
			// The scope check applies only when the user lacks all-organization permission and a
			// permitted list exists, so a null list imposes no restriction. Membership is tested
			// with the record's boid.
			if (!orgAuth.isHasAllOrgPerm() &&
					Objects.nonNull(orgAuth.getHasPermOrgs()) &&
					!hasPermOrgs.contains(orgDy.getLong("boid"))) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("沒有行政组织[%s]数据范围权限","AdminorgDetailListPlugin_26", "odc-homs-formplugin"), orgDy.getString("name")));
				return false;
			}
			// orgId is unboxed and compared with the long from getLong. A mismatch means the
			// selected row is not the version sourcevid points to, and the user must refresh
			// before acting.
			if (orgId != orgDy.getLong("sourcevid")){
				this.getView().showTipNotification(ResManager.loadKDString("对不起，%s已被更改，您需要重新刷新，基于该组织的最新信息操作","AdminorgDetailListPlugin_25", "hrmp-homs-formplugin",orgDy.getString("name")));
				return false;
			}
			// An organization without parentorg is the root, which has no parent to change.
			if(orgDy.getDynamicObject("parentorg") == null){
				// 根组织不能做上级调整
				this.getView().showTipNotification(ResManager.loadKDString("不能对根组织进行上级调整","AdminorgDetailListPlugin_1", "odc-homs-formplugin"));
				return false;
			}
			if(HRStringUtils.equals(orgDy.getString("enable"),"0")){
				this.getView().showTipNotification(ResManager.loadKDString("组织已停用，不能进行上级调整","AdminorgDetailListPlugin_2", "odc-homs-formplugin"));
				return false;
			}
			// The helper shows its own message when the organization's bill status blocks the
			// change, so returning false is enough here.
			if(!AdminOrgFastChgHelper.checkOrgBillStatus(orgDy.getLong("boid"), this.getView())){
				return false;
			}
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String action = event.getActionId();
		// 点击新设，打开对应的单据 新设/新增下级
		if(action.equals("selectOrgType")){
			// 打开新设单据
			openAddOrgPage(event);
		} else if(action.equals("addnew")){
			// Invoking addnew again runs the whole flow from beforeDoOperation onwards, so another
			// type chooser opens. This repeats until a chooser closes without data, which clears
			// the key in openAddOrgPage and ends the loop.
			if (this.getView().getPageCache().get("lastTimeAddEntryId") != null) {
				this.getView().invokeOperation("addnew");
			}
		} else if("stopuse_callback".equals(action) ||
				"infochg_callback".equals(action) ||
				"enable_callback".equals(action)
		){
			// The disable, info-change and enable dialogs can change rows shown in the list, so
			// the list is reloaded after any of them closes.
			getView().invokeOperation("refresh");
		}

	}

	// 打开添加组织窗口
	private void openAddOrgPage(ClosedCallBackEvent closedCallBackEvent) {
		// A null return means the type chooser was closed without a choice. Removing
		// lastTimeAddEntryId stops the repeated addnew in closedCallBack.
		if (closedCallBackEvent.getReturnData() == null) {
			this.getView().getPageCache().remove("lastTimeAddEntryId");
			return;
		}
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("homs_orgfastchgadd");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The chooser's return value is passed on as a string; the bill reads the organization
		// type from adminOrgTypeId.
		formShowParameter.setCustomParam("adminOrgTypeId", String.valueOf((Object) closedCallBackEvent.getReturnData()));
		TreeView orgTree = this.getView().getControl("treeview");
		Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
		// The parent is taken from the tree focus at the moment the chooser closes. If the focus
		// moved while the chooser was open, the new organization goes under the node focused now.
		formShowParameter.setCustomParam("parentorg",focusNode.get("id").toString());
		// The bill closes back with action id addnew, which closedCallBack uses to decide whether
		// to start another creation.
		formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "addnew"));
		// Sets master_org on the same parameter object, so it has to run before showForm.
		toAddPageSetOrg(focusNode, formShowParameter);
		this.getView().showForm(formShowParameter);
	}

	// 新设单据页面带出部分字段
	private void toAddPageSetOrg(Map<String, Object> focusNode, BillShowParameter formShowParameter) {
		HRBaseServiceHelper parentOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObject parentOrg = parentOrgHelper.queryOne("id,boid,org", Long.valueOf(focusNode.get("id").toString()));
		AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
		// With all-organization permission, or when the parent's boid is in the permitted set, the
		// parent's own org id becomes master_org. Otherwise the value comes from the page cache
		// key master_org, which may be absent.
		if(orgAuth.isHasAllOrgPerm()){
			formShowParameter.setCustomParam("master_org", String.valueOf(parentOrg.getLong("org.id")));
		} else {
			Set<Long> authIdSet = new HashSet<>(orgAuth.getHasPermOrgs());
			if(authIdSet.contains(parentOrg.get("boid"))){
				formShowParameter.setCustomParam("master_org", String.valueOf(parentOrg.getLong("org.id")));
			} else {
				formShowParameter.setCustomParam("master_org", this.getView().getPageCache().get("master_org"));
			}
		}
	}

	// 停用前置校验
	private boolean checkOrgStopUse(List<Long> orgIds) {
		// With nothing selected, a tip is shown and no other check runs.
		if(orgIds.size() <= 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要停用的组织","AdminorgDetailListPlugin_4", "odc-homs-formplugin"));
			return false;
		}
		AtomicBoolean isRootId = new AtomicBoolean(false);
		// The helper reports through the AtomicBoolean whether any selected id is a root
		// organization; only that flag is used, and a root anywhere in the selection stops the
		// whole request.
		AdminOrgBatchChartHelper.queryAdminOrgByOrgIdSet(new HashSet<>(orgIds), isRootId);
		if(isRootId.get()){
			this.getView().showTipNotification(ResManager.loadKDString("不能停用根组织","AdminorgDetailListPlugin_5", "odc-homs-formplugin"));
			return false;
		}
		//判断是否有权限,是否有组织停用权限
		boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
				"homs", "homs_orgfastchgdisable", "47150e89000000ac");
		if(!hasSpecificPerm){
			this.getView().showTipNotification(ResManager.loadKDString("您没有组织停用的权限","AdminorgDetailListPlugin_14", "odc-homs-formplugin"));
			return false;
		}

		Notification notification = new Notification();
		// Each check pass below appends to this list, and an id may appear more than once when it
		// fails several rules.
		List<Long> needRemoveOrgIds = Lists.newArrayListWithCapacity(orgIds.size());
		//缓存完整的dy集合 boid、org、enable、name、id
		DynamicObjectCollection orgDyCollectionByIds = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
		// check当前选择组织对应的组织类型的主管责任单位是否一致
		Map<Long, List<DynamicObject>> buOrgMap = orgDyCollectionByIds.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("org")));
		if (buOrgMap.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("需要选择同一个主管责任单位下的行政组织进行停用","AdminorgDetailListPlugin_28", "odc-homs-formplugin"));
			return false;
		}
		Long buOrgId = new ArrayList<>(buOrgMap.keySet()).get(0);
		// isAllow decides whether organizations with people on them are only warned about (kept)
		// or rejected. It also changes the wording that Notification produces.
		boolean isAllow = SystemParamHelper.getAllowPersonOnPosDisableParameter(buOrgId);
		notification.setAllow(isAllow);
		Map<Long, String> orgIdToName = Maps.newHashMapWithExpectedSize(orgDyCollectionByIds.size());
		Map<Long, Long> orgBoIdToOrgId = Maps.newHashMapWithExpectedSize(orgDyCollectionByIds.size());
		// boid to id and id to name maps let the later passes turn boid-keyed results back into
		// list ids and names for messages.
		orgDyCollectionByIds.stream().forEach(dyn -> {
			orgBoIdToOrgId.put(dyn.getLong("boid"), dyn.getLong("id"));
			orgIdToName.put(dyn.getLong("id"), dyn.getString("name"));
		});
		// Pending batch-change bills are loaded once and then scanned by inWayBillCheck.
		List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
		//在途&下级组织 check
		inWayBillCheck(orgIds, notification, needRemoveOrgIds, orgIdToName, orgBatchCheckDtos);
		// 已经停用 或 有启用的下级 或 有在职人员的组织 check
		adminDisabledCheck(notification, needRemoveOrgIds, orgDyCollectionByIds, orgBoIdToOrgId.keySet(), buOrgId, isAllow);
		//数据范围权限check
		dataRangeCheck(needRemoveOrgIds, orgBoIdToOrgId, orgIdToName, notification);

		// Each id is removed as a Long object, not as an index. A duplicate entry finds nothing on
		// its second removal, and ids not in orgIds are ignored.
		needRemoveOrgIds.forEach(needRemoveOrgId -> orgIds.remove(needRemoveOrgId));
		// A confirm is also shown when nothing was rejected but organizations have staff and
		// isAllow is true. Example: with A, B and C selected, B already disabled and A holding
		// staff under isAllow, B is removed, orgIds becomes [A, C] and the confirm carries "A,C".
		if (needRemoveOrgIds.size()!=0 || (notification.getOrgPeople().size()!=0 && notification.isAllow())){
			String content = notification.getAllInfos();
			ConfirmCallBackListener listener = new ConfirmCallBackListener("checkOrgStopUse", this);
			// The title asks whether to continue when ids remain; when all were rejected it asks
			// for a new selection.
			String title = orgIds.size() != 0 ? String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，停用组织将自动去除以下校验失败的组织，是否确定继续停用？","AdminorgDetailListPlugin_7", "odc-homs-formplugin"))
					: String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，请重新选择","AdminorgDetailListPlugin_27", "odc-homs-formplugin"));
			// The remaining ids travel as the confirm's custom value and are parsed back in
			// afterConfirmStopUse.
			this.getView().showConfirm(title, content, MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener,null, orgIds.stream().map(x -> x + "").collect(Collectors.joining(",")));
			// Returns false even when ids remain, because in this case the disable dialog is
			// opened from the confirm callback, not from openOperationPage.
			return false;
		}
		return true;
	}

	// 数据范围权限校验
	private void dataRangeCheck(
			List<Long> needRemoveOrgIds,
			Map<Long, Long> orgBoIdToOrgId,
			Map<Long, String> orgIdToName,
			Notification notification) {

		final AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
		List<Long> hasPermOrgs = orgAuth.getHasPermOrgs();
		// Nothing is rejected when the user has all-organization permission or no permitted list
		// is returned.
		if (!orgAuth.isHasAllOrgPerm() &&
				Objects.nonNull(orgAuth.getHasPermOrgs())) {
			for(Map.Entry<Long, Long> entry :orgBoIdToOrgId.entrySet()){
				// Keys are boids, matched against the permitted list; a miss rejects the matching
				// id and records its name for the scope message.
				if(!hasPermOrgs.contains(entry.getKey())){
					needRemoveOrgIds.add(entry.getValue());
					notification.getNoDataRangePerm().add("[" + orgIdToName.get(entry.getValue()) + "]");
				}
			}
		}
	}

	// 已经停用 或 有启用的下级 或 有在职人员的组织 check
	private void adminDisabledCheck(Notification notification,
									List<Long> needRemoveOrgIds,
									DynamicObjectCollection orgDyCollectionByIds,
									Set<Long> oweBoids, Long buOrgId,boolean isAllow) {
		// enabledChildren maps each parent boid to its enabled children's keys and names. The
		// person service maps boids to the names of people found.
		Map<Long, Map<Long, String>> parentToChildren = AdminOrgFastChgHelper.enabledChildren(oweBoids);
		Map<Long, List<String>> orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(oweBoids, false);
		for(DynamicObject dy : orgDyCollectionByIds){
			// An organization that is already disabled (enable = 0) cannot be disabled again.
			if(HRStringUtils.equals(dy.getString("enable"),"0")){
				needRemoveOrgIds.add(dy.getLong("id"));
				notification.getDisabledOrgNames().add("["+dy.getString("name")+"]");
			}
			Map<Long, String> childrenIdToName = parentToChildren.get(dy.getLong("boid"));
			if(!Objects.isNull(childrenIdToName) ){
				Set<Long> children = childrenIdToName.keySet();
				// A parent is rejected when it has an enabled child outside the selected boids.
				// Selecting the parent together with all of its enabled children lets it pass.
				if(!CollectionUtils.isEmpty(children) && !oweBoids.containsAll(children)){
					needRemoveOrgIds.add(dy.getLong("id"));
					for(Long childrenBoid : children){
						// Children are grouped under the parent's name, so two selected parents
						// with the same name share one message line.
						List<String> orDefault = notification.getEnabledSubOrgNames().getOrDefault(dy.getString("name"),new ArrayList<>());
						orDefault.add("[" + parentToChildren.get(dy.getLong("boid")).get(childrenBoid) + "]");
						notification.getEnabledSubOrgNames().put(dy.getString("name"), orDefault);
					}
				}
			}
			List<String> names = orgIdPersonMap.get(dy.getLong("boid"));
			if(!CollectionUtils.isEmpty(names)){
				// People on the organization reject it only when isAllow is false. The name is
				// recorded either way, which is what triggers the warning in checkOrgStopUse.
				if(!isAllow){
					needRemoveOrgIds.add(dy.getLong("id"));
				}
				notification.getOrgPeople().add("["+dy.getString("name")+"]");
			}
		}
	}


	//在途&下级组织 check
	private void inWayBillCheck(List<Long> orgIds,
								Notification notification, List<Long> needRemoveOrgIds,
								Map<Long, String> orgIdToName,
								List<OrgBatchCheckDto> orgBatchCheckDtos) {
		for(OrgBatchCheckDto dto : orgBatchCheckDtos){
			Long parentOrgBoId = dto.getParentOrgId();
			// A bill that has a number and names a selected organization as the parent of an entry
			// rejects that parent, because the bill is adding or changing a child beneath it.
			if(orgIdToName.containsKey(parentOrgBoId) && !HRStringUtils.isEmpty(dto.getBillNo())){
				needRemoveOrgIds.add(parentOrgBoId);
				notification.getResult().add(String.format( Locale.ROOT, ResManager.loadKDString("[%1$s]在单据[%2$s]中存在下级组织[%3$s]，不允许停用","AdminorgDetailListPlugin_18", "odc-homs-opplugin"), orgIdToName.get(parentOrgBoId), dto.getBillNo(), dto.getName()));
			}
			// A selected organization that appears in a numbered bill itself is rejected until
			// that bill takes effect. The message names the entry type through
			// BillEntryHelperEnum.
			if(orgIds.contains(dto.getOrgId()) && !HRStringUtils.isEmpty(dto.getBillNo())){
				needRemoveOrgIds.add(dto.getOrgId());
				notification.getResult().add(String.format(ResManager.loadKDString("[%1$s]已存在单据[%2$s]的[%3$s]中,请先等单据生效后再操作","AdminorgDetailListPlugin_12", "odc-homs-formplugin")
						, orgIdToName.get(dto.getOrgId()),dto.getBillNo(),BillEntryHelperEnum.getEntryDescriptionByChangeType(dto.getChangeTypeId())));
			}

		}
	}

	// 启用前置校验
	private boolean checkOrgEnable(List<Long> orgIds){
		List<Long> needRemoveOrgIds = new ArrayList<>();
		// Enabling does the same up-front grouping as disabling, but performs no empty-selection
		// or permission-item check before it.
		DynamicObjectCollection orgs = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
		// 校验组织是否属于同一个主管责任
		Map<Long, List<DynamicObject>> buOrgMap = orgs.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("org")));
		if (buOrgMap.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("需要选择同一个主管责任单位下的行政组织进行启用","AdminorgDetailListPlugin_29", "odc-homs-formplugin"));
			return false;
		}
		Map<Long, Long> boidToId = new HashMap<>(orgs.size());
		Map<Long, String> orgIdToName = Maps.newHashMapWithExpectedSize(orgs.size());
		Set<Long> oweEnableIds = Sets.newHashSetWithExpectedSize(orgs.size());
		// 在途单据
		List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
		// 缓存 id - boid 的对应关系
		Map<Long, Long> parentIdToBoidMap = new HashMap<>();
		Map<Long, Set<Long>> parentToChildren = new HashMap<>();
		Map<Long, Long> childrenToParent = new HashMap<>();
		// Organizations referenced by pending bills are loaded so each can be mapped to its boid
		// and name for the in-transit disable check.
		List<Long> parentOrgIds = orgBatchCheckDtos.stream().map(dto -> dto.getOrgBoId()).collect(Collectors.toList());
		DynamicObjectCollection orgDyCollectionByIds = AdminOrgFastChgHelper.getOrgDyCollectionByIds(parentOrgIds);
		// 单据组织boid-组织name
		Map<Long, String> parentBoidToName = new HashMap<>();
		Notification notification = new Notification();
		orgDyCollectionByIds.forEach(dyn -> {
			parentIdToBoidMap.put(dyn.getLong("id"), dyn.getLong("boid"));
			parentBoidToName.put(dyn.getLong("boid"), dyn.getString("name"));
		});
		// 缓存上下级、boid - id 及名称的对应关系
		orgs.stream().forEach(dyn -> {
			Set<Long> orDefault = parentToChildren.getOrDefault(dyn.getLong("parentorg.id"), new HashSet<>());
			orDefault.add(dyn.getLong("id"));
			parentToChildren.put(dyn.getLong("parentorg.id"), orDefault);
			childrenToParent.put(dyn.getLong("id"), dyn.getLong("parentorg.id"));
			oweEnableIds.add(dyn.getLong("id"));
			boidToId.put(dyn.getLong("boid"), dyn.getLong("id"));
			orgIdToName.put(dyn.getLong("id"), dyn.getString("name"));
		});
		// Parent records are loaded for every parent id seen above and keyed by their boid.
		Map<Long, DynamicObject> parentMap =
				AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(parentToChildren.keySet())).stream()
				.collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dy -> dy));
		// 已启用 & 父组织非启用的组织校验
		enabledAndDisabledParentCheck(notification, needRemoveOrgIds, orgs, boidToId, orgIdToName, oweEnableIds, childrenToParent, parentMap);
		// 上级行政组织在途停用校验
		inwayCheck(notification, needRemoveOrgIds, orgIdToName, orgBatchCheckDtos, parentIdToBoidMap, parentToChildren, parentBoidToName);
		//数据范围权限check
		dataRangeCheck(needRemoveOrgIds, boidToId, orgIdToName, notification);
		needRemoveOrgIds.forEach(needRemoveOrgId -> orgIds.remove(needRemoveOrgId));
		// Unlike disabling there is no warning-only case: the confirm appears only when at least
		// one id was rejected.
		if (needRemoveOrgIds.size()!=0){
			String content = notification.getAllInfos();
			String title = orgIds.size() != 0 ? String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，启用组织将自动去除以下校验失败的组织，是否确定继续启用？","AdminorgDetailListPlugin_21", "odc-homs-formplugin"))
					: String.format( ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，请重新选择","AdminorgDetailListPlugin_27", "odc-homs-formplugin"));
			ConfirmCallBackListener listener = new ConfirmCallBackListener("checkOrgEnable", this);
			// As in the disable flow, the remaining ids go into the confirm's custom value and the
			// enable dialog opens from confirmCallBack.
			this.getView().showConfirm(title, content, MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener,null, orgIds.stream().map(x -> x + "").collect(Collectors.joining(",")));
			return false;
		}
		return true;
	}

	/**
	 * Applies two rejection rules to each selected record: the organization is already enabled, or
	 * its parent is disabled and not part of this enable request.
	 */
	private void enabledAndDisabledParentCheck(Notification notification,
											   List<Long> needRemoveOrgIds,
											   DynamicObjectCollection orgs,
											   Map<Long, Long> boidToId,
											   Map<Long, String> orgIdToName,
											   Set<Long> oweEnableIds,
											   Map<Long, Long> childrenToParent,
											   Map<Long, DynamicObject> parentMap) {
		for(DynamicObject dy : orgs){
			Long orgId = dy.getLong("id");
			// 已经是启用不能再次启用
			if(HRStringUtils.equals(dy.getString("enable"),"1")){
				needRemoveOrgIds.add(boidToId.get(dy.getLong("boid")));
				notification.getEnabledOrgNames().add("["+dy.getString("name")+"]");
			}
			// 当父组织存在&父组织停用时并且父组织不在本次启用计划中
			Long parentId = childrenToParent.get(orgId);
			DynamicObject dynamicObject = parentMap.get(parentId);
			// Example: with child C of disabled parent P selected alone, C is rejected; if P is
			// selected too, P's id is in oweEnableIds and C passes, because both are enabled
			// together.
			if(Objects.nonNull(dynamicObject) && HRStringUtils.equals(dynamicObject.getString("enable"),"0")
					&& !oweEnableIds.contains(boidToId.get(dynamicObject.getLong("boid")))){
				needRemoveOrgIds.add(boidToId.get(dy.getLong("boid")));
				notification.getDisabledParentOrgNames().add("["+orgIdToName.get(orgId)+"]");
			}
		}
	}

	/**
	 * Rejects selected organizations whose parent is being disabled by a pending bill, because
	 * enabling them would conflict with that bill.
	 */
	private void inwayCheck(Notification notification,
							List<Long> needRemoveOrgIds,
							Map<Long, String> orgIdToName,
							List<OrgBatchCheckDto> orgBatchCheckDtos,
							Map<Long, Long> parentIdToBoidMap,
							Map<Long, Set<Long>> parentToChildren,
							Map<Long, String> parentBoidToName) {
		for(OrgBatchCheckDto dto : orgBatchCheckDtos){
			Long orgId = dto.getOrgBoId();
			Long parentBoid = parentIdToBoidMap.get(orgId);
			// Only numbered bills whose change type is CHANGE_TYPE_DISABLE count, and only when
			// the bill's organization is the parent of at least one selected record.
			if(!HRStringUtils.isEmpty(dto.getBillNo()) &&
					parentToChildren.containsKey(parentBoid) &&
					OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())){
				for(Long child : parentToChildren.get(parentIdToBoidMap.get(orgId))){
					// Every selected child of that parent is rejected, each with its own message
					// naming the parent and the bill.
					needRemoveOrgIds.add(child);
					notification.getResult().add(String.format(ResManager.loadKDString("[%1$s]的上级行政组织[%2$s]在申请单[%3$s]中被停用，不允许启用","AdminorgDetailListPlugin_20", "odc-homs-formplugin")
							, orgIdToName.get(child), parentBoidToName.get(parentBoid),dto.getBillNo()));
				}
			}
		}
	}


	/**
	 * Collects the rejection and warning messages that both pre-checks gather and turns them into
	 * one text for the confirm box. Each flow fills only the lists for its own rules.
	 */
	public static class Notification{
		/**
		 * Keyed by parent organization name; each value lists the bracketed names of that parent's
		 * enabled children.
		 */
		private Map<String, List<String>> enabledSubOrgNames = new HashMap<>();
		private List<String> disabledOrgNames = new ArrayList<>();
		private List<String> enabledOrgNames = new ArrayList<>();
		private List<String> disabledParentOrgNames = new ArrayList<>();
		private List<String> orgPeople = new ArrayList<>();
		private List<String> result = new ArrayList<>();
		private List<String> noDataRangePerm = new ArrayList<>();
		/**
		 * Set only by the disable flow, so it stays false for enabling. It only affects the staff
		 * message, which enabling never fills.
		 */
		private boolean isAllow;

		public boolean isAllow() {
			return isAllow;
		}

		public void setAllow(boolean allow) {
			isAllow = allow;
		}

		public List<String> getDisabledParentOrgNames() {
			return disabledParentOrgNames;
		}

		public void setDisabledParentOrgNames(List<String> disabledParentOrgNames) {
			this.disabledParentOrgNames = disabledParentOrgNames;
		}

		public List<String> getEnabledOrgNames() {
			return enabledOrgNames;
		}

		public void setEnabledOrgNames(List<String> enabledOrgNames) {
			this.enabledOrgNames = enabledOrgNames;
		}

		public List<String> getNoDataRangePerm() {
			return noDataRangePerm;
		}

		public void setNoDataRangePerm(List<String> noDataRangePerm) {
			this.noDataRangePerm = noDataRangePerm;
		}

		public List<String> getOrgPeople() {
			return orgPeople;
		}

		public void setOrgPeople(List<String> orgPeople) {
			this.orgPeople = orgPeople;
		}

		public Map<String, List<String>> getEnabledSubOrgNames() {
			return enabledSubOrgNames;
		}

		public void setEnabledSubOrgNames(Map<String, List<String>> enabledSubOrgNames) {
			this.enabledSubOrgNames = enabledSubOrgNames;
		}

		public List<String> getDisabledOrgNames() {
			return disabledOrgNames;
		}

		public void setDisabledOrgNames(List<String> disabledOrgNames) {
			this.disabledOrgNames = disabledOrgNames;
		}

		public List<String> getResult() {
			return result;
		}

		public void setResult(List<String> result) {
			this.result = result;
		}

		/**
		 * Builds one \r\n-terminated line per non-empty group in a fixed order: enabled children,
		 * already enabled, disabled parent, already disabled, staff, no data scope, then the
		 * free-form result lines.
		 */
		public String getAllInfos(){
			StringBuilder sb = new StringBuilder();
			enabledSubOrgNames.forEach((parentOrg,sunOrg) ->{
				sb.append(String.format(ResManager.loadKDString("[%1$s]下存在启用的下级组织%2$s，不能停用","AdminorgDetailListPlugin_17", "odc-homs-opplugin")
						, parentOrg, String.join(",", sunOrg))).append("\r\n");
			});
			if(enabledOrgNames.size() != 0){
				sb.append(String.format(ResManager.loadKDString("%s已启用,不允许再次启用","AdminorgDetailListPlugin_19", "odc-homs-formplugin"),String.join(",",enabledOrgNames))).append("\r\n");
			}
			if(disabledParentOrgNames.size() != 0){
				sb.append(String.format(ResManager.loadKDString("%s的上级行政组织已停用，不能启用","AdminorgDetailListPlugin_22","odc-homs-formplugin")
						,String.join(",",disabledParentOrgNames))).append("\r\n");
			}
			if(disabledOrgNames.size() != 0){
				sb.append(String.format(ResManager.loadKDString("%s已停用,不能再次停用","AdminorgDetailListPlugin_6", "odc-homs-formplugin"),String.join(",",disabledOrgNames))).append("\r\n");
			}
			if(orgPeople.size() != 0){
				// With isAllow the staff line is phrased as a question, because those
				// organizations stay in the request; without it, they were rejected and the line
				// says they cannot be disabled.
				if(isAllow){
					sb.append(String.format(ResManager.loadKDString("%s下存在在职人员是否确认停用？","AdminorgDetailListPlugin_30","odc-homs-formplugin")
							,String.join(",",orgPeople))).append("\r\n");
				} else {
					sb.append(String.format(ResManager.loadKDString("%s下存在在职人员，不能停用","AdminorgDetailListPlugin_16", "odc-homs-formplugin")
							,String.join(",",orgPeople))).append("\r\n");
				}

			}
			if(noDataRangePerm.size() != 0){
				sb.append(String.format(ResManager.loadKDString("沒有行政组织%s数据范围权限","AdminorgDetailListPlugin_26", "odc-homs-formplugin"),String.join(",",noDataRangePerm))).append("\r\n");
			}
			result.forEach(res ->{
				sb.append(res).append("\r\n");
			});
			return sb.toString();
		}
	}

	/**
	 * 导出时为查询结果填充合作关系分录
	 *
	 * @param e 导出查询后事件
	 */
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);

		DynamicObject[] queryValues = e.getQueryValues();
		// The export rows carry record ids, but cooperation relationships reference boids, so the
		// ids are mapped to boids first.
		List<Long> orgIdList = Arrays.stream(queryValues).map(value -> value.getLong("id")).collect(Collectors.toList());
		// 根据组织id获取组织boId
		QFilter filter = new QFilter("id", "in", orgIdList);
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObject[] orgDetailArr = helper.query("id,boid", filter.toArray());
		Map<Long, Long> orgBoIdMap = Arrays.stream(orgDetailArr)
				.collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getLong("boid")));
		// 获取组织与合作关系的引用关系
		Map<Long, List<DynamicObject>> orgBoId2CoopDynsMap = getOrgId2CoopDynsMap(new ArrayList<>(orgBoIdMap.values()));
		// 为查询结果填充相应的合作关系值
		for (DynamicObject queryValue : queryValues) {
			// Rows are only filled when the exported entity has the cooprelentryentity entry;
			// otherwise the row is left unchanged.
			if (queryValue.getDynamicObjectType().getProperties().containsKey("cooprelentryentity")) {
				long orgId = queryValue.getLong("id");
				// The id is resolved to a boid through the map built from the same id list, and
				// the boid selects that organization's relationship rows.
				long orgBoId = orgBoIdMap.get(orgId);
				List<DynamicObject> list = orgBoId2CoopDynsMap.get(orgBoId);
				if (!CollectionUtils.isEmpty(list)) {
					DynamicObjectCollection collection = queryValue.getDynamicObjectCollection("cooprelentryentity");
					DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
					list.forEach(coopEntity -> {
						// A new row of the entry's own type is built for each relationship and
						// appended to the entry rows the row already holds.
						DynamicObject dynO = new DynamicObject(dynamicObjectType);
						DataEntityPropertyCollection properties = dynO.getDynamicObjectType().getProperties();
						// Each target field is set only when the entry type declares it, so
						// exports whose entry lacks one of the columns still work.
						if (properties.containsKey("coopreltyp")) {
							dynO.set("coopreltyp", coopEntity.getDynamicObject("coopreltype"));
						}
						if (properties.containsKey("cooporgteam")) {
							dynO.set("cooporgteam", coopEntity.getDynamicObject("cooporgteam"));
						}
						collection.add(dynO);
					});
				}
			}
		}
	}

	private Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> orgIdList) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
		// 查询组织当前生效的合作关系
		QFilter filter = new QFilter("org", "in", orgIdList);
		filter.and("iscurrentversion", "=", "1");
		filter.and("datastatus", "=", "1");
		filter.and("enable", "=", "1");
		DynamicObject[] dynamicObjects =
				serviceHelper.query("coopreltype,cooporgteam,org", new QFilter[] {filter});
		// 以org的id为key对合作关系进行分组
		return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyn -> dyn.getLong("org.id")));
	}
}
