/*
 * Handles custom events from the org chart page: saving a new personal style, updating an existing
 * one, and showing or hiding the left tree panel. customEvent picks the handler by event name. The
 * save and update paths parse the same JSON payload and check the trimmed name in three ways: it
 * must not be empty, it must be unique within the chart style, and it must be at most 100
 * characters. They then write a homs_personalstyle record in a new transaction and log the
 * operation. Whatever the outcome, each path sends a map with errorInfo, operateType and
 * isHideTree back to the custom control.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.enums.OrgChartOperateTypes;
import kd.hr.homs.common.model.PersonalStyleData;

/**
 * @Description: 个性化样式配置界面
 */
public class OrgChartPersonStylePlugin extends AbstractTreeListPlugin {


    /**
     * Used only to record exceptions thrown while writing a personal style inside its transaction.
     */
    private final static Log LOG = LogFactory.getLog(OrgChartPersonStylePlugin.class);

    /**
     * Dispatches on the event name sent by the front end; event names that match no case are
     * ignored.
     */
    @Override
    public void customEvent(CustomEventArgs args) {

        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();

        switch (operateName) {
            case "savePersonalStyle":
                // 保存个性化样式
                savePersonalStyleData(eventArgs);
                break;
            case "updatePersonalStyle":
                // 更新个性化样式
                updatePersonalStyleData(eventArgs);
                break;
            case "showTreeView":
                // 显示/隐藏树状列表视图
                JSONObject params = JSONObject.parseObject(eventArgs);
                String showType = params.getString("showType");
                // Only "1" hides the tree; a missing showType (null) or any other value shows it.
                openOrHideTreeView(showType);
                break;
            default:
                // 默认
        }

    }

