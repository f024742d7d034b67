/*
 * Builds and edits a child form whose grid, entryentity, lists administrative orgs for a batch
 * org-change bill opened from a parent bill form. On binding, the orgs passed in the selectOrg
 * parameter are turned into grid rows, with each row's data taken from the parent form's add,
 * parent-change or info-change entries when the org appears there, or else from the stored org
 * record. Field edits on the grid re-derive the change type, change scene, sort index and location
 * fields, and F7 pickers are narrowed by the focus row's org and by the user's org permissions.
 * Switching a row's org goes through a confirm box that uses the page cache to remember the
 * previous org id, and deletes also go through confirm boxes. Saving hands the grid rows back to
 * the parent view and closes, and the more_info action opens a modal detail form whose returned
 * values are written back into the matching row.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillChartListHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.enums.EntryEntityEnum;
import kd.hr.homs.common.model.ChgOrgInfoDto;

/**
 *
 * 批量组织建模表单插件
 *
 */
public class AdminorgBatchChartParentListPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener  {

    /**
     * Logger for this plugin.
     */
    private static final Log logger = LogFactory.getLog(AdminorgBatchChartParentListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes the chosen orgs as a fastjson array; when the parameter is absent no
        // rows are built and the grid stays empty.
        JSONArray orgJson = (JSONArray) this.getView().getFormShowParameter().getCustomParam("selectOrg");
        if (orgJson != null) {
            // Round-tripping through a JSON string turns the generic JSONArray into typed
            // ChgOrgInfoDto objects, each carrying an org id and its chosen parent id.
            List<ChgOrgInfoDto> orgList = JSON.parseArray(orgJson.toJSONString(), ChgOrgInfoDto.class);
            setOrgEntryEntity(orgList);
        }
        //记录父页面的生效日期
        getModel().setValue("bsed",this.getView().getParentView().getModel().getDataEntity().get("effdt"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows written during binding would otherwise count as unsaved edits, so the model is
        // reset to unchanged and closing right after opening does not prompt.
        this.getModel().setDataChanged(false);
    }

    /**
     * 子表单批量组织维护信息数据
     *
     * @param orgList
     */
    private void setOrgEntryEntity(List<ChgOrgInfoDto> orgList) {
        // Org ids are kept in a list for the bulk org load, while parent ids go into a set so each
        // parent's long name is looked up once.
        List<Long> orgIds = new ArrayList<>();
        Set<Long> parentIds = new HashSet<>(orgList.size());
        orgList.forEach(orgInfo -> {
            orgIds.add(orgInfo.getOrgId());
            parentIds.add(orgInfo.getParentId());
        });
        // The modifytime of the bill found through OrgChgUtil is passed to the long-name lookup
        // along with the parent ids.
        Date modifyTime = OrgChgUtil.getView(getView()).getModel().getDataEntity().getDate("modifytime");
        Map<Long, String> orgLongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentIds, modifyTime);
        // Maps each org to the parent the user picked, with a null parent stored as 0L;
        // Collectors.toMap throws IllegalStateException if the same org id appears twice in
        // orgList.
        Map<Long, Long> orgMap = orgList.stream().collect(Collectors.toMap(orgInfoDto -> orgInfoDto.getOrgId(), orgInfoDto -> orgInfoDto.getParentId() == null ? 0L : orgInfoDto.getParentId()));
        // When this load returns no records, the whole grid build below is skipped and no rows are
        // added.
        DynamicObject[] dynamicObjects = AdminOrgBatchChgHelper.getOrgDyCollectionByIds(orgIds);
        if (dynamicObjects.length > 0) {
            // The field keys below set the column order that every addRow array in the four
            // set*EntryToEntry methods must follow, 25 values in this exact order.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("adminorg");
            vs.addField("number");
            vs.addField("name");
            vs.addField("old_parentorg");
            vs.addField("oriparentorg_name");
            vs.addField("parentorg");
            vs.addField("parentorg_name");
            vs.addField("simplename");
            vs.addField("adminorgtype");
            vs.addField("establishmentdate");
            vs.addField("corporateorg");
            vs.addField("changescene");
            vs.addField("tobedisableflag");
            vs.addField("adminorglayer");
            vs.addField("adminorgfunction");
            vs.addField("companyarea");
            vs.addField("city");
            vs.addField("workplace");
            vs.addField("changetype");
            vs.addField("index");
            vs.addField("billid");
            vs.addField("org");
            vs.addField("safelevel");
            vs.addField("safetype");
            // Change scenes are loaded once here for the add and parent change types, and each
            // builder only auto-fills the scene when exactly one is found.
            DynamicObject[] addChangesceneDys = getChangesceneByChgType(OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
            DynamicObject[] parentChangesceneDys = getChangesceneByChgType(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT);
            // billid is a custom parameter of this form and is copied into every built row.
            Long billid =(Long) this.getView().getFormShowParameter().getCustomParam("billid");
            // Parent-form entries are indexed by org id so each loaded org can be matched; a
            // duplicate org id within one entry makes toMap throw.
            Map<Long, DynamicObject> addMap = (Map<Long, DynamicObject>) this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_add").stream().collect(Collectors.toMap(dyn -> dyn.getLong("add_adminorg"), dyn -> dyn));
            Map<Long, DynamicObject> parentMap = (Map<Long, DynamicObject>) this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_parent").stream().collect(Collectors.toMap(dyn -> dyn.getLong("parent_adminorg.id"), dyn -> dyn));
            Map<Long, DynamicObject> infoMap = (Map<Long, DynamicObject>) this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_info").stream().collect(Collectors.toMap(dyn -> dyn.getLong("info_adminorg.id"), dyn -> dyn));
            // Precedence is add entry, then parent-change entry, then info-change entry, then the
            // stored org itself, so an org found in several entries takes its row from the first
            // match.
            for (DynamicObject dy : dynamicObjects) {
                Long orgId = dy.getLong("id");
                if (addMap.containsKey(orgId)) {
                    setAddEntryToEntry(vs, dy, billid, orgMap, addChangesceneDys, addMap, orgLongNameMap);
                } else if (parentMap.containsKey(orgId)) {
                    setParentEntryToEntry(vs, dy, billid, orgMap, parentChangesceneDys, parentMap, orgLongNameMap);
                } else if (infoMap.containsKey(orgId)) {
                    setInfoEntryToEntry(vs, dy, billid, orgMap, parentChangesceneDys, infoMap, orgLongNameMap);
                } else {
                    setMasterEntryToEntry(vs, dy, billid, orgMap, parentChangesceneDys, orgLongNameMap);
                }
            }
            // Rows are inserted in one batch while the model is in init mode, so the insert is
            // treated as loading rather than as field-by-field user edits.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
            // Field enablement is applied after the view refresh, so it acts on the newly inserted
            // rows.
            OrgBatchBillChartListHelper.setFieldEnable(this.getView());
        }
    }

    /**
     * Builds a grid row from the parent form's add entry, keeping that entry's row id so saved
     * data stays linked to it.
     */
    private void setAddEntryToEntry(TableValueSetter vs, DynamicObject dy, Long billid, Map<Long, Long> orgMap, DynamicObject[] changesceneDys, Map<Long, DynamicObject> entrtyMap, Map<Long, String> orgLongNameMap) {
        // entrtyMap is keyed by org id and the caller only calls this when the key exists, so
        // addDy is present.
        DynamicObject addDy = entrtyMap.get(dy.getLong("id"));
        // The stored org's current parent is read both as a version id and as a source version id,
        // with 0L when there is no parent, so the user's chosen parent can be matched against
        // either form of the id.
        Long oldParentSourcevId = dy.getDynamicObject("parentorg") != null ? dy.getLong("parentorg.sourcevid") : 0L;
        Long oldParentId = dy.getDynamicObject("parentorg") != null ? dy.getLong("parentorg.id") : 0L;
        Long orgId = dy.getLong("id");
        vs.addRow(new Object[]{addDy.getLong("id"),
                addDy.getLong("add_adminorg"),
                addDy.getString("add_number"),
                addDy.getString("add_name"),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_parentorg")),
                HRDyObjectPropUtil.getName(addDy.getDynamicObject("add_parentorg")),
                !oldParentId.equals(orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgMap.get(orgId) : null,
                !oldParentId.equals(orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgLongNameMap.get(orgMap.get(orgId)) : "",
                addDy.getString("add_simplename"),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_adminorgtype")),
                addDy.getDate("add_establishmentdate"),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_corporateorg")),
                changesceneDys.length == 1 ? changesceneDys[0].getLong("id") : null,
                dy.getString("tobedisableflag"),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_adminorglayer")),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_adminorgfunction")),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_companyarea")),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_city")),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_workplace")),
                OrgBatchChgBillConstants.CHANGE_TYPE_ADD,
                dy.getInt("index"),
                billid,
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_org")),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_safelevel")),
                HRDyObjectPropUtil.getIdLongObject(addDy.getDynamicObject("add_safetype"))
        });
    }

    /**
     * Builds a row from the parent form's parent-change entry, reusing that entry's row id.
     */
    private void setParentEntryToEntry(TableValueSetter vs, DynamicObject dy, Long billid, Map<Long, Long> orgMap, DynamicObject[] parentChangesceneDys, Map<Long, DynamicObject> entrtyMap, Map<Long, String> orgLongNameMap) {
        DynamicObject parentDy = entrtyMap.get(dy.getLong("id"));
        // Here the old parent is the one recorded on the parent-change entry itself, not the
        // stored org's parent as in the other builders.
        Long oldParentSourcevId =   parentDy.getDynamicObject("parent_parentorg") != null ? parentDy.getLong("parent_parentorg.sourcevid") : 0L;
        Long oldParentId =   parentDy.getDynamicObject("parent_parentorg") != null ? parentDy.getLong("parent_parentorg.id") : 0L;
        Long orgId = dy.getLong("id");
        vs.addRow(new Object[]{parentDy.getLong("id"),
                parentDy.getLong("parent_adminorg.id"),
                parentDy.getString("parent_number"),
                parentDy.getString("parent_name"),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_parentorg")),
                parentDy.getString("parent_oriparentorg_name"),
                !oldParentId.equals( orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgMap.get(orgId) : null,
                !oldParentId.equals( orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgLongNameMap.get(orgMap.get(orgId)) : "",
                parentDy.getString("parent_simplename"),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_adminorgtype")),
                parentDy.getDate("parent_establishmentdate"),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_corporateorg")),
                parentChangesceneDys.length == 1 ? parentChangesceneDys[0].getLong("id") : null,
                parentDy.getString("parent_tobedisableflag"),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_adminorglayer")),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_adminorgfunction")),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_companyarea")),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_city")),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_workplace")),
                OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                dy.getInt("index"),
                billid,
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_org")),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_safelevel")),
                HRDyObjectPropUtil.getIdLongObject(parentDy.getDynamicObject("parent_safetype"))
        });
    }

    /**
     * Builds a row from the parent form's info-change entry, reusing its row id, but marks it with
     * the parent change type and parent-change scene.
     */
    private void setInfoEntryToEntry(TableValueSetter vs, DynamicObject dy, Long billid, Map<Long, Long> orgMap, DynamicObject[] parentChangesceneDys, Map<Long, DynamicObject> entrtyMap, Map<Long, String> orgLongNameMap) {
        DynamicObject infoDy = entrtyMap.get(dy.getLong("id"));
        // The old parent is taken from the stored org, so a chosen parent that equals its current
        // parent leaves the new-parent columns empty.
        Long oldParentSourcevId = dy.getDynamicObject("parentorg") != null ? dy.getLong("parentorg.sourcevid") : 0L;
        Long oldParentId = dy.getDynamicObject("parentorg") != null ? dy.getLong("parentorg.id") : 0L;
        Long orgId = dy.getLong("id");
        vs.addRow(new Object[]{
                infoDy.getLong("id"),
                infoDy.getLong("info_adminorg.id"),
                infoDy.getString("info_number"),
                infoDy.getString("info_name"),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_parentorg")),
                infoDy.getString("info_oriparentorg_name"),
                !oldParentId.equals(orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgMap.get(orgId) : null,
                !oldParentId.equals(orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgLongNameMap.get(orgMap.get(orgId)) : "",
                infoDy.getString("info_simplename"),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_adminorgtype")),
                infoDy.getDate("info_establishmentdate"),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_corporateorg")),
                parentChangesceneDys.length == 1 ? parentChangesceneDys[0].getLong("id") : null,
                infoDy.getString("info_tobedisableflag"),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_adminorglayer")),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_adminorgfunction")),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_companyarea")),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_city")),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_workplace")),
                OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                dy.getInt("index"), billid,
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_org")),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_safelevel")),
                HRDyObjectPropUtil.getIdLongObject(infoDy.getDynamicObject("info_safetype"))
        });
    }

    /**
     * Builds a row purely from the stored org for orgs not found in any parent-form entry.
     */
    private void setMasterEntryToEntry(TableValueSetter vs, DynamicObject dy, Long billid, Map<Long, Long> orgMap, DynamicObject[] parentChangesceneDys, Map<Long, String> orgLongNameMap) {
        Long oldParentSourcevId = dy.getDynamicObject("parentorg") != null ? dy.getLong("parentorg.sourcevid") : 0L;
        Long oldParentId = dy.getDynamicObject("parentorg") != null ? dy.getLong("parentorg.id") : 0L;
        Long orgId = dy.getLong("id");
        // No entry row exists yet, so a fresh id is generated for the homs_batchorgentity entity.
        vs.addRow(new Object[]{ORM.create().genLongId("homs_batchorgentity"),
                dy.getLong("id"),
                dy.getString("number"),
                dy.getString("name"),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("parentorg")),
                HRDyObjectPropUtil.getName(dy.getDynamicObject("parentorg")),
                !oldParentId.equals( orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgMap.get(orgId) : null,
                !oldParentId.equals( orgMap.get(orgId)) && !oldParentSourcevId.equals(orgMap.get(orgId)) ? orgLongNameMap.get(orgMap.get(orgId)) : "",
                dy.getString("simplename"),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("adminorgtype")),
                dy.getDate("establishmentdate"),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("corporateorg")),
                parentChangesceneDys.length == 1 ? parentChangesceneDys[0].getLong("id") : null,
                dy.getString("tobedisableflag"),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("adminorglayer")),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("adminorgfunction")),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("companyarea")),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("city")),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("workplace")),
                OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                dy.getInt("index"),
                billid,
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("org")),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("safelevel")),
                HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("safetype"))
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit adminOrgForParent = this.getView().getControl("adminorg");
        adminOrgForParent.addBeforeF7SelectListener(this);
        BasedataEdit changeSceneForParent = this.getView().getControl("changescene");
        changeSceneForParent.addBeforeF7SelectListener(this);
        BasedataEdit parentBased = this.getView().getControl("parentorg");
        parentBased.addBeforeF7SelectListener(this);
        BasedataEdit adminOrgTypeForParent = this.getView().getControl("adminorgtype");
        adminOrgTypeForParent.addBeforeF7SelectListener(this);
        BasedataEdit changeReasonForParent = this.getView().getControl("changereason");
        changeReasonForParent.addBeforeF7SelectListener(this);
        BasedataEdit cityForParent = this.getView().getControl("city");
        cityForParent.addBeforeF7SelectListener(this);
        BasedataEdit parentCorporateOrg = this.getView().getControl("corporateorg");
        parentCorporateOrg.addBeforeF7SelectListener(this);
        BasedataEdit adminorglayerForParent = this.getView().getControl("adminorglayer");
        adminorglayerForParent.addBeforeF7SelectListener(this);
        BasedataEdit adminorgfunctionForParent = this.getView().getControl("adminorgfunction");
        adminorgfunctionForParent.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        // The row index and new value are read from the first change-set entry before the switch,
        // so every field change, including unhandled ones, goes through this read.
        int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
        Object objectNew = changedArgs.getChangeSet()[0].getNewValue();
        switch (fieldKey) {
            case "adminorg":
                adminorgChange(changedArgs);
                break;
            case "parentorg":
                parentChange(changedArgs);
                break;
            case "changescene":
                // A new scene clears the old change reason, since a reason is chosen per scene;
                // clearing the scene leaves the reason disabled.
                getView().setEnable(Boolean.TRUE, rowIndex, "changereason");
                getModel().setValue("changereason", null, rowIndex);
                if (Objects.isNull(objectNew)) {
                    getView().setEnable(Boolean.FALSE, rowIndex, "changereason");
                }
                break;
            case "companyarea":
                // The row's current workplace is passed to the helper along with the change, for
                // the country/area and city cases alike.
                DynamicObject workplace = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex)
                        .getDynamicObject("workplace");
                AdminOrgBatchChgHelper.propChgForCountryArea(changedArgs, getModel(), workplace, "entryentity");
                break;
            case "city":
                workplace = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex)
                        .getDynamicObject("workplace");
                AdminOrgBatchChgHelper.propChgForCity(changedArgs, getModel(), workplace, "entryentity");
                break;
            default:
                break;
        }
    }

    /**
     * 上级行政组织变更事件
     * @param changedArgs
     */
    private void parentChange(PropertyChangedArgs changedArgs) {
        // Clearing the parent does nothing, so the row keeps its change type, scene and index.
        DynamicObject newValue = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        // The row is taken from the grid's focus row rather than from the change set.
        int row = getFocusRow();
        DynamicObject dynamicObject = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row);
        DynamicObject adminorgDy = dynamicObject.getDynamicObject("adminorg");
        // Old parent is the current parent of the row's org (0L when the row has no org or the org
        // has no parent); the new one is compared by its boid.
        long oldParentId = adminorgDy != null && adminorgDy.getDynamicObject("parentorg") != null ? adminorgDy.getLong("parentorg.id") : 0L;
        long newParentId = newValue.getLong("boid");
        //变更类型
        Long changeType = dynamicObject.getLong("changetype.id");
        // A real parent change applies the parent-org helper and places the org after its new
        // siblings through setIndex.
        if (oldParentId != newParentId) {
            Long id = HRDyObjectPropUtil.getIdLongObject(dynamicObject.getDynamicObject("adminorg"));
            AdminOrgBatchChgHelper.propChgForParentOrg(getView(), newValue, "entryentity", row);
            setIndex(newValue, id, row);
            //信息变更的行改为上级变更
            if (changeType.equals(OrgBatchChgBillConstants.CHANGE_TYPE_INFO)) {
                getModel().setValue("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, row);
                DynamicObject[] parentChangesceneDys = getChangesceneByChgType(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT);
                getModel().setValue("changescene", parentChangesceneDys.length == 1 ? parentChangesceneDys[0].getLong("id") : null);
            }
        } else {
            // Picking the original parent again leaves add rows and org-less rows untouched; other
            // rows fall back to the info change type.
            if (adminorgDy == null || OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(changeType)) {
                return;
            }
            // The stored org record is reloaded so its original index can be restored below.
            DynamicObject orgDy = AdminOrgBatchChgHelper.getOrgDyById(adminorgDy.getLong("id"));
            getModel().setValue("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_INFO, row);
            DynamicObject[] infoChangesceneDys = getChangesceneByChgType(OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
            getModel().setValue("changescene", infoChangesceneDys.length == 1 ? infoChangesceneDys[0].getLong("id") : null);
            //变回原值,定位到上级组织更改之前
            getModel().setValue("index", orgDy.getInt("index"), row);
        }
    }

    /**
     * 上级改变，位置赋值
     */
    private void setIndex(DynamicObject parentDy, Long orgId, int row) {
        // Looks up current versions of other orgs under the chosen parent and puts this org after
        // the highest sibling index.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // A missing parent or one with id 0 leaves the index as it is.
        if (parentDy == null || parentDy.getLong("id") == 0) {
            return;
        } else {
            // The sibling query matches the parent's boid, leaves out this org's own id and keeps
            // only current versions, so the org's own row does not raise the result.
            QFilter qFilter = new QFilter("parentorg", "=", parentDy.getLong("boid"))
                    .and("id", "!=", orgId)
                    .and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index",
                    qFilter.toArray());
            // Starts at 1, so a parent with no siblings gives index 1. Siblings 3, 7, 5 give 4,
            // then 8, and 5 is skipped, so the index is 8. Once max reaches 100000 it stops
            // rising.
            int max = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    if (dy.getInt("index") >= max && max < 100000) {
                        max = dy.getInt("index") + 1;
                    }
                }
            }
            getModel().setValue("index", max, row);
        }
    }

    /**
     * 选择行政组织事件
     *
     * @param changedArgs
     */
    private void adminorgChange(PropertyChangedArgs changedArgs) {
        // The page cache holds the previous org id while the confirm box is open; the cancel path
        // writes that id back, which re-enters here.
        String oldOrgId = getPageCache().get("orgId");
        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        //新值(不为空)
        DynamicObject dynamicObject = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
        Long orgId =  dynamicObject.getLong("id");
        String orgIdStr = String.valueOf(orgId);
        // When the new org equals the cached one the change is the cancel path restoring the old
        // org, so no second confirm is shown.
        if (HRStringUtils.equals(orgIdStr, oldOrgId)) {
            return;
        }
        //原值(可能为空)
        DynamicObject orgDy  =(DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
        // With no previous org, 0 is cached, and cancelling writes 0 back into the field.
        Long orgOld=orgDy==null?0L: orgDy.getLong("id");
        getPageCache().put("orgId", String.valueOf(orgOld));
        // The answer arrives in confirmCallBack under the id select_org, which either reloads the
        // row or restores the old org.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org", this);
        this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续", "AdminorgFastChgPlugin_5", "odc-homs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * 点击按钮触发afterdooperation
     *
     * @param eventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        switch (key) {
            case "delete_one":
                // A single delete always reports one row in the confirm text.
                openDelConfirm(key,1);
                break;
            case "delete_all":
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                // Bulk delete counts the selected rows; with none selected, openDelConfirm shows a
                // tip instead of a confirm.
                openDelConfirm(key, entryGrid.getSelectRows().length);
                break;
            case "save":
                // Only a successful save returns the grid rows to the parent view; the changed
                // flag is reset before closing so the close does not prompt for unsaved data.
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.getView().returnDataToParent(getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                }
                break;
            case "more_info":
                editParent(this.getModel(),this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Opens the detail form for the focus row as a modal bill form and passes the full row as JSON
     * in selectObject.
     */
    private void editParent(IDataModel iDataModel, IFormView iFormView) {
        EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
        int row = entryEntity.getEntryState().getFocusRow();
        DynamicObject dynamicObject = (DynamicObject) iDataModel.getDataEntity(true).getDynamicObjectCollection("entryentity").get(row);
        long id = dynamicObject.getLong("id");
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_batchorgentityparent");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // The detail form is opened on a saved record only when homs_batchorgentity already holds
        // a row with this id and the same org; otherwise it opens without a primary key and relies
        // on the passed row data.
        QFilter qFilter = new QFilter("id", "=", id).and(new QFilter("adminorg", "=", dynamicObject.getLong("adminorg.id")));
        boolean exists = hrBaseServiceHelper.isExists(qFilter);
       if (exists) {
           formShowParameter.setPkId(id);
       }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("selectObject", SerializationUtils.toJsonString(dynamicObject));
        formShowParameter.setCustomParam("row", row);
        formShowParameter.setCustomParam("billid", getView().getFormShowParameter().getCustomParam("billid"));
        formShowParameter.setCustomParam("id", id);
        // Reads the row's org directly, so this path expects the focus row to have an org set.
        formShowParameter.setCustomParam("orgid", String.valueOf(dynamicObject.getDynamicObject("adminorg").getLong("id")));
        formShowParameter.setCustomParam("iscard", "true");
        // The close callback id entryentity_parent is what closedCallBack uses to write the
        // returned values back into this row.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "entryentity_parent"));
        iFormView.showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Delete callbacks act only on Yes; any other answer leaves the grid unchanged.
        if (HRStringUtils.equals(callBackId, "delete_one")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The focus row is read when the box closes, not when it opened.
                int row = entryGrid.getEntryState().getFocusRow();
                this.getModel().deleteEntryRow("entryentity", row);
            }
        }else if(HRStringUtils.equals(callBackId, "delete_all")){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int[] rows = entryGrid.getEntryState().getSelectedRows();
                this.getModel().deleteEntryRows("entryentity",rows);
            }
        } else if (HRStringUtils.equals(callBackId, "select_org")) {
            // On Yes the row is reloaded from the newly chosen org and the cached previous id is
            // dropped; otherwise the previous id from the cache is written back into the row.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                updateEntryEntity();
                getPageCache().remove("orgId");
            }else {
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int row = entryGrid.getEntryState().getFocusRow();
                String orgId = getPageCache().get("orgId");
                getModel().setValue("adminorg",Long.valueOf(orgId),row);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object data = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "entryentity_parent":
                // Only a Map return value is handled; the row is found by matching its id to the
                // returned id.
                if (data instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>) data;
                    DynamicObjectCollection info =  getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    Optional<DynamicObject> changeEntry  = info.stream().filter(entry -> entry.getLong("id") == (Long) map.get("id")).findFirst();
                    if (changeEntry.isPresent()) {
                        DynamicObject dynamicObject = changeEntry.get();
                        map.keySet().forEach(item -> {
                            // Every key except id has its first seven characters removed before
                            // use, so a returned parent_name is written to name. Each returned key
                            // other than id must therefore carry a seven-character prefix.
                            dynamicObject.set(! Objects.equals(item,"id") ? item.substring(7) : item, map.get(item));
                        });
                        getView().updateView("entryentity");
                    }
                }
                break;
        }
    }


    /**
     * Resets the focus row to the stored data of its current org, with a new row id, so edits made
     * for the previous org are dropped.
     */
    private void updateEntryEntity() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject adminorgDy = ((DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row)).getDynamicObject("adminorg");
        Long orgId = adminorgDy.getLong("id");
        // The org is loaded by the row's org id, so the row must already hold an org, which the
        // select_org flow ensures.
        DynamicObject dy = AdminOrgBatchChgHelper.getOrgDyById(orgId);
        getModel().setValue("id",ORM.create().genLongId("homs_batchorgentity") , row);
        getModel().setValue("number", dy.getString("number"), row);
        getModel().setValue("name", dy.getString("name"), row);
        // Old and new parent both start as the org's current parent, and both name columns are
        // cleared.
        getModel().setValue("old_parentorg", (dy.getDynamicObject("parentorg") != null) ? dy.getLong("parentorg.id") : null, row);
        getModel().setValue("oriparentorg_name", "");
        getModel().setValue("parentorg", (dy.getDynamicObject("parentorg") != null) ? dy.getLong("parentorg.id") : null, row);
        getModel().setValue("parentorg_name", "");
        getModel().setValue("simplename", dy.getString("simplename"), row);
        getModel().setValue("adminorgtype", (dy.getDynamicObject("adminorgtype") != null) ? dy.getLong("adminorgtype.id") : null, row);
        getModel().setValue("establishmentdate", dy.getDate("establishmentdate"), row);
        getModel().setValue("corporateorg", (dy.getDynamicObject("corporateorg") != null) ? dy.getLong("corporateorg.id") : null, row);
        getModel().setValue("tobedisableflag", dy.getString("tobedisableflag"), row);
        getModel().setValue("adminorglayer", (dy.getDynamicObject("adminorglayer") != null) ? dy.getLong("adminorglayer.id") : null, row);
        getModel().setValue("adminorgfunction", HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("adminorgfunction")), row);
        getModel().setValue("companyarea", (dy.getDynamicObject("companyarea") != null) ? dy.getLong("companyarea.id") : null, row);
        getModel().setValue("city", (dy.getDynamicObject("city") != null) ? dy.getLong("city.id") : null, row);
        getModel().setValue("workplace", (dy.getDynamicObject("workplace") != null) ? dy.getLong("workplace.id") : null, row);
        Set<Long> addSet = getOrgChgAddSet();
        // Orgs present in the parent form's add entry get the literal 1010L as their change type
        // and all others get 1020L; the same value selects the scene list.
        getModel().setValue("changetype",Long.valueOf((addSet.contains(dy.getLong("id"))) ? 1010L : 1020L), row);
        DynamicObject[] changesceneDys =  getChangesceneByChgType(addSet.contains(dy.getLong("id")) ? 1010L : 1020L);
        // The scene is written only when exactly one match exists; otherwise the row keeps
        // whatever scene it had before.
        if (changesceneDys.length == 1) {//如果变更场景只有1条，可以自动带
            getModel().setValue("changescene", changesceneDys[0].getLong("id"), row);
        }
        // Index and billid are written without a row argument, unlike the fields above.
        getModel().setValue("index", dy.get("index"));
        getModel().setValue("billid", getView().getFormShowParameter().getCustomParam("billid"));
    }

    /**
     * Shows the delete confirm with the row count filled into the message, using deleteKey as the
     * callback id so confirmCallBack can tell single from bulk delete.
     */
    private void openDelConfirm(String deleteKey, int number) {
        if (number > 0) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(deleteKey, this);
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确定要删除吗？", "AdminorgBatchChgPlugin_8",
                    "odc-homs-formplugin", new Object[]{number}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "AdminorgBatchChgPlugin_9",
                    "odc-homs-formplugin", new Object[0]));
        }
    }

    /**
     * Collects org ids from the parent form's add entry, skipping rows whose org id is 0; an
     * absent collection gives an empty set.
     */
    public Set<Long> getOrgChgAddSet() {
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection addEntity = parentView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_add");
        Set<Long> addSet = new HashSet<>();
        if (addEntity != null) {
            addEntity.stream().forEach(dynamicObject -> {
                if (dynamicObject.getLong("add_adminorg") != 0) {
                    addSet.add(dynamicObject.getLong("add_adminorg"));
                }
            });
        }
        return addSet;
    }

    /**
     * Returns the change scenes linked to the given change type whose status is C and whose enable
     * flag is 1; callers only auto-fill a scene when exactly one comes back.
     */
    public DynamicObject[] getChangesceneByChgType(Long chgTypeId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_changescene");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter qFilter = new QFilter("orgchangetype", "=", chgTypeId);
        return hrBaseServiceHelper.query(new QFilter[]{qFilter,statusFilter,enableFilter});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Filters are built from the row being picked for, and the org of that row sets the
        // data-permission scope.
        int rowIndex = beforeF7SelectEvent.getRow();
        DynamicObjectCollection entryDynColl = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
        switch (fieldKey) {
            case "changescene":
                //变更场景
                QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", focusEntryDyn.getLong("changetype.id"));
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                //变更场景业务模型数据权限
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_changescene", Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                break;
            case "parentorg":
                DynamicObject adminOrg = focusEntryDyn.getDynamicObject("adminorg");
                // Parent selection uses a helper filter that reads the parent view and the row's
                // org, then adds the org-model permission filter.
                AdminOrgBatchChgHelper.setParentFilter(this.getView().getParentView(), adminOrg, beforeF7SelectEvent);
                //父组织行政组织业务模型数据权限
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("上级行政组织", "AdminorgFastChgPlugin_7", "odc-homs-formplugin", new Object[0]));
                break;
            case "adminorg":
                //过滤能选择行政组织权限
                AdminOrgBatchChgHelper.filterF7Org(this.getView().getParentView(), beforeF7SelectEvent, null);
                AuthorizedOrgResult authorizedOrgResult = AdminOrgBatchChgHelper.getOrgAuth(this.getView());
                //行政组织业务模型数据权限
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                //无全部组织权限时只能选有权限的组织
                if (!authorizedOrgResult.isHasAllOrgPerm()) {
                    List<Long> hasPermOrgList = authorizedOrgResult.getHasPermOrgs();
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "in", hasPermOrgList));
                }
                break;
            case "changereason":
                // Change-reason filtering is delegated to the helper, which is given the row index
                // and view.
                OrgBatchBillChartListHelper.setChangeReasonF7Filter(beforeF7SelectEvent, rowIndex, getView());
                break;
            case "city":
                setCityF7Filter(beforeF7SelectEvent, rowIndex);
                break;
            case "corporateorg":
                //经营业务状态为启用，法人组织业务模型数据权限
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("oprsts", "=", "1"));
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("hbss_lawentity", Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                break;
            case "adminorglayer":
                //行政组织层级
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_adminorglayer", Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                break;
            case "adminorgfunction":
                //行政组织功能
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_adminorgfunction", Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
                break;
        }
    }

    /**
     * 根据所在国家地区过滤所在城市F7
     *
     * @param beforeF7SelectEvent
     * @param rowIndex
     */
    private void setCityF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, int rowIndex) {
        // Limits cities to the row's country or area; with no area selected, or area id 0, all
        // cities stay selectable.
        DynamicObject companyArea = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex)
                .getDynamicObject("companyarea");
        if ((companyArea == null) || (companyArea.getLong("id") == 0L)) {
            //不做处理
        } else {
            QFilter qFilter = new QFilter("country", "=", companyArea.getLong("id"));
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter);
            // The country filter replaces the custom filter list rather than adding to it.
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
        // The caption is set in both branches.
        beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所在城市", "AdminorgFastChgPlugin_10", "odc-homs-formplugin", new Object[0]));
    }

    /**
     * Returns the grid's focus row; parentChange uses it instead of the row index from the change
     * event.
     */
    private int getFocusRow() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int row = entryGrid.getEntryState().getFocusRow();
        return row;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation on this form gets the cacheModel parameter serialized to JSON and the
        // parent-entry key, so operation logic can read both through its option variables.
        FormOperate formOperate = (FormOperate) args.getSource();
        Object cacheModel = getView().getFormShowParameter().getCustomParams().get("cacheModel");
        formOperate.getOption().setVariableValue("cacheModel", SerializationUtils.toJsonString(cacheModel));
        formOperate.getOption().setVariableValue("entryKey",EntryEntityEnum.parentEntry.getEntryKey());
    }

}
