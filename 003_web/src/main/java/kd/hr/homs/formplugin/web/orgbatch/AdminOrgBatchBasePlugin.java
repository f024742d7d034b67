/*
 * Backs the modal detail form for one row of a batch administrative-organization adjustment bill,
 * where the row's organization, type, parent and profile fields are edited. The static
 * entryEntityMore opens the form with the row serialized as JSON plus the entry id, bill id, org
 * id and business org as custom parameters. On binding, the form first loads the organization's
 * current data from the database, then overlays the values carried in the row. Organization and
 * type changes made through F7 raise a confirmation, and confirmCallBack either reloads or resets
 * dependent fields, or puts the old value back. A successful save sends the fields to the parent
 * view under prefixed keys and closes the form.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

import org.apache.commons.lang3.time.DateUtils;

/**
 *
 * 行政组织批量调整
 *
 */
public class AdminOrgBatchBasePlugin extends HRDataBaseEdit implements ClickListener, BeforeF7SelectListener, OrgBatchChgBillConstants {
    /**
     * Key prefix that links this form's fields to the parent entry's columns (for example "parent"
     * or "info"), and decides which parent-org fields are loaded and returned. Being static, it is
     * shared by every instance of the class. It must be set before binding, because startsWith is
     * called on it.
     */
    public static String prefix;

    /**
     * Page-cache flag keys. beforeF7Select sets them to "true" and the change handlers reset them
     * to "false", so only a change made through the F7 picker triggers a confirmation; values set
     * by code pass without a prompt.
     */
    private static final String IS_CHANGE_ORG = "isChangeOrg";
    private static final String IS_CHANGE_ORG_TYPE = "isChangeOrgType";

