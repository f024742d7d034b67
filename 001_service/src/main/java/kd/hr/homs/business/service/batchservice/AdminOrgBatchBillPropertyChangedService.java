/*
 * Reacts to field edits on a batch administrative-organization adjustment form. Each field key
 * starts with a prefix, the text before its first underscore (parent, info or disable), which also
 * picks the entry table. propertyChanged takes the first change of the event, works out the prefix
 * and entry name, then dispatches on the full key. Change-scene edits reset the change reason and
 * may prefill it. Organization and organization-type edits raise OK/Cancel confirmations whose
 * answers go to the plugin held in closeCallBackPlugin. Disable-org edits copy data from the
 * chosen organization into the focused entry row, and country or city edits hand the row's
 * workplace to helper methods.
 */
package kd.hr.homs.business.service.batchservice;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;

/**
 * @desc 批量调整界面属性值更改操作的相关业务类
 */
public class AdminOrgBatchBillPropertyChangedService extends AdminOrgBatchBillBaseService {

    /**
     * Receives the answers of the confirmation dialogs raised here; it is passed into every
     * ConfirmCallBackListener this class creates.
     */
    private IFormPlugin closeCallBackPlugin;

    public IFormPlugin getCloseCallBackPlugin() {
        return closeCallBackPlugin;
    }

    public void setCloseCallBackPlugin(IFormPlugin closeCallBackPlugin) {
        this.closeCallBackPlugin = closeCallBackPlugin;
    }

    public AdminOrgBatchBillPropertyChangedService(IFormView view) {
        super(view);
    }