    /**
     * Validates and inserts a new personal style, then reports the outcome to both custom
     * controls; a failed check shows an error and writes nothing.
     */
    private void savePersonalStyleData(String eventArgs) {

        // 解析参数
        PersonalStyleData personalStyleData = JSONObject.parseObject(eventArgs, PersonalStyleData.class);
        // The payload is parsed twice: once as the typed model for the fields, and once as a raw
        // object so isHideTree can be read and echoed back.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);

        // 服务助手
        HRBaseServiceHelper personalStyleHelper = new HRBaseServiceHelper("homs_personalstyle");
        // The empty record is filled only if every check passes; its id is assigned below.
        DynamicObject personalStyleDy = personalStyleHelper.generateEmptyDynamicObject();
        // 获取名称
        String personalStyleDataName = personalStyleData.getName().trim();

        // 返回结果
        Map<String, Object> data = new HashMap<>();
        String errorInfo = "";
        // Stays FAIL unless the write succeeds, so an error case needs no extra assignment.
        int operateType = OrgChartOperateTypes.FAIL.getValue();

        // 非空校验
        if (!StringUtils.isEmpty(personalStyleDataName)) {

            // 去重校验
            QFilter nameFilter = new QFilter("name", "=", personalStyleDataName);
            if (!StringUtils.isEmpty(personalStyleData.getSearchChartData().getChartStyleId())) {
                // 当前架构样式id
                long chartStyleId = Long.parseLong(personalStyleData.getSearchChartData().getChartStyleId());
                QFilter chartStyleFilter = new QFilter("chartstyle", "=", chartStyleId);
                nameFilter.and(chartStyleFilter);
            }
            // Any existing record that matches the filter blocks the insert.
            DynamicObject dynamicObject = personalStyleHelper.queryOne(new QFilter[]{nameFilter});
            if (dynamicObject != null) {
                // 数据已存在
                errorInfo = ResManager.loadKDString("数据已存在", "OrgChartPlugin_3", "odc-homs-formplugin", new Object[0]);
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));

            } else if (validateNameLength(personalStyleDataName)) {

                // 校验名称长度
                long personalStyleId = ORM.create().genLongId("homs_personalstyle");
                personalStyleDy.set("id", personalStyleId);

                // 保存
                savePersonalStyle(eventArgs, personalStyleData, personalStyleHelper, personalStyleDy, personalStyleDataName);

                // 设置状态
                getPageCache().put("0", "1");
                // Restores the panel to the state in the payload: "0" shows the tree, and any
                // other value, including null, hides it.
                if ("0".equals(jsonObject.getString("isHideTree"))) {
                    openOrHideTreeView("0");
                } else {
                    openOrHideTreeView("1");
                }

                operateType = OrgChartOperateTypes.SAVE_PERSONAL_STYLE.getValue();
                // The id is returned as a string; for example, 123 becomes "123".
                data.put("data", personalStyleId + "");

                showPersonStyleSaveSuccessInfo(personalStyleDataName);
            }

        } else {
            errorInfo = ResManager.loadKDString("名称不能为空", "OrgChartPlugin_4", "odc-homs-formplugin", new Object[0]);
            getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
        }

        // The result is sent to both the chart control and the list-view control, so both learn
        // the outcome of the save.
        data.put("errorInfo", errorInfo);
        data.put("operateType", operateType);
        // isHideTree is echoed back unchanged, even on failure.
        data.put("isHideTree", jsonObject.getString("isHideTree"));

        // 前端通信
        OrgChartServiceHelper.setSimpleDataForCustomControl("savePersonalStyle", data, (CustomControl) this.getView().getControl("customcontrolap"));
        // 列表视图-前端通信
        OrgChartServiceHelper.setSimpleDataForCustomControl("savePersonalStyle", data, (CustomControl) this.getView().getControl("customcontrolap1"));


    }

    /**
     * 更新个性化样式
     *
     * @param eventArgs
     */
    private void updatePersonalStyleData(String eventArgs) {

        // 解析参数
        PersonalStyleData personalStyleData = JSONObject.parseObject(eventArgs, PersonalStyleData.class);
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);

        // 服务助手
        HRBaseServiceHelper personalStyleHelper = new HRBaseServiceHelper("homs_personalstyle");

        // 获取名称
        String personalStyleDataName = personalStyleData.getName().trim();

        // 返回结果
        Map<String, Object> data = new HashMap<>();
        String errorInfo = "";
        int operateType = OrgChartOperateTypes.FAIL.getValue();

        // 非空校验
        if (!StringUtils.isEmpty(personalStyleDataName)) {

            // 去重校验
            QFilter nameFilter = new QFilter("name", "=", personalStyleDataName);
            if (!StringUtils.isEmpty(personalStyleData.getSearchChartData().getChartStyleId())) {
                // 当前架构样式id
                long chartStyleId = Long.parseLong(personalStyleData.getSearchChartData().getChartStyleId());
                QFilter chartStyleFilter = new QFilter("chartstyle", "=", chartStyleId);
                nameFilter.and(chartStyleFilter);
            }
            DynamicObject dynamicObject = personalStyleHelper.queryOne(new QFilter[]{nameFilter});
            // A matching record is a conflict only if it is a different record. For example,
            // payload id "42" matching a record whose id is "42" is the same style keeping its
            // name, so the update proceeds.
            if (dynamicObject != null && !personalStyleData.getId().equals(dynamicObject.getString("id"))) {
                // 数据已存在
                errorInfo = ResManager.loadKDString("数据已存在", "OrgChartPlugin_3", "odc-homs-formplugin", new Object[0]);
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));

            } else if (validateNameLength(personalStyleDataName)) {
                // 校验名称长度

                // 保存
                personalStyleUpdate(eventArgs, personalStyleData, personalStyleHelper, personalStyleDataName);

                // 设置状态
                getPageCache().put("0", "1");
                if ("0".equals(jsonObject.getString("isHideTree"))) {
                    openOrHideTreeView("0");
                } else {
                    openOrHideTreeView("1");
                }

                operateType = OrgChartOperateTypes.UPDATE_PERSONAL_STYLE.getValue();
                // Returns the payload's own id, since no new id is generated on update.
                data.put("data", personalStyleData.getId());

                showPersonStyleSaveSuccessInfo(personalStyleDataName);
            }

        } else {
            errorInfo = ResManager.loadKDString("名称不能为空", "OrgChartPlugin_4", "odc-homs-formplugin", new Object[0]);
            getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
        }

        data.put("errorInfo", errorInfo);
        data.put("operateType", operateType);
        data.put("isHideTree", jsonObject.getString("isHideTree"));

        // 前端通信
        OrgChartServiceHelper.setSimpleDataForCustomControl("updatePersonalStyle", data, (CustomControl) this.getView().getControl("customcontrolap"));

    }

    /**
     * 个性化样式更新
     *
     * @param eventArgs
     * @param personalStyleData
     * @param personalStyleHelper
     * @param personalStyleDataName
     */
    private void personalStyleUpdate(String eventArgs, PersonalStyleData personalStyleData, HRBaseServiceHelper personalStyleHelper, String personalStyleDataName) {

        // The record is looked up by the payload id; if it is not found, a KDBizException is
        // thrown before anything is written.
        DynamicObject personalStyleDy = personalStyleHelper.queryOne(personalStyleData.getId());

        if (personalStyleDy != null) {
            // 赋值
            String chartStyleId = personalStyleData.getSearchChartData().getChartStyleId();
            // Chart style, root org, creator, content and name are all overwritten, the same way
            // savePersonalStyle fills a new record.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
            DynamicObject chartStyle = serviceHelper.loadSingle(chartStyleId);
            personalStyleDy.set("chartstyle", chartStyle);

            // 当前组织
            serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
            DynamicObject rootOrgTeam = serviceHelper.loadSingle(personalStyleData.getSearchChartData().getCurrentOrgChartRootNodeId());
            personalStyleDy.set("rootorg", rootOrgTeam);

            //创建人
            personalStyleDy.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            // 样式数据
            personalStyleDy.set("content_tag", eventArgs);

            // 样式名称
            ILocaleString personalStyleName = new LocaleString();
            // The trimmed name is wrapped in a LocaleString because the name field is stored as a
            // localized value.
            personalStyleName.setLocaleValue(personalStyleDataName);
            personalStyleDy.set("name", personalStyleName);

            // 保存
            TXHandle txHandle = TX.requiresNew();
            // Used only as a success flag that tells the finally block whether to roll back.
            OperationResult localOperationResult = new OperationResult();
            try {

                personalStyleHelper.updateOne(personalStyleDy);
                //添加操作记录
                OrgChartServiceHelper.addOperateLog(personalStyleDy, 2);

            } catch (Exception e) {
                LOG.error("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.savePersonalStyleData Exception ", e);
                // Marks failure so the finally block rolls back both the update and the log entry.
                localOperationResult.setSuccess(false);
                // Unchecked exceptions are rethrown as they are and checked ones are wrapped, so
                // the caller still sees the failure.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            } finally {
                if (!localOperationResult.isSuccess()) {
                    txHandle.markRollback();
                }
                // The handle is closed on every path, after any rollback mark has been set.
                txHandle.close();
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("个性化样式不存在", "OrgChartPersonStylePlugin_0", "odc-homs-formplugin", new Object[0]));
        }

    }

    /**
     * 显示个性化样式保存成功提示
     *
     * @return void
     */
    private void showPersonStyleSaveSuccessInfo(String name) {

        // The localized template contains a %s that receives the style name; Locale.ROOT keeps the
        // formatting independent of the user's locale.
        getView().showSuccessNotification(String.format(Locale.ROOT, ResManager.loadKDString("个性化样式“%s”保存成功", "OrgChartPlugin_2", "odc-homs-formplugin", new Object[0]), name));

    }

    /**
     * Fills the prepared record from the payload and inserts it together with an operation log
     * entry in one new transaction. The caller must set the id first.
     */
    private void savePersonalStyle(String eventArgs, PersonalStyleData personalStyleData, HRBaseServiceHelper personalStyleHelper, DynamicObject personalStyleDy, String personalStyleDataName) {

        // 赋值
        String chartStyleId = personalStyleData.getSearchChartData().getChartStyleId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
        // The chart style and root org are loaded as full objects because these fields hold
        // references, not raw ids.
        DynamicObject chartStyle = serviceHelper.loadSingle(chartStyleId);
        personalStyleDy.set("chartstyle", chartStyle);

        // 当前组织
        serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        DynamicObject rootOrgTeam = serviceHelper.loadSingle(personalStyleData.getSearchChartData().getCurrentOrgChartRootNodeId());
        personalStyleDy.set("rootorg", rootOrgTeam);

        //创建人
        personalStyleDy.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        // 样式数据
        personalStyleDy.set("content_tag", eventArgs);

        // 样式名称
        ILocaleString personalStyleName = new LocaleString();
        personalStyleName.setLocaleValue(personalStyleDataName);
        personalStyleDy.set("name", personalStyleName);

        // 保存
        TXHandle txHandle = TX.requiresNew();
        OperationResult localOperationResult = new OperationResult();
        try {

            // Inserts the record; the update path calls updateOne on a loaded record instead.
            personalStyleHelper.saveOne(personalStyleDy);
            //添加操作记录
            OrgChartServiceHelper.addOperateLog(personalStyleDy, 1);

        } catch (Exception e) {
            LOG.error("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.savePersonalStyleData Exception ", e);
            // Marks failure so the finally block rolls back both the insert and the log entry.
            localOperationResult.setSuccess(false);
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            // Rollback is marked only when the catch block recorded a failure; close is called in
            // every case.
            if (!localOperationResult.isSuccess()) {
                txHandle.markRollback();
            }
            txHandle.close();
        }

    }

    /**
     * 显示/隐藏树态列表视图
     *
     * @param showType 显示/隐藏
     */
    private void openOrHideTreeView(String showType) {

        // The left panel of this split container holds the tree list.
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        Map<String, Object> data = new HashMap<>();

        // Any showType other than "1" shows the panel, including null.
        if ("1".equals(showType)) {
            splitContainer.hidePanel(SplitDirection.left, true);
            // operateType tells the front end which way the panel moved.
            data.put("operateType", OrgChartOperateTypes.HIDE_LEFT_TREE.getValue());
        } else {
            splitContainer.hidePanel(SplitDirection.left, false);
            data.put("operateType", OrgChartOperateTypes.SHOW_LEFT_TREE.getValue());
        }

        // The data field is always "1" for this event; the panel state is carried only by
        // operateType.
        data.put("data", "1");

        // 前端通信
        OrgChartServiceHelper.setSimpleDataForCustomControl("showTreeView", data, (CustomControl) this.getView().getControl("customcontrolap"));

    }

    /**
     * 校验名称长度
     *
     * @return boolean
     */
    private boolean validateNameLength(String personalStyleDataName) {
        // Counts UTF-16 characters. A name of exactly 100 characters passes and one of 101 fails.
        if (personalStyleDataName.length() > 100) {
            getView().showErrorNotification(ResManager.loadKDString("名称内容超长，只支持100个字符", "OrgChartPlugin_5", "odc-homs-formplugin", new Object[0]));

            // Returning false makes both callers skip the write. The error is already shown here,
            // so they leave errorInfo empty.
            return false;
        }

        return true;

    }

}
