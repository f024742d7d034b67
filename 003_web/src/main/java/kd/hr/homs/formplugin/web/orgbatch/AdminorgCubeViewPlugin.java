/*
 * Drives the batch admin-org adjustment form's graphical "cube" view, which shows the adjusted org
 * structure as a chart. Save and submit are intercepted. When ten or more added or re-parented
 * orgs exist and no chart has been shown yet, the chart is opened and the operation is cancelled.
 * The istodiagram field records that the chart was shown, so the next attempt goes through. The
 * to_magic operation relaxes the mandatory bill number before it runs and restores it afterwards.
 * The page cache carries the chosen chart root (exchange_root) and an isList marker shared with
 * AdminOrgMagicHelper.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;

/**
 * 组织批次--立方组件
 */
public class AdminorgCubeViewPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Key of the clickable control that opens the instruction popup; the same key is used as the
     * popup's anchor target.
     */
    private static final String VECTORAP = "vectorap";
    /**
     * Action id of the root-org picker callback; it is also the page cache key holding the chosen
     * root org id as a decimal string.
     */
    private static final String EXCHANGE_ROOT = "exchange_root";
    private static final String DISPLAY_CHGORG = "display_chgorg";
    private static final String TO_MAGIC = "to_magic";

    /**
     * Threshold on the combined row count of entryentity_add and entryentity_parent; at or above
     * it, save or submit is diverted to the chart.
     */
    private static final int CHANGE_COUNT = 10;
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(VECTORAP);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Control keys are compared in lower case, so a key differing only in case still matches.
        if (VECTORAP.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            String formId = "homs_cubeinstruction";
            FormShowParameter formShowParameter = new FormShowParameter();
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            // The popup floats at the bottom right of the vectorap control instead of opening as a
            // page or dialog.
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            openStyle.setTargetKey(VECTORAP);

            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("365px");
            cssValue.setHeight("150px");
            String langName = RequestContext.get().getLang().name();
            // English text needs more room, so the popup grows from 150px to 240px tall; every
            // other language keeps 150px.
            if (HRStringUtils.equals(langName, "en_US")) {
                cssValue.setHeight("240px");
            }
            openStyle.setInlineStyleCss(cssValue);
            formShowParameter.setFormId(formId);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = eventArgs.getOperateKey();
        switch (opKey) {
            case TO_MAGIC:
                // 操作成功，显示图形化调整的组织架构图
                this.setMustInput(true);
                // The mandatory flag is restored before the success check, so billno is required
                // again even when to_magic fails.
                if (eventArgs.getOperationResult().isSuccess()) {
                    createOrgChart();
                }
                break;
            case "to_list":
                // 退回至列表
                AdminOrgMagicHelper.returnToList(this.getView());
                break;
            default:
                break;
        }
    }

	/**
	 * Sets the flag on both the edit control and its field property, so the page display and the
	 * property-level required check stay in agreement.
	 */
	private void setMustInput(boolean value) {
		FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("billno");
		fieldEdit.setMustInput(value);
		FieldProp Property = (FieldProp) fieldEdit.getProperty();
		Property.setMustInput(value);
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 保存或提交时，如果调整的组织数量达到十个以上，显示图形化调整页面
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only these three operation keys are checked; any other key except to_magic passes
        // through untouched.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "donothing_submit")
            || HRStringUtils.equals(operateKey, "donothing_submiteffect")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection add = dataEntity.getDynamicObjectCollection("entryentity_add");
            DynamicObjectCollection parent = dataEntity.getDynamicObjectCollection("entryentity_parent");
            boolean isToDiagram = (boolean) this.getModel().getValue("istodiagram");
            // Only added and re-parented rows count; info and disable rows do not. Example: 6
            // added plus 4 re-parented gives 10 >= 10, so with istodiagram false the save is
            // cancelled and the chart is shown. createOrgChart then sets istodiagram, and the next
            // save proceeds.
            if (add.size() + parent.size() >= CHANGE_COUNT && !isToDiagram) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("您本次调整的组织数量较多，已为您显示调整后组织结构图，请检查调整结果", "AdminorgCubeViewPlugin_2",
                        "odc-homs-formplugin"));
                this.createOrgChart();
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, TO_MAGIC)) {
            // 图形化调整时，不校验单据编号必填
            this.setMustInput(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 显示变化组织
        if (HRStringUtils.equals(name, DISPLAY_CHGORG)) {
            // Only display_chgorg triggers a refresh; changes to any other property are ignored
            // here.
            AdminOrgMagicHelper.refreshOrgCubeView(this.getView(), name, "update");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 切换根组织
        if (HRStringUtils.equals(actionId, EXCHANGE_ROOT)) {
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty selection leaves the current root and cache unchanged. Only the
            // first selected row is used, and its primary key must parse as a long.
            if (selectRowColl != null && selectRowColl.size() > 0) {
                long rootOrgId = Long.parseLong(selectRowColl.get(0).getPrimaryKeyValue().toString());
                AdminOrgMagicHelper.showOrgCubeView(this.getView(), rootOrgId, actionId, "update");
                // The root is cached after the view is redrawn. createOrgChart removes this entry,
                // so each re-initialised chart starts from the default root.
                this.getPageCache().put(EXCHANGE_ROOT, Long.toString(rootOrgId));
            }
        }

    }

    /**
     * Returns with only a tip when all four adjustment entries are empty, because there would be
     * nothing to draw. Otherwise it marks the chart as shown, switches the page from the
     * change-info panel to the org_magic panel and initialises the cube view with root id 0.
     */
    private void createOrgChart() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection add = dataEntity.getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parent = dataEntity.getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection info = dataEntity.getDynamicObjectCollection("entryentity_info");
        DynamicObjectCollection disable = dataEntity.getDynamicObjectCollection("entryentity_disable");
        if (CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(parent) && CollectionUtils.isEmpty(info)
            && CollectionUtils.isEmpty(disable)) {
            this.getView().showTipNotification(ResManager
                .loadKDString("图形化检查需要至少添加一条组织调整记录，请修改", "AdminorgCubeViewPlugin_1",
                    "odc-homs-formplugin"));
            return;
        }
        // 标记已进行图形化检查
        boolean isToDiagram = (boolean) this.getModel().getValue("istodiagram");
        if (!isToDiagram) {
            this.getModel().setValue("istodiagram", true);
        }
        // Marks the page as no longer in list mode for code that reads the isList cache entry.
        this.getView().getPageCache().put("isList", "0");
        Container baseInfo = (Container) this.getView().getControl("fs_baseinfo");
        // Collapses the base-info section to give the chart space.
        baseInfo.setCollapse(true);
        this.getPageCache().remove(EXCHANGE_ROOT);
        this.getView().setVisible(false, "chg_info");
        this.getView().setVisible(true, "org_magic");
        // 初始化显示组织立方图
        AdminOrgMagicHelper.showOrgCubeView(this.getView(), 0L, "init", "init");
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the business-changed state of istodiagram, so the flag set by createOrgChart is
        // not counted as a user change when the form closes.
        setBizChanged(this.getModel().getDataEntity(), false, "istodiagram");
    }
    
    /**
     * Looks up the property by key and sets its business-changed bit by ordinal. If the entity
     * type has no property with that key, the call does nothing.
     */
    public static void setBizChanged(DynamicObject dataEntity, boolean isChanged, String propKey) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty property = properties.get(propKey);
        if (property != null) {
            dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
        }
    }
}