    /**
     * 属性值更改
     */
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Only the first element of the change set is read, so the row index, new value and old
        // value all come from that single change.
        int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
        String fieldKey = changedArgs.getProperty().getName();
        //前缀
        String prefix = getPrefixByFieldKey(fieldKey);
        //分录名
        String entryName = BillEntryHelperEnum.getEntryNameByPrefix(prefix);
        Object objectNew = changedArgs.getChangeSet()[0].getNewValue();
        Object objectOld = changedArgs.getChangeSet()[0].getOldValue();
        // Keys not listed here are ignored. A cleared organization or organization type returns
        // early without a dialog, while parent_parentorg passes even a null value on to the
        // helper.
        switch (fieldKey) {
            case "parent_changescene":// 上级组织变更
            case "info_changescene":// 当前组织信息变更
            case "disable_changescene":// 停用变更
                showChangeReasonIfNeed(changedArgs, rowIndex, prefix, objectNew);
                break;
            case "parent_adminorg":// 上级行政组织
            case "info_adminorg":// 当前行政组织
                if (objectNew == null) {
                    return;
                }
                showConfirmByOldValue(changedArgs, prefix);
                break;
            case "disable_adminorg"://行政组织
                if (objectNew == null) {
                    return;
                }
                setOrgLongNameOrgTypeAndDisableFlag(prefix, objectNew);
                break;
            case "parent_parentorg":// 上级行政组织
                DynamicObject newParentOrg = (DynamicObject) objectNew;
                AdminOrgBatchChgHelper.propChgForParentOrg(getView(), newParentOrg, prefix, rowIndex);
                break;
            case "parent_adminorgtype":// 上级行政组织类型
            case "info_adminorgtype":// 当前行政组织类型
                if (objectNew == null) {
                    return;
                }
                showConfirmByChangeValue(fieldKey, objectNew, objectOld);
                break;
            case "parent_companyarea":// 上级国家/地区
            case "info_companyarea":// 当前国家/地区
                // The workplace is read from the changed row of the entry named by the prefix,
                // e.g. entry of "info" for info_companyarea, and is passed with the event to the
                // helper.
                DynamicObject workplace = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName).get(rowIndex).getDynamicObject(prefix + "_workplace");
                AdminOrgBatchChgHelper.propChgForCountryArea(changedArgs, getModel(), workplace, prefix);
                break;
            case "parent_city":// 上级城市
            case "info_city":// 当前城市
                DynamicObject workplace1 = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName).get(rowIndex).getDynamicObject(prefix + "_workplace");
                AdminOrgBatchChgHelper.propChgForCity(changedArgs, getModel(), workplace1, prefix);
                break;
        }
    }

    /**
     * 是否显示变更原因字段
     */
    private void showChangeReasonIfNeed(PropertyChangedArgs changedArgs, int rowIndex, String prefix, Object objectNew) {
        // The reason field is enabled and cleared before the new scene is checked, so a reason
        // chosen for the previous scene never survives a scene change.
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{spliceTwoStringByUnderLine(prefix, "changereason")});
        this.getModel().setValue(this.spliceTwoStringByUnderLine(prefix, "changereason"), null, rowIndex);
        if (Objects.isNull(objectNew)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{spliceTwoStringByUnderLine(prefix, "changereason")});
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{spliceTwoStringByUnderLine(prefix, "changereason")});
            // Collects the ids of the reasons linked to the selected scene through its
            // multi-valued "changereason" collection; duplicates collapse in the set.
            Set<Long> changeReasonSet = ((DynamicObject) changedArgs.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
            // Keeps only those reasons that fall in the base-data scope of the form's "org" and
            // are enabled, with all three filters applied in one query.
            DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("id", "in", changeReasonSet),
                    BaseDataHelper.getBaseDataFilter("haos_orgchangereason",
                            ((DynamicObject) this.getModel().getValue("org")).getLong("id")),
                    // 是启用的
                    new QFilter("enable", "=", "1")
            });
            // A reason is prefilled only when exactly one qualifies; with none or several the
            // field stays empty for the user to choose.
            if (dynamicObjects.length == 1) {
                this.getModel().setValue(this.spliceTwoStringByUnderLine(prefix, "changereason"), dynamicObjects[0]);
            }
        }
    }

    /**
     * 更改行政组织确认的提示弹出框
     */
    private void showConfirmByOldValue(PropertyChangedArgs e, String prefix) {
        DynamicObject org = (DynamicObject) e.getChangeSet()[0].getOldValue();
        Long orgOld = org != null ? org.getLong("id") : null;
        // The old organization id is stored in the page cache under "orgOld" as text, empty when
        // there was no old value, so the later confirmation callback can read it.
        this.getView().getPageCache().put("orgOld", orgOld == null ? "" : orgOld + "");
        // The callback id carries the prefix, e.g. "select_org_info", so the handler can tell
        // which entry's organization was switched.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org_" + prefix, this.getCloseCallBackPlugin());
        this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？", "AdminorgFastChgPlugin_5", "odc-homs-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * 设置组织长名称，上级组织，组织类型，停用标记的值
     */
    private void setOrgLongNameOrgTypeAndDisableFlag(String prefix, Object objectNew) {
        //修改时间
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        DynamicObject disableOrg = (DynamicObject) objectNew;
        DynamicObject entryEntityDyn = AdminOrgBatchChgHelper.getFocusEntry(prefix, this.getView());
        // The parent's long name is resolved as of the modifytime read from the view returned by
        // OrgChgUtil.getView.
        entryEntityDyn.set("disable_oriparentorg_name", OrgBatchBillHelper.getOrgLongName(disableOrg.getLong("parentorg.id"), modifyTime));
        //上级组织
        entryEntityDyn.set(prefix + "_parentorg", AdminOrgBatchChgHelper.getHisDynamicObject(disableOrg.getLong("parentorg.id")));
        //组织类型
        entryEntityDyn.set(prefix + "_adminorgtype", disableOrg.getDynamicObject("adminorgtype"));
        //停用标记
        entryEntityDyn.set(prefix + "_tobedisableflag", disableOrg.getString("tobedisableflag"));
        // The values were set straight on the entry object rather than through the model, so the
        // disable entry grid is refreshed to show them.
        this.getView().updateView("entryentity_disable");
    }

    /**
     * 修改组织类型弹出确认框
     */
    private void showConfirmByChangeValue(String fieldKey, Object objectNew, Object objectOld) {
        DynamicObject dynamicObjectNew = (DynamicObject) objectNew;
        DynamicObject dynamicObjectOld = (DynamicObject) objectOld;
        // A missing old type is sent as 0.
        long valueOld = dynamicObjectOld == null ? 0 : dynamicObjectOld.getLong("id");
        long valueNew = dynamicObjectNew.getLong("id");
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminOrgType", this.getCloseCallBackPlugin());
        String tip = ResManager.loadKDString("切换行政组织类型后，可能会导致组织的所属公司发生变化，是否确定继续？", "AdminorgBatchBillPlugin_7", "odc-homs-formplugin");
        // The custom payload is "old#new#prefix". For example, an old value of 0 and a new id of
        // 1001 on info_adminorgtype give "0#1001#info", which tells the callback both types and
        // the entry.
        this.getView().showConfirm( tip, "", MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBackListener, null, valueOld + "#" + valueNew + "#" + fieldKey.split("_")[0]);
    }

    /**
     * 获取字段key的前缀
     */
    private String getPrefixByFieldKey(String fieldKey) {
        // A key without an underscore yields an empty prefix.
        int charIndex = fieldKey.indexOf("_");
        String prefix = "";
        if (charIndex != -1) {
            prefix = fieldKey.substring(0, charIndex);
        }
        return prefix;
    }

    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }
}
