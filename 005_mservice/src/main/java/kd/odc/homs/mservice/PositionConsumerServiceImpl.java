/*
 * Consumes queue messages about positions and organizations and forwards their contents to the
 * position application services. Each handler first decodes the message through getMsgContent,
 * which reads the Base64 msgContent string and deserializes it to a map, and returns silently when
 * that yields null or an empty map. Dark-position handlers pass the "position" ID list straight
 * through; organization handlers convert "boid" with parseLong and wrap it in a one-element list.
 * The two application fields are created per instance and are public, so they can be reassigned
 * before messages are handled.
 */
package kd.odc.homs.mservice;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.impl.position.DarkPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.OrgPositionMessageApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.position.IOrgPositionMessageApplication;
import kd.odc.homs.mservice.api.IPositionConsumerService;

public class PositionConsumerServiceImpl implements IPositionConsumerService {

    private final static Log LOG = LogFactory.getLog(PositionConsumerServiceImpl.class);

    public IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
    public IOrgPositionMessageApplication orgPositionMessageApplication = new  OrgPositionMessageApplicationImpl();

    @Override
    public void disableDarkPosition(DynamicObject messageContext) {
        Map<String, Object> msgContent = getMsgContent(messageContext);
        if (msgContent == null || msgContent.isEmpty()) {
            return;
        }
        // The cast is unchecked, so element types are not verified here, and a message without
        // "position" passes null on to the application.
        List<Long> darkPositionIds = (List<Long>)msgContent.get("position");
        darkPositionApplication.disableDarkPosition(darkPositionIds);
    }

    @Override
    public void enableDarkPosition(DynamicObject messageContext) {
        Map<String, Object> msgContent = getMsgContent(messageContext);
        if (msgContent == null || msgContent.isEmpty()) {
            return;
        }
        List<Long> darkPositionIds = (List<Long>)msgContent.get("position");
        darkPositionApplication.enableDarkPosition(darkPositionIds);
    }

    @Override
    public void orgDisablePosition(DynamicObject messageContext) {
        Map<String, Object> msgContent = getMsgContent(messageContext);
        if (msgContent == null || msgContent.isEmpty()) {
            return;
        }
        // 组织禁用刷新岗位数据
        Long orgId =  parseLong(msgContent.get("boid"));
        orgPositionMessageApplication.orgDisablePosition(Collections.singletonList(orgId));
    }

    @Override
    public void orgChangePosition(DynamicObject messageContext) {
        Map<String, Object> msgContent = getMsgContent(messageContext);
        if (msgContent == null || msgContent.isEmpty()) {
            return;
        }
        // The message is acted on only when its scenesub list contains 1110; a message without
        // that list, or with other values only, is ignored.
        List<Long> scenesub = (List<Long>) msgContent.get("scenesub");
        if (CollectionUtils.isEmpty(scenesub) || !scenesub.contains(1110L)) {
            return;
        }
        Object toBeDisableFlag = msgContent.get("tobedisableflag");
        Object orgId = msgContent.get("boid");
        // Both values are required; if either is missing, both are logged and the message is
        // dropped.
        if (Objects.isNull(toBeDisableFlag) || Objects.isNull(orgId)){
            LOG.info(String.format(Locale.ROOT, "the params hasNull orgId: %s , toBeDisableFlag : %s",orgId, toBeDisableFlag));
            return;
        }
        // 扫描组织变更，根据待禁用来变更下级部门下岗位
        String toBeDisable = "0";
        if ((Boolean)toBeDisableFlag){
            toBeDisable = "1";
        }

        orgPositionMessageApplication.orgChangePosition(Collections.singletonList(parseLong(orgId)), toBeDisable);
    }

    /**
     * 组织boid支持string、long、int三种数据类型
     */
    private Long parseLong(Object orgId) {
        // For example "1024", 1024L and Integer 1024 all give 1024L; a non-numeric string throws
        // NumberFormatException.
        if (orgId instanceof String) {
            return Long.parseLong((String)orgId);
        }
        if (orgId instanceof Long) {
            return (Long) orgId;
        }
        if (orgId instanceof Integer) {
            // Converts through the decimal string; every int fits in a long, so this cannot
            // overflow.
            return Long.parseLong(orgId+"");
        }
        return null;
    }

    /**
     * 获取mq消息反序列化后内容
     */
    private Map<String, Object> getMsgContent(DynamicObject messageContext) {
        if (messageContext == null) {
            LOG.info("the messageContext is null");
            return  null;
        }
        // Returning null for both a null context and an empty string lets each handler skip the
        // message with one null-or-empty check.
        String msgContent = messageContext.getString("msgContent");
        if(HRStringUtils.isEmpty(msgContent)){
            LOG.info("the msgContent is null or '' ");
            return  null;
        }
        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(msgContent);
    }
}