    @Override
    public void afterBindData(EventObject e) {
        // Order matters: database defaults are written first, then the row values from the parent
        // overwrite them. Marking the model unchanged afterwards keeps these loads from counting
        // as user edits.
        super.afterBindData(e);
        // 入参行政组织
        Long orgId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("orgid"));
        // 查询默认数据
        this.setInfoFromDb(orgId, false);
        // 查询bos层是否已经有更改数据
        this.setInfoFromEntry();
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A zero id means the record is new. It then takes the id passed by entryEntityMore, so
        // the entry keeps the same id as the parent's row.
        super.beforeBindData(e);
        // 单据主键
        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
        // 当前行ID
        long id = this.getModel().getDataEntity().getLong("id");
        // 当新增的时候, 后台生成id给前台
        if (id == 0) {
            Object ids = this.getView().getFormShowParameter().getCustomParam("id");
            String idS = ids.toString();
            this.getModel().setValue("id", Long.valueOf(idS));
        }
        // 获取父单据id
        this.getModel().setValue("billid", billId);
        // Presetting id and billid is not an edit, so the dirty flag is cleared again.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // adminorg gets its own listener. The keys from getRegisterBeforeF7ListenerControlList are
        // registered with batch fill turned off, and keys that have no control on this form are
        // skipped.
        super.registerListener(e);
        // 注册F7事件
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        // 监听面板上的F7基础资料字段
        adminOrg.addBeforeF7SelectListener(this);
        // 注册基础资料字段条件过滤事件插件
        List<String> beforeF7ListenerControlList = getRegisterBeforeF7ListenerControlList();
        for (String registerBeforeF7Listener : beforeF7ListenerControlList) {
            BasedataEdit basedataEdit = this.getControl(registerBeforeF7Listener);
            if (null != basedataEdit) {
                basedataEdit.setF7BatchFill(false);
                basedataEdit.addBeforeF7SelectListener(this);
            }

        }
    }

    /**
     * 获取需要注册BeforeF7Select的BasedataEdit基础资料控件的主键ID。
     *
     * @return List<String>
     */
    private List<String> getRegisterBeforeF7ListenerControlList() {
        return Arrays.asList("adminorgtype", "parentorg", "adminorgtype");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each case narrows the F7 list for one field. The adminorg and adminorgtype cases also
        // set a page-cache flag that the matching change handler consumes.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        switch (fieldKey) {
            case "adminorg":
                // 设置自定义F7界面
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Uses a tree list F7 form. When the user lacks permission for all orgs, the
                // choice is limited to the permitted business object ids.
                showParameter.setFormId("haos_orgbatchtreelistf7");

                // 权限组织
                AuthorizedOrgResult authorizedOrgResult = AdminOrgBatchChgHelper.getOrgAuth(this.getView());
                if (!authorizedOrgResult.isHasAllOrgPerm()) {
                    List<Long> hasPermOrgList = authorizedOrgResult.getHasPermOrgs();
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", QCP.in, hasPermOrgList));
                }

                // 设置F7过滤条件
                if (prefix.startsWith("parent")) {
                    // 上级组织
                    QFilter rootFilter = new QFilter("boid", QCP.not_equals, OrgBatchChgBillConstants.ADMINORG_ROOTID);
                    // For parent-prefixed forms the root org (ADMINORG_ROOTID) is excluded before
                    // the filtering from the parent view is applied; otherwise only that shared
                    // filter applies.
                    AdminOrgBatchChgHelper.filterF7Org(this.getView().getParentView(), beforeF7SelectEvent, rootFilter);
                } else {
                    AdminOrgBatchChgHelper.filterF7Org(this.getView().getParentView(), beforeF7SelectEvent, null);
                }

                // 主业务组织
                QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",
                        Collections.singletonList(((DynamicObject) this.getModel().getValue("org")).getLong("id")));
                // Limits orgs to those visible for the business org in the "org" field, which must
                // already be set or the cast value is null. The flag then marks the next adminorg
                // change as user-driven.
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
                getPageCache().put(IS_CHANGE_ORG, "true");
                break;
            case "parentorg":
                // Excludes the ids that getOrgAndChildren returns for the original org (orgid),
                // and lists parents as of the start of today: truncate with field 5
                // (Calendar.DATE) drops the time of day.
                Long orgId = getModel().getDataEntity().getLong("orgid");
                List<Long> orgIds = AdminOrgBatchChgHelper.getOrgAndChildren(orgId);
                if (!orgIds.isEmpty()) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", QCP.not_in, orgIds));
                }
                ListShowParameter showParameter2 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Date date = DateUtils.truncate(new Date(), 5);
                showParameter2.getCustomParams().put("searchdate", date);

                // 主业务组织
                QFilter baseDataFilter2 = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",
                        Collections.singletonList(((DynamicObject) this.getModel().getValue("org")).getLong("id")));
                // Applies the same business-org data filter as the adminorg case.
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter2);
                break;
            case "adminorgtype":
                // No extra filter; the flag only lets adminOrgTypeChanged ask for confirmation.
                getPageCache().put(IS_CHANGE_ORG_TYPE, "true");
                break;
        }
    }

    /**
     * 监听面板上编辑框的值改变的事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Only the org and org-type fields need handling; both handlers do nothing unless their F7
        // flag is "true".
        String fieldKey = changedArgs.getProperty().getName();
        switch (fieldKey) {
            case "adminorg":
                // 切换行政组织
                this.adminOrgChanged(changedArgs);
                break;
            case "adminorgtype":
                // 切换组织类型
                this.adminOrgTypeChanged(changedArgs);
                break;
        }
    }

    /**
     * 切换组织类型
     */
    private void adminOrgTypeChanged(PropertyChangedArgs changedArgs) {
        // The flag is reset before any setValue, so restoring the old value re-enters
        // propertyChanged without prompting again.
        String isChange = (String)getPageCache().get(IS_CHANGE_ORG_TYPE);
        if ("true".equals(isChange)) {
            this.getPageCache().put(IS_CHANGE_ORG_TYPE, "false");
            DynamicObject newValue = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            // Clearing the type is not allowed; the old value is written back.
            if (null == newValue) {
                getModel().setValue("adminorgtype", changedArgs.getChangeSet()[0].getOldValue());
                return;
            }
            DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            // 如果修改后的标准组织类型与原来的标准组织类型一样不进行数据清空
            if (orgType == null || orgType.getLong("adminorgtypestd.id") != newValue.getLong("adminorgtypestd.id")) {
                Long orgTypeOld = orgType != null ? orgType.getLong("id") : 0L;
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminorgtype", this);
                this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致组织的所属公司发生变化，是否确定继续？", "AdminOrgBatchBasePlugin_0", "odc-homs-formplugin"),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null, String.valueOf(orgTypeOld));
            }
        }
    }

    /**
     * 切换组织
     */
    private void adminOrgChanged(PropertyChangedArgs changedArgs) {
        // Same flag handling as adminOrgTypeChanged: clearing is undone, and any other F7 change
        // asks for confirmation.
        String isChange = (String)getPageCache().get(IS_CHANGE_ORG);
        if ("true".equals(isChange)) {
            this.getPageCache().put(IS_CHANGE_ORG, "false");
            if (changedArgs.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue("adminorg", changedArgs.getChangeSet()[0].getOldValue());
                return;
            }
            DynamicObject org = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            DynamicObject newOrg = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            // Both ids are passed as "old#new". A missing old org concatenates as the text "null",
            // for example "null#42", and confirmCallBack turns that back into null.
            Long orgIdOld = org != null ? org.getLong("id") : null;
            Long orgIdNew = newOrg != null ? newOrg.getLong("id") : null;
            if (newOrg != null) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminorg", this);
                this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？", "AdminorgFastChgPlugin_5", "odc-homs-formplugin"),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null, orgIdOld + "#" + orgIdNew);
            }

        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback id tells which confirmation closed: "adminorgtype" or "adminorg".
        int result = event.getResult().getValue();
        this.getView().getFormShowParameter();
        switch (event.getCallBackId()) {
            case "adminorgtype":
                // 组织类型
                if (result == (MessageBoxResult.Yes).getValue()) {
                    // 换类型要清空组织的类型相关字段信息、切换组织类型（统一切换成一样）
                    setOrgTypeInfo(getModel().getDataEntity().getDynamicObject("adminorgtype").getInt("adminorgtypestd.id"));
                } else {
                    // 我要放弃
                    long orgTypeId = Long.parseLong(event.getCustomVaule());
                    getModel().setValue("adminorgtype", orgTypeId == 0 ? null : orgTypeId);
                }
                break;
            case "adminorg":
                // 切换组织
                if (result == (MessageBoxResult.Yes).getValue()) {
                    // Takes the new org id from "old#new". The type flag is forced to "false" so
                    // that the type set by setInfoFromDb does not prompt again.
                    String orgIdNew = event.getCustomVaule().split("#")[1];
                    getPageCache().put(IS_CHANGE_ORG_TYPE, "false");
                    // 切换组织, 默认加载数据
                    this.setInfoFromDb(Long.parseLong(orgIdNew), true);
                    DynamicObject orgType = getModel().getDataEntity().getDynamicObject("adminorgtype");
                    if (orgType != null) {
                        // 设置初始值、清空相关的值、设置可见、可输入
                        AdminOrgBatchChgHelper.setOrgInfoViewByType(orgType.getLong("adminorgtypestd.id"), getView());
                        // 根据类型锚点控件
                        AdminOrgBatchChgHelper.anchorCtlByType(orgType.getInt("adminorgtypestd.id"), getView());
                    }
                } else {
                    // 我要放弃, 原组织id放在customVaule
                    String orgIdOld = event.getCustomVaule().split("#")[0];
                    // Restores the previous org; "null" means there was none.
                    getModel().setValue("adminorg", "null".equals(orgIdOld) ? null : orgIdOld);

                }
                break;
            default:
        }

    }

    /**
     * 根据行政组织类型id, 类型相关字段信息, 清空、显示、锚点
     */
    private void setOrgTypeInfo(int orgType) {
        // 根据类型展示锚点
        AdminOrgBatchChgHelper.anchorCtlByType(orgType, getView());
        // 设置初始值、清空相关的值、设置可见、可输入
        AdminOrgBatchChgHelper.setOrgInfoViewByType((long) orgType, getView());
        // 切换行政组织类型后清空依赖的字段
        this.getModel().setValue("companytype", null);
        this.getModel().setValue("industrytype", null);
        this.getModel().setValue("groupvision", null);
        this.getModel().setValue("groupmission", null);
        this.getModel().setValue("departmenttype", null);
    }

    /**
     *
     * 从bos获取信息填充当前的form
     */
    protected void setInfoFromEntry() {
        // 是否卡片打开
        String isCardStr = (String) this.getView().getFormShowParameter().getCustomParam("iscard");
        // Only a form not opened as a card copies the row data; entryEntityMore passes
        // "isCardFalse", so rows opened from the grid take this branch.
        if (!"isCardTrue".equals(isCardStr)) {
            Object selectObject = this.getView().getFormShowParameter().getCustomParam("selectObject");
            Map<String, Object> map = SerializationUtils.fromJsonString(selectObject.toString(), Map.class);
            // Removes the "prefix_" text from each key, for example "parent_adminorg" becomes
            // "adminorg" when prefix is "parent". String.replace removes it anywhere in the key,
            // not only at the start.
            Map<String, Object> noPrefixMap = map.entrySet().stream().collect(
                    HashMap::new,
                    (m, v) -> m.put(v.getKey().replace(prefix + "_", ""), v.getValue()),
                    HashMap::putAll);
            Stream<String> fields = Stream.of("adminorg", "number", "name", "simplename", "adminorgtype", "establishmentdate", "corporateorg",
                    "tobedisableflag", "changescene", "changereason", "changedescription", "adminorglayer", "adminorgfunction",
                    "oriparentorg_name", "companyarea", "city", "workplace", "org");
            // Only the listed fields are copied. Missing or null values leave the database-loaded
            // values in place, because setValue skips nulls.
            fields.forEach(s -> setValue(s, noPrefixMap.get(s)));
            setValue("billid", this.getView().getFormShowParameter().getCustomParam("billid"));
            // Parent-prefixed rows also carry the new parent and its name.
            if (prefix.startsWith("parent")) {
                setValue("parentorg", noPrefixMap.get("parentorg"));
                setValue("parentorg_name", noPrefixMap.get("parentorg_name"));
            }
        }
        // Anchors by the standard type of the current org type, whether or not row data was
        // copied.
        DynamicObject orgTypeDy = this.getModel().getDataEntity().getDynamicObject("adminorgtype");
        if (orgTypeDy != null) {
            AdminOrgBatchChgHelper.anchorCtlByType(orgTypeDy.getInt("adminorgtypestd.id"), getView());
        }
    }

    /**
     * 从数据库中查询行政组织数据, orgChange 是否是切换组织动作，只有切换行政组织或分录尚未保存时才重新塞数据
     */
    protected void setInfoFromDb(Long orgId, boolean orgChange) {
        // Zero means no org, so nothing is loaded. An entry already saved (found in
        // homs_batchorgentity) keeps its stored values unless the org was switched.
        if (orgId == 0) return;
        Object entryId = this.getView().getFormShowParameter().getCustomParam("id");
        HRBaseServiceHelper orgChgBillEntryDAO = new HRBaseServiceHelper("homs_batchorgentity");
        boolean entryIdExists = orgChgBillEntryDAO.isExists(entryId);

        // The coordination rows are cleared first so that rows from a previous org do not remain
        // after a switch.
        if (orgChange || !entryIdExists) {
            // 清空协调关系
            this.getModel().deleteEntryData("cooprelentryentity");
            // 从数据库中查询后续塞入的数据
            // 1. 加载行政组织
            DynamicObject orgMasterInfo = AdminOrgBatchChgHelper.getOrgDyById(orgId);
            // Department, company, group and coordination data are all looked up by the org's
            // boid, not its id.
            long orgBoId = orgMasterInfo.getLong("boid");
            DynamicObject orgDeptInfo = AdminOrgBatchChgHelper.getDepartment(orgBoId);
            DynamicObject orgCompanyInfo = AdminOrgBatchChgHelper.getCompany(orgBoId);
            DynamicObject orgGroupInfo = AdminOrgBatchChgHelper.getGroup(orgBoId);
            DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(orgBoId);
            // 加载协调关系
            setCoopInfo(orgCoopInfoArr);
            this.getModel().setValue("adminorg", orgId);
            // 原行政组织id
            this.getModel().setValue("orgid", orgId);
            this.getModel().setValue("adminorgtype", orgMasterInfo.getLong("adminorgtype.id"));
            // On parent-prefixed forms the new parent is left empty for the user to choose.
            // Otherwise the parent is set to the id returned by getHisId, the version in effect.
            if (prefix.startsWith("parent")) {
                // 上级组织是被批量调整的组织
                this.getModel().setValue("parentorg", null);
            } else {
                // 这里要查询到生效的版本ID
                this.getModel().setValue("parentorg", AdminOrgBatchChgHelper.getHisId(orgMasterInfo.getLong("parentorg.id")));
            }
            OrgChgUtil.setValue(this.getModel(), orgMasterInfo, "", "name");
            this.getModel().setValue("oriname", orgMasterInfo.get("name"));
            this.getModel().setValue("number", orgMasterInfo.get("number"));
            this.getModel().setValue("simplename", orgMasterInfo.getLocaleString("simplename"));
            this.getModel().setValue("oriparentorg", orgMasterInfo.getLong("parentorg.id"));
            // The original parent's long name is resolved as of the parent bill's modifytime, so
            // it matches the bill's date.
            Date modifyTime = OrgChgUtil.getView(getView()).getModel().getDataEntity().getDate("modifytime");
            this.getModel().setValue("oriparentorg_name", OrgBatchBillHelper.getOrgLongName(orgMasterInfo.getLong("parentorg.id"), modifyTime));
            this.getModel().setValue("parentorg_name", null);
            this.getModel().setValue("establishmentdate", orgMasterInfo.get("establishmentdate"));
            this.getModel().setValue("corporateorg", orgMasterInfo.get("corporateorg"));
            this.getModel().setValue("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
            this.getModel().setValue("tobedisabledate", orgMasterInfo.get("tobedisabledate"));
            this.getModel().setValue("adminorglayer", orgMasterInfo.get("adminorglayer"));
            this.getModel().setValue("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
            this.getModel().setValue("companyarea", orgMasterInfo.get("companyarea"));
            this.getModel().setValue("city", orgMasterInfo.get("city"));
            this.getModel().setValue("workplace", orgMasterInfo.get("workplace"));
            this.getModel().setValue("detailaddress", orgMasterInfo.get("detailaddress"));
            // Stored indexes outside 1..99999 are replaced by a computed next index.
            this.getModel().setValue("index", getOrgIndex(orgMasterInfo.getInt("index"), orgMasterInfo));
            this.getModel().setValue("description", orgMasterInfo.get("description"));
            this.getModel().setValue("positioning", orgMasterInfo.get("positioning"));
            this.getModel().setValue("mainduty", orgMasterInfo.get("mainduty"));
            this.getModel().setValue("safelevel", orgMasterInfo.get("safelevel"));
            this.getModel().setValue("safetype", orgMasterInfo.get("safetype"));
            this.getModel().setValue("safedescription", orgMasterInfo.get("safedescription"));


            // 公司
            if (orgCompanyInfo != null) {
                this.getModel().setValue("companytype", orgCompanyInfo.get("companytype"));
                this.getModel().setValue("industrytype", orgCompanyInfo.get("industrytype"));
            } else {
                this.getModel().setValue("companytype", null);
                this.getModel().setValue("industrytype", null);
            }
            // 集团
            if (orgGroupInfo != null) {
                this.getModel().setValue("groupvision", orgGroupInfo.get("groupvision"));
                this.getModel().setValue("groupmission", orgGroupInfo.get("groupmission"));
            } else {
                this.getModel().setValue("groupvision", null);
                this.getModel().setValue("groupmission", null);
            }
            // 部门
            if (orgDeptInfo != null) {
                this.getModel().setValue("departmenttype", orgDeptInfo.get("departmenttype"));
            } else {
                this.getModel().setValue("departmenttype", null);
            }

            // 要塞入org
            Object orgParam = this.getView().getFormShowParameter().getCustomParam("org");
            // The business org comes from the opening parameters and is set only when present.
            if (orgParam != null) {
                this.getModel().setValue("org", orgParam);
            }

        }
    }

    // 特殊字段, 解决掉
    private void setValue(String key, Object value) {
        // The property must exist for the key, because its type is read before the null check.
        // Basedata values come out of JSON as maps, so only their "id" entry is set. A null id, or
        // a value whose text is "0", is skipped.
        Class<?> propertyType = this.getModel().getProperty(key).getPropertyType();
        if (value == null) return;
        if (propertyType.equals(DynamicObject.class)) {
            Object id = ((Map) value).get("id");
            if (id != null && !HRStringUtils.equals(value.toString(), "0")) {
                this.getModel().setValue(key, id);
            }
        } else {
            this.getModel().setValue(key, value);
        }
    }

    /**
     * 处理为空或需要重新计算的顺序号
     */
    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        // Recomputes the index as one more than the largest index among the other current-version
        // orgs under the same parent, starting from 1. Example: sibling indexes 3, 7, 5 give 4,
        // then 8, and 5 is below 8, so the result is 8. With no siblings the result is 1. Once the
        // running value reaches 100000, later rows no longer raise it.
        if (index == null || index < 1 || index > 99999) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter qFilter = new QFilter("parentorg", QCP.equals, orgMasterInfo.getLong("parentorg.id"))
                    .and("id", QCP.not_equals, orgMasterInfo.getLong("id"))
                    .and("iscurrentversion", QCP.equals, true);
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            index = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    if (dy.getInt("index") >= index && index < 100000) {
                        index = dy.getInt("index") + 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * 设置协调关系Value
     */
    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        // An empty array adds no rows. Each row holds the relation type id, the team id (null when
        // unset) and the source record id. Relations whose type id is 1010 are left out.
        if (orgCoopInfoArr.length > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("coopreltyp");
            vs.addField("cooporgteam");
            vs.addField("cooprelid");
            for (DynamicObject coop : orgCoopInfoArr) {
                // 跳过类型id为1010的协调关系
                if (coop.getLong("coopreltype.id") != 1010L) {
                    vs.addRow(new Object[]{
                            coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null,
                            coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null,
                            coop.get("id")
                    });
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // The rows are created in one batch between beginInit and endInit, and the grid is
            // then refreshed so the new rows are displayed.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            this.getView().updateView("cooprelentryentity");
        }
        // Loading coordination rows is not a user edit, so the dirty flag is cleared even when no
        // rows were added.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Only a successful save returns data; a failed save leaves the form open.
        if (HRStringUtils.equals(key, "save") && result.isSuccess()) {
            DynamicObject data = getModel().getDataEntity();

            Map<String, Object> map = new HashMap<>(1);
            Stream<String> entryEntity = Stream.of("adminorg", "number", "name", "simplename"
                    , "adminorgtype", "corporateorg", "tobedisableflag",
                    "changescene", "changereason", "changedescription", "adminorglayer", "adminorgfunction",
                    "companyarea", "city", "workplace", "org", "safelevel", "safetype");
            // Field values are read through OrgChgUtil.getValue. Each form type adds its own
            // parent fields, and the info form also adds the original parent name and the
            // establishment date.
            entryEntity.forEach(s -> map.put(s, OrgChgUtil.getValue(getModel(), s)));
            if (prefix.startsWith("parent")) {
                map.put("parentorg", data.getDynamicObject("parentorg"));
                map.put("parentorg_name", data.getLocaleString("parentorg_name"));
            } else {
                map.put("parentorg", data.getDynamicObject("parentorg"));
                map.put("oriparentorg_name", data.getString("oriparentorg_name"));
                map.put("establishmentdate", data.getDate("establishmentdate"));
            }
            // Adds the prefix back to every key, so "name" becomes "info_name" when prefix is
            // "info". The key "id" is added unprefixed afterwards, so the parent can find the row.
            Map<String, Object> prefixMap = map.entrySet().stream().collect(
                    HashMap::new,
                    (m, v) -> m.put(prefix + "_" + v.getKey(), v.getValue()),
                    HashMap::putAll);
            prefixMap.put("id", data.getLong("id"));
            this.getView().returnDataToParent(prefixMap);
            this.getView().close();
        }
    }

    /**
     * 查看行政组织明细信息
     */
    public static void entryEntityMore(IDataModel iDataModel, IFormView iFormView, String tag, OperationStatus status) {
        // The grid and the collection are named "entryentity_" plus the tag. The focused row index
        // selects the row whose data is sent.
        EntryGrid entryEntity = iFormView.getControl("entryentity_" + tag);
        int row = entryEntity.getEntryState().getFocusRow();
        DynamicObject dynamicObject = iDataModel.getDataEntity(true).getDynamicObjectCollection("entryentity_" + tag).get(row);
        Map map = HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject);

        // 分录行id
        long id = dynamicObject.getLong("id");
        // 参数构造
        BillShowParameter formShowParameter = new BillShowParameter();
        // "parent" and "info" each map to their own form; other tags set no form id.
        if ("parent".equals(tag)) {
            formShowParameter.setFormId("homs_batchorgentityparent");
        } else if ("info".equals(tag)) {
            formShowParameter.setFormId("homs_batchorgentityinfo");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_batchorgentity");
        // A row that is already saved is opened by its primary key. Otherwise only the id is
        // passed, and beforeBindData assigns it to the new record. The id parameter is also set
        // unconditionally below, because setInfoFromDb reads it to check whether the entry exists.
        boolean exists = helper.isExists(id);
        if (exists) {
            formShowParameter.setPkId(id);
        } else {
            formShowParameter.setCustomParam("id", id);
        }
        // 设置页面状态
        formShowParameter.setStatus(status);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 当前分录行的数据
        formShowParameter.setCustomParam("selectObject", SerializationUtils.toJsonString(map));
        // 单据主键
        formShowParameter.setCustomParam("billid", iDataModel.getValue("id"));
        // 行政ID
        formShowParameter.setCustomParam("orgid", String.valueOf(dynamicObject.getLong(tag + "_" + "adminorg" + "." + "id")));
        // 是否是卡片打开
        formShowParameter.setCustomParam("iscard", "isCardFalse");
        // The business org is passed as an id; setInfoFromDb puts it into "org" when it is
        // present.
        formShowParameter.setCustomParam("org", iDataModel.getDataEntity().getLong("org.id"));
        // 获取操作的序号
        int sequence = AdminOrgBatchChgHelper.getEntrySeq(iDataModel, BillEntryHelperEnum.getChangeTypeIdByPrefix(tag));
        formShowParameter.setCustomParam("sequence", sequence);
        // The close callback goes to AdminorgBatchBillPlugin with the grid key, so the returned
        // prefixed map can be matched to its grid.
        formShowParameter.setCloseCallBack(new CloseCallBack(AdminorgBatchBillPlugin.class.getName(), "entryentity_" + tag));
        iFormView.showForm(formShowParameter);

    }
}
