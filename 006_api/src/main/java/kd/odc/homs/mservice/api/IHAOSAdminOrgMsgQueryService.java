package kd.odc.homs.mservice.api;

import java.util.Map;

/**
 * Each method takes a management organization version id. The disable queries return one flat map,
 * while the info-change and parent-change queries return a nested map and also take an
 * initialization batch id. The "Effect" variants run when the new date takes effect rather than at
 * the change itself.
 */
public interface IHAOSAdminOrgMsgQueryService {

    /**
     * 管理组织版本，禁用时，查询组织相关的下层组织、成员、职位列表
     *
     * @param orgVerId
     * @return
     */
    Map<String, Object> orgDisableMsgQueryDetail(Long orgVerId);

    /**
     * 管理组织版本，禁用日期屏障生效时，查询组织相关的下层组织、成员、职位列表
     *
     * @param orgVerId
     * @return
     */
    Map<String, Object> orgDisableEffectMsgQueryDetail(Long orgVerId);

    /**
     * 管理组织版本，信息修改时，查询组织相关的下层组织、成员、职位、账号列表
     *
     * @param orgVerId
     * @param initBatchId 初始化批次Id
     * @return
     */
    Map<String, Map<String, Object>> orgInfoChgQueryDetail(Long orgVerId, Long initBatchId);

    /**
     * 管理组织版本，信息修改名称时，查询组织相关的下层组织、成员、职位、账号列表，生效日期是新日期
     *
     * @param orgVerId
     * @param initBatchId 初始化批次Id
     * @return
     */
    Map<String, Map<String, Object>> orgInfoChgEffectQueryDetail(Long orgVerId, Long initBatchId);

    /**
     * 管理组织版本，隶属变更时，查询组织相关的下层组织、成员、职位、账号列表
     *
     * @param orgVerId
     * @param initBatchId 初始化批次Id
     * @return
     */
    Map<String, Map<String, Object>> orgParentChgQueryDetail(Long orgVerId, Long initBatchId);

    /**
     * 管理组织版本，隶属变更时，查询组织相关的下层组织、成员、职位、账号列表，生效日期是新日期
     *
     * @param orgVerId
     * @param initBatchId 初始化批次Id
     * @return
     */
    Map<String, Map<String, Object>> orgParentChgEffectQueryDetail(Long orgVerId, Long initBatchId);

}
