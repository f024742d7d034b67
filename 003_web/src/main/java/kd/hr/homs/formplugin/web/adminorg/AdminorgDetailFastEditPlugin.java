/*
 * Popup form plugin for changing one administrative organization from its detail list. After
 * binding it hides change buttons the record's state forbids and loads the organization's
 * cooperation relations into an entry grid without marking the form dirty. The parent-change and
 * info-change operations each run their checks, open the matching change bill page and then close
 * the popup.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * 行政组织维护-详情列表-弹窗修改单据
 */
public class AdminorgDetailFastEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 启用停用是否可调整
        String enable = this.getModel().getDataEntity().getString("enable");
        // A disabled organization ("0") can't be changed, so both change buttons are hidden.
        if (HRStringUtils.equals(enable, "0")) {
            this.getView().setVisible(Boolean.FALSE, "info_chg", "parent_chg");
        }
        // 上级组织为空，上级组织不允许调整
        DynamicObject parentOrg = this.getModel().getDataEntity().getDynamicObject("parentorg");
        if (parentOrg == null) {
            this.getView().setVisible(Boolean.FALSE, "parent_chg");
        }
        this.getView().setVisible(Boolean.FALSE, "rightflexpanelap");
        // 合作关系
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(this.getModel().getDataEntity().getLong("boid"));
        // 设置合作关系
        setCoopInfo(orgCoopInfoArr);
    }

    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        // With an empty array no rows are added, but the form is still marked unchanged below.
        if (orgCoopInfoArr.length > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("coopreltyp");
            vs.addField("cooporgteam");
            vs.addField("cooprelteamtype");
            vs.addField("ceffectdate");
            vs.addField("cooprelid");
            for (DynamicObject coop : orgCoopInfoArr) {
                // Values follow the addField order. A missing type or team reference gives null
                // instead of reading an id from an absent object. The team type comes from the
                // team's otclassify, the effective date from bsed, and the relation id from id.
                vs.addRow(new Object[]{coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null,
                        coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null,
                        coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.otclassify.id") : null,
                        coop.getDate("bsed"), coop.get("id")});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Creating the rows between beginInit and endInit loads them as initial data.
            // updateView then pushes the entry grid to the client.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            this.getView().updateView("cooprelentryentity");
        }
        // Clearing the changed flag keeps the loaded relations from being treated as unsaved user
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        long orgId = this.getModel().getDataEntity().getLong("id");
        String orgName = this.getModel().getDataEntity().getString("name");

        if (opKey.equals("parentchg")) {
            if (checkOrgParentChg(orgId)) {
                // The popup closes only after the bill page opens. If a check fails, the popup
                // stays open with its tip.
                AdminOrgFastChgHelper.openChgParentBillPage(this.getView(), orgId, orgName);
                // 关闭弹窗
                this.getView().close();
            }
        } else if (opKey.equals("infochg")) {
            if (AdminOrgFastChgHelper.checkInfoChgBefore(this.getView(), orgId)) {
                AdminOrgFastChgHelper.openChgInfoBillPage(this.getView(), orgId, orgName);
                // 关闭弹窗
                this.getView().close();
            }
        }

    }

    private boolean checkOrgParentChg(long orgId) {
        DynamicObject orgDy = AdminOrgFastChgHelper.getNowOrgDyById(orgId);
        // 版本已变更判断
        if (orgId != orgDy.getLong("sourcevid")) {
            getView().showTipNotification(ResManager.loadKDString("对不起，%s已被更改，您需要重新刷新，基于该组织的最新信息操作", "AdminorgDetailListPlugin_25", "hrmp-homs-formplugin", new Object[]{orgDy.getString("name")}));
            return false;
        }
        // 停用判断
        if (HRStringUtils.equals(orgDy.getString("enable"), "0")) {
            getView().showTipNotification(ResManager.loadKDString("组织已停用，不能进行上级调整", "AdminorgDetailListPlugin_2", "hrmp-homs-formplugin", new Object[]{}));
            return false;
        }
        // 校验组织单据状态
        if (!AdminOrgFastChgHelper.checkOrgBillStatus(orgDy.getLong("boid"), this.getView())) {
            return false;
        }
        return true;
    }
}
