/*
 * Drives a form for directly changing or creating one administrative organization. The form model
 * is the only shared state. registerListener attaches this plugin to the lookup fields.
 * beforeBindData sets up field state, hover tips and an entry id. propertyChanged reacts to edits
 * of the change scene, area, city, parent organization and sort index; a parent pick is checked
 * against status, in-progress bills and permissions, and is reset to null when rejected.
 * beforeF7Select narrows each lookup. After a successful save the saved organization's detail page
 * opens, and deleting cooperation-relation rows goes through a confirm whose callback id links
 * afterDoOperation to confirmCallBack.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * @Description 直接调整行政组织：插件类表单数据都加载完成后处理的一些逻辑
 */
public class AdminorgFastChgBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Field keys whose hover tips setTips looks up against entity "homs_batchorgentity"; a key
     * whose control is absent from the view is skipped.
     */
    private final static String[] TIPS_ARR = {"changereason", "adminorg", "adminorgtype", "establishmentdate", "corporateorg", "index"};
    /**
     * Basedata fields that get this plugin as their lookup listener in registerListener;
     * beforeF7Select also refuses to open any of them until the "org" field has a value.
     */
    private static final Set<String> BASE_ARR = Sets.newHashSet("changescene", "changereason", "adminorgtype",
            "corporateorg", "belongcompany", "adminorglayer", "adminorgfunction", "companytype", "departmenttype",
            "coopreltyp", "safelevel", "safetype");

    /**
     * Prepares the form before data is shown: business-unit field info, the change-reason enable
     * state, hover tips, the entry id and the visibility of the save bar and belongcompany.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        AdminOrgFastChgHelper.getBUFieldItemInfo(getView());
        // The reason list depends on the chosen scene, so the reason field stays disabled until a
        // scene exists; the changescene branch of propertyChanged enables it again.
        if (Objects.isNull(getModel().getValue("changescene"))) {
            this.getView().setEnable(Boolean.FALSE, "changereason");
        }
        setTips();

        // A zero entryid marks a bill that has no entry id yet. A fresh id from the
        // "homs_batchorgentity" id generator is stored so afterDoOperation can find the saved
        // entry by this value.
        if (this.getModel().getDataEntity().getLong("entryid") == 0) {
            long entryId = ORM.create().genLongId("homs_batchorgentity");
            this.getModel().setValue("entryid", entryId);
        }
        this.getView().setVisible(Boolean.TRUE, "bar_save");

        // The add form hides belongcompany, while setTips still attaches the belongcompany tip to
        // belongcompany_name for that form.
        if(this.getView().getEntityId().equals("homs_orgfastchgadd")){
            this.getView().setVisible(Boolean.FALSE, "belongcompany");
        }

    }

    /**
     * Dispatches on the changed field key. The current workplace is read once and handed to the
     * area and city helpers, with an empty field prefix.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject workplace = this.getModel().getDataEntity().getDynamicObject("workplace");
        switch (fieldKey) {
            case "changescene":
                // The old reason is cleared on every scene change, including when the scene itself
                // is cleared, so a reason can never outlive the scene it belongs to.
                this.getModel().setValue("changereason", null);
                if (Objects.nonNull(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setEnable(Boolean.TRUE, "changereason");
                    // Collects the ids of the reasons linked to the new scene through its
                    // multi-basedata "changereason" collection.
                    Set<Long> changeReasonSet = ((DynamicObject)e.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("changereason").stream().map(dyn -> {
                        return dyn.getLong("fbasedataid.id");
                    }).collect(Collectors.toSet());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                    // Loads only the reasons that are in that id set, visible to the business unit
                    // held in "org" under the base-data filter, and enabled.
                    DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", changeReasonSet), BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject)this.getModel().getValue("org")).getLong("id")), new QFilter("enable", "=", "1")});
                    // A reason is filled in automatically only when exactly one qualifies. With
                    // zero or several matches the field stays empty for the user to choose.
                    if (dynamicObjects.length == 1) {
                        this.getModel().setValue("changereason", dynamicObjects[0]);
                    }
                }
                break;
            case "companyarea":
                AdminOrgBatchChgHelper.propChgForCountryArea(e, this.getModel(), workplace, "");
                break;
            case "city":
                AdminOrgBatchChgHelper.propChgForCity(e, this.getModel(), workplace, "");
                break;
            case "parentorg":
                // A single-field change carries one change-set row, so index 0 holds the new
                // parent.
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                this.propChgForParentOrg(newValue);
                break;
            case "index":
                // Clearing the index while a parent is set refills it with the next free number
                // under that parent, so the index is not left empty.
                if (e.getChangeSet()[0].getNewValue() == null && this.getModel().getDataEntity().get("parentorg") != null) {
                    this.setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"));
                }

                // Values outside 1..99999 show a tip and are replaced. For example, entering 0
                // under a parent whose children reach index 7 gives 8, and with no parent the
                // value becomes 1. The replacement fires this case again with an in-range value,
                // so the recursion ends there.
                if (e.getChangeSet()[0].getNewValue() != null && (((Integer)e.getChangeSet()[0].getNewValue()).intValue() < 1 || ((Integer)e.getChangeSet()[0].getNewValue()).intValue() > 99999)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u51651-99999\u7684\u6574\u6570", "AdminorgFastChgPlugin_3", "odc-homs-formplugin", new Object[0]));
                    if (this.getModel().getDataEntity().get("parentorg") != null) {
                        this.setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"));
                    } else {
                        this.getModel().setValue("index", "1");
                    }
                }
        }
    }

    /**
     * Checks a newly chosen parent and fills the fields that follow from it. Every rejection shows
     * a tip and sets parentorg to null; that change comes back through propertyChanged with a null
     * value and only clears parentorg_name.
     */
    private void propChgForParentOrg(DynamicObject newValue) {
        String entityId = this.getView().getEntityId();
        // The info form takes none of these parent checks or side effects.
        if (entityId.equals("homs_orgfastchginfo")) {
            return;
        }
        if (newValue == null) {
            this.getModel().setValue("parentorg_name", (Object)null);
        } else {
            // setCorporateOrg and setIndex run before the status checks, so corporateorg and index
            // are updated even for a parent that is rejected further down.
            this.setCorporateOrg(newValue);
            Long adminOrgId = newValue.getLong("id");
            Date modifyTime = this.getModel().getDataEntity().getDate("modifytime");
            // The parent's long name is computed as of the bill's modifytime. It is written to
            // parentorg_name only once the first two status checks pass.
            String orgLongName = OrgBatchBillHelper.getOrgLongName(adminOrgId, modifyTime);
            long parentOrgBoid = newValue.getLong("boid");
            long parentOrgId = newValue.getLong("id");
            this.setIndex(newValue);
            HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // Status is read from the current version of the parent's boid in
            // "haos_adminorgdetail", not from the row the user picked.
            QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
            qFilter.and("iscurrentversion", "=", '1');
            DynamicObject parent = orgHelper.loadDynamicObject(qFilter);
            boolean isNewOrg = HRStringUtils.equals(entityId, "homs_orgfastchgadd");
            // A parent whose enable value is "0" is rejected; the tip text depends on whether this
            // is the add form.
            if (parent != null && HRStringUtils.equals(parent.getString("enable"), "0")) {
                if (isNewOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("[%s]\u5df2\u505c\u7528\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7", "AdminorgFastChgPlugin_22", "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("[%s]\u5df2\u505c\u7528\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff01", "AdminorgFastChgPlugin_34", "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                }

                this.getModel().setValue("parentorg", (Object)null);
            } else if (parent != null && parent.getBoolean("tobedisableflag")) {
                if (isNewOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff01", "AdminorgBatchBillPlugin_33", "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%s]\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff01", "AdminorgBatchBillPlugin_34", "odc-homs-formplugin", new Object[]{newValue.getString("name")}));
                }

                this.getModel().setValue("parentorg", (Object)null);
            } else {
                this.getModel().setValue("parentorg_name", orgLongName);
                // Looks for an in-flight bill, in audit status B or D, whose entry has change type
                // 1040 on the parent's boid; finding one rejects the parent.
                HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
                String[] auditStausArr = new String[]{"B", "D"};
                QFilter billQf = (new QFilter("auditstatus", "in", auditStausArr)).and(new QFilter("entryentity.adminorg.boid", "=", parentOrgBoid)).and(new QFilter("entryentity.changetype", "=", 1040L));
                DynamicObject billDy = billHelper.queryOne("id,billno", billQf.toArray());
                if (billDy != null) {
                    if (HRStringUtils.equals(entityId, "homs_orgfastchgadd")) {
                        this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e[%s]\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01", "AdminorgFastChgPlugin_23", "odc-homs-formplugin", new Object[0]), billDy.getString("billno")));
                    } else {
                        this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("[%1$s]\u5728\u5728\u9014\u5355\u636e[%2$s]\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01", "AdminorgFastChgPlugin_33", "odc-homs-formplugin", new Object[0]), newValue.getString("name"), billDy.getString("billno")));
                    }

                    this.getModel().setValue("parentorg", (Object)null);
                } else {
                    // Scans the organizations listed by OrgBatchBillCheckHelper. The first one
                    // that matches the parent's id and carries the to-be-disabled flag rejects the
                    // parent and ends the method. Unlike the bill query above, this match uses id,
                    // not boid.
                    List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
                    for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                        if (dto.getOrgId().longValue() == parentOrgId && dto.isTobeDisableFlag()) {
                            if (isNewOrg) {
                                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%1$s]\u5728\u5728\u9014\u5355\u636e[%2$s]\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7!", "AdminorgBatchBillPlugin_29", "odc-homs-formplugin", new Object[0]), newValue.getString("name"), dto.getBillNo()));
                            } else {
                                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7[%1$s]\u5728\u5728\u9014\u5355\u636e[%2$s]\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b!", "AdminorgBatchBillPlugin_30", "odc-homs-formplugin", new Object[0]), newValue.getString("name"), dto.getBillNo()));
                            }

                            this.getModel().setValue("parentorg", (Object)null);
                            return;
                        }
                    }

                    // Both permission checks must pass: the admin-org authorization, matched on
                    // boid, and the HR permission organizations, matched on org.id. In each check
                    // an all-organizations flag passes on its own.
                    AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
                    HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
                    Set<Long> authIdSet = new HashSet(orgAuth.getHasPermOrgs());
                    Set<Long> hrPermOrgSet = new HashSet(hrPermOrg.getHasPermOrgs());
                    if ((orgAuth.isHasAllOrgPerm() || authIdSet.contains(newValue.getLong("boid"))) && (hrPermOrg.hasAllOrgPerm() || hrPermOrgSet.contains(newValue.getLong("org.id"))))  {
                        AdminOrgFastChgHelper.setBelongCompany(this.getView());
                        // Only on the add form, and only while companyarea is empty, area, city
                        // and workplace are copied from the parent. Setting companyarea and city
                        // fires their own propertyChanged branches.
                        if(entityId.equals("homs_orgfastchgadd") && this.getModel().getDataEntity().getDynamicObject("companyarea") == null){
                            this.getModel().setValue("companyarea", HRDyObjectPropUtil.getIdLongObject(newValue.getDynamicObject("companyarea")));
                            this.getModel().setValue("city", HRDyObjectPropUtil.getIdLongObject(newValue.getDynamicObject("city")));
                            this.getModel().setValue("workplace", HRDyObjectPropUtil.getIdLongObject(newValue.getDynamicObject("workplace")));
                        }
                    } else {
                        this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("\u65e0[%s]\u7684\u6743\u9650\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u8bbe\u7ec4\u7ec7\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7", "AdminorgFastChgPlugin_27", "odc-homs-formplugin", new Object[]{newValue.getString("name")})));
                        this.getModel().setValue("parentorg", (Object)null);
                    }
                }

            }
        }
    }

    /**
     * Derives corporateorg from the parent, but only when the chosen organization type's standard
     * id equals the department constant; for any other type, or with no type, nothing changes.
     */
    private void setCorporateOrg(DynamicObject parentOrg) {
        String adminOrgTypeFieldName = "adminorgtype";
        String corporateOrgFieldName = "corporateorg";
        DynamicObject adminOrgTypeDyn = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(adminOrgTypeFieldName);
        if (adminOrgTypeDyn != null) {
            Long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
            if (adminOrgTypeStdId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT)) {
                // With no parent, or a parent whose id is 0, corporateorg is reset to 0.
                if (parentOrg != null && parentOrg.getLong("id") != 0L) {
                    String selectLongStruct = "id,structlongnumber";
                    HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
                    QFilter structQFilter = (new QFilter("adminorg", "=", parentOrg.getLong("boid"))).and("enable", "=", "1").and("iscurrentversion", "=", "1");
                    DynamicObject longStructDy = structServiceHelper.queryOne(selectLongStruct, structQFilter);
                    // When the parent has no enabled current structure row, corporateorg keeps its
                    // present value.
                    if (Objects.isNull(longStructDy)) {
                        return;
                    }

                    String longStruct = longStructDy.getString("structlongnumber");
                    // The long structure number is split on "!" into a chain of structure numbers.
                    // For example "A!A1!A1B" gives ["A","A1","A1B"]; the loop below checks A1B
                    // first, and if its corporateorg is 0 it takes A1's value. When no entry has a
                    // non-zero value, the field is left unchanged.
                    String[] adminstructArr = longStruct.split("!");
                    String selectAdminStruct = "id,name,corporateorg,structnumber";
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                    QFilter qFilter = (new QFilter("structnumber", "in", adminstructArr)).and("iscurrentversion", "=", "1");
                    DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection(selectAdminStruct, qFilter.toArray());
                    // The query must return at most one current row per structnumber, because
                    // Collectors.toMap throws IllegalStateException on a repeated key.
                    Map<String, Long> map = (Map)dynamicObjects.stream().collect(Collectors.toMap((org) -> {
                        return org.getString("structnumber");
                    }, (org1) -> {
                        return org1.getLong("corporateorg");
                    }));

                    // 沿长结构编码由近及远查找第一个设置了法人组织的上级组织
                    for(int i = adminstructArr.length - 1; i >= 0; --i) {
                        if (map.containsKey(adminstructArr[i])) {
                            Long corporateorg = (Long)map.get(adminstructArr[i]);
                            if (corporateorg != null && !corporateorg.equals(0L)) {
                                this.getModel().setValue(corporateOrgFieldName, corporateorg);
                                return;
                            }
                        }
                    }
                } else {
                    this.getModel().setValue(corporateOrgFieldName, 0L);
                }
            }
        }

    }

    /**
     * Sets index to one more than the highest index among the parent's current children, capped at
     * 99999. For example, sibling indexes 3 and 7 give 8, no siblings give 1, and a sibling at
     * 99999 gives 99999. A null parent or one with id 0 leaves the index unchanged.
     */
    private void setIndex(DynamicObject parentDy) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        if (parentDy != null && parentDy.getLong("id") != 0L) {
            QFilter qFilter = (new QFilter("parentorg", "=", parentDy.getLong("boid"))).and("iscurrentversion", "=", "1");
            // Outside the add form the organization being edited is left out, so its own index
            // does not push the result up.
            if (!this.getView().getEntityId().equals("homs_orgfastchgadd")) {
                DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("adminorg");
                if (orgDy != null) {
                    qFilter.and("id", "!=", orgDy.getLong("id"));
                }
            }

            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            int max = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    if (dy.getInt("index") >= max) {
                        max = dy.getInt("index") + 1;
                    }
                }
            }

            if (max > 99999) {
                max = 99999;
            }

            this.getModel().setValue("index", max);
        }
    }

    /**
     * Attaches this plugin's lookup listener. Only parentorg is null-checked; the BASE_ARR
     * controls, city, cooporgteam and corporateorg are cast and used directly, so the view must
     * contain them. A click listener is also attached to toolbar "advcontoolbarap1".
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String baseName : BASE_ARR) {
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(baseName);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit city = (BasedataEdit)this.getView().getControl("city");
        city.addBeforeF7SelectListener(this);
        BasedataEdit cooporgteam = (BasedataEdit)this.getView().getControl("cooporgteam");
        cooporgteam.addBeforeF7SelectListener(this);
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
        BasedataEdit parentorg = (BasedataEdit)this.getView().getControl("parentorg");
        if (parentorg != null) {
            parentorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit corporateOrg = (BasedataEdit)this.getView().getControl("corporateorg");
        corporateOrg.addBeforeF7SelectListener(this);
    }

    /**
     * First refuses the lookup when "org" is empty for BASE_ARR fields, parentorg and cooporgteam:
     * it shows an error, cancels and returns. It then appends filters for the field being opened
     * to the event's custom QFilters.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (BASE_ARR.contains(fieldKey) || fieldKey.equals("parentorg") || "cooporgteam".equals(fieldKey)) {
            DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgDy == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e3b\u7ba1\u8d23\u4efb\u5355\u4f4d", "AdminorgFastChgPlugin_31", "odc-homs-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
        }

        switch (fieldKey) {
            case "changescene":
                // Limits scenes to the bill's change type and leaves out the CHANGE_SCENE_ENABLE
                // scene. The business-unit filter is added only when "org" holds a DynamicObject.
                QFilter changeTyeFilter = (new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("changetype.id"))).and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                if (this.getModel().getValue("org") instanceof DynamicObject) {
                    DynamicObject buOrg = (DynamicObject)this.getModel().getValue("org");
                    beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_changescene", buOrg.getLong("id")));
                }
                break;
            case "changereason":
                AdminOrgBatchChgHelper.setChangeReasonF7Filter(beforeF7SelectEvent, this.getModel(), "", Boolean.FALSE);
                break;
            case "city":
                AdminOrgBatchChgHelper.setCityF7Filter(beforeF7SelectEvent, this.getModel(), "companyarea");
                break;
            case "cooporgteam":
                AdminOrgBatchChgHelper.setCoopOrgTeamFilter(beforeF7SelectEvent, this.getView(), "homs_orgfastchgbill", "detailcooporgteam");
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("\u534f\u4f5c\u7ec4\u7ec7", "AdminorgFastChgPlugin_6", "odc-homs-formplugin", new Object[0]));
                break;
            case "coopreltyp":
                this.setCoopTypeFilter(beforeF7SelectEvent);
                break;
            case "parentorg":
                // The organization being changed is passed in so that setParentFilter can leave it
                // out of the candidate parents.
                DynamicObject orgObject = (DynamicObject)this.getModel().getValue("adminorg");
                this.setParentFilter(orgObject, beforeF7SelectEvent);
                this.setParentFormId(beforeF7SelectEvent);
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7", "AdminorgFastChgPlugin_7", "odc-homs-formplugin", new Object[0]));
                break;
            case "corporateorg":
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("oprsts", "=", "1"));
        }

    }

    /**
     * Replaces the lookup form with a tree-list form and passes the entity id as a custom
     * parameter; the show parameter must be a ListShowParameter for the cast to succeed.
     */
    private void setParentFormId(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("entityId", "homs_adminorgdetail");
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.setFormId("haos_orgfasttreelistf7");
    }

    /**
     * Requires an organization type before a parent can be picked. The type's standard id then
     * selects the allowed parent standard types: 1010 allows {1010,1030}, 1020 allows
     * {1010,1030,1020}, and any other id adds 1040 as well. Every branch adds entries, so the list
     * is never empty.
     */
    private void setParentFilter(DynamicObject orgObject, BeforeF7SelectEvent event) {
        DynamicObject orgtype = this.getModel().getDataEntity().getDynamicObject("adminorgtype");
        if(orgtype == null || orgtype.getLong("id") == 0L) {
            event.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b", "AdminorgFastChgPlugin_2", "odc-homs-formplugin", new Object[0]));
            return;
        }else{
            List<Long> list = new ArrayList<>();
            Long orgtypeId = orgtype.getLong("adminorgtypestd.id");
            if(orgtypeId.equals(1010L)){
                list.add(1010L);
                list.add(1030L);
            }else if(orgtypeId.equals(1020L)){
                list.add(1010L);
                list.add(1030L);
                list.add(1020L);
            }else{
                list.add(1010L);
                list.add(1030L);
                list.add(1020L);
                list.add(1040L);
            }
            if(list.size() > 0){
                QFilter qFilter = new QFilter("adminorgtype.adminorgtypestd", "in", list);
                event.getCustomQFilters().add(qFilter);
            }
        }
        // The boid filter is added only when authorization is limited; with all-organization
        // permission no restriction applies.
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth(this.getView());
        if(permResult != null && !permResult.isHasAllOrgPerm()) {
            QFilter authFilter = new QFilter("boid", "in", permResult.getHasPermOrgs());
            event.getCustomQFilters().add(authFilter);
        }
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", "!=", orgObject.getLong("id")));
        }
        // "org" is non-null here because beforeF7Select has already cancelled the lookup when it
        // was empty.
        QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(((DynamicObject)this.getModel().getValue("org")).getLong("id")));

        event.getCustomQFilters().add(baseDataFilter);
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        formShowParameter.setShowApproved(false);
        // A single instant feeds both the effective-date filters (bsed <= now <= bsled) and the
        // "searchdate" parameter, so the filter and the tree-list form work from the same date.
        Date qureryDate = new Date();
        event.getCustomQFilters().add(new QFilter("iscurrentversion", "=", "0"));
        event.getCustomQFilters().add(new QFilter("bsed", "<=", qureryDate));
        event.getCustomQFilters().add(new QFilter("bsled", ">=", qureryDate));
        formShowParameter.setCustomParam("searchdate", qureryDate);
    }

    /**
     * Limits cooperation relation types to those whose orgteamtype includes 1010. It also leaves
     * out type 1010 and every type already used on a cooprelentryentity row. For example, rows
     * using types 5 and 9 exclude {1010,5,9}. Because typeIds starts with 1010, the "not in" list
     * is never empty.
     */
    private void setCoopTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter coopreltypQf = new QFilter("orgteamtype.fbasedataid", "in", 1010);
        List<Long> typeIds = new ArrayList<>();
        typeIds.add(1010L);
        beforeF7SelectEvent.getCustomQFilters().add(coopreltypQf);
        // getDataEntity(true) is used so that the entry rows are part of the entity being read.
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach((dynamicObject) -> {
                if (dynamicObject != null && dynamicObject.getDynamicObject("coopreltyp") != null) {
                    typeIds.add(dynamicObject.getLong("coopreltyp.id"));
                }

            });
        }

        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", typeIds));
    }

    /**
     * Each prompt comes from the hrcs service, and the first returned string becomes a hover tip
     * with an icon. There are three sources: the TIPS_ARR keys against "homs_batchorgentity",
     * effdt against "homs_orgfastchgparent", and belongcompany against "homs_orgfastchgadd". Only
     * the TIPS_ARR loop checks that the control exists.
     */
    private void setTips() {
        for (String str : TIPS_ARR) {
            Tips tips = new Tips();
            List<String> tipsStr = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"homs_batchorgentity", str, this.getModel().getDataEntity()});
            if (!CollectionUtils.isEmpty(tipsStr)) {
                tips.setContent(new LocaleString((String)tipsStr.get(0)));
                tips.setType("text");
                tips.setTriggerType("hover");
                tips.setIsConfirm(false);
                tips.setShowIcon(true);
                TipsSupport control = (TipsSupport)this.getControl(str);
                if (control != null) {
                    control.addTips(tips);
                }
            }
        }
        Tips tips = new Tips();
        // The effdt control is cast and used without a null check, so the view must contain it
        // whenever a prompt comes back.
        List<String> tipsStr = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"homs_orgfastchgparent", "effdt", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(tipsStr)) {
            tips.setContent(new LocaleString((String)tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            TipsSupport control = (TipsSupport)this.getControl("effdt");
            control.addTips(tips);
        }

        Tips belongcompany = new Tips();
        List<String> belongcompanyStr = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"homs_orgfastchgadd", "belongcompany", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(belongcompanyStr)) {
            belongcompany.setContent(new LocaleString((String)belongcompanyStr.get(0)));
            belongcompany.setType("text");
            belongcompany.setTriggerType("hover");
            belongcompany.setIsConfirm(false);
            belongcompany.setShowIcon(true);
            TipsSupport control = (TipsSupport)this.getControl("belongcompany");
            control.addTips(belongcompany);
            if(this.getView().getEntityId().equals("homs_orgfastchgadd")){
                TipsSupport belongcompanyName  = (TipsSupport)this.getControl("belongcompany_name");
                belongcompanyName.addTips(belongcompany);
            }
        }
    }

    /**
     * After a successful save, the saved organization's detail page opens in a new main tab. The
     * lookup runs from entryid to the saved entry's adminorg.boid, then to the
     * "haos_adminorgdetail" row whose id equals that boid, whose sourcevid becomes the page's
     * primary key.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && operate.getOperateKey().equals("save")) {
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("homs_adminorgdetail");
            long entryid = this.getModel().getDataEntity().getLong("entryid");
            HRBaseServiceHelper adminServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            DynamicObject entryDy = hrBaseServiceHelper.queryOne("adminorg", new QFilter("id", "=", entryid));
            DynamicObject dynamicObject = adminServiceHelper.loadDynamicObject(new QFilter("id", "=", entryDy.getLong("adminorg.boid")));
            formShowParameter.setPkId(dynamicObject.getLong("sourcevid"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String orgName = dynamicObject.getString("name");
            // The caption is the localized template filled with the organization name read from
            // that row.
            String caption = String.format(ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7-%s", "AdminorgDetailListPlugin_24", "hrmp-homs-formplugin", new Object[0]), orgName);
            formShowParameter.setCaption(caption);
            this.getView().showForm(formShowParameter);
        } else if (operate.getOperateKey().equals("deleteentry")) {
            EntryGrid coopRelEntryGrid = (EntryGrid)this.getView().getControl("cooprelentryentity");
            int[] selectRows = coopRelEntryGrid.getSelectRows();
            int length = selectRows.length;
            if (length > 0) {
                ConfirmCallBackListener deleteEntryCallBackListener = new ConfirmCallBackListener("del_rows", this);
                this.getView().showConfirm(ResManager.loadKDString("\u4f60\u5df2\u9009\u4e2d%s\u6761\u8bb0\u5f55\uff0c\u5220\u9664\u540e\u5c06\u4e0d\u53ef\u6062\u590d\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "AdminorgBatchBillPlugin_6", "odc-homs-formplugin", new Object[]{length}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, deleteEntryCallBackListener);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c", "AdminorgBatchBillPlugin_7", "odc-homs-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Handles the "del_rows" confirmation. The selected rows are read again from the grid at this
     * moment and are deleted only when the user answers Yes.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("del_rows".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            EntryGrid coopRelEntryGrid = (EntryGrid)this.getView().getControl("cooprelentryentity");
            int[] selectRows = coopRelEntryGrid.getSelectRows();
            this.getModel().deleteEntryRows("cooprelentryentity", selectRows);
        }

    }
}
