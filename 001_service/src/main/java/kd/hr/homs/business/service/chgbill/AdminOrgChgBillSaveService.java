/*
 * Builds the records written when an administrative organization change bill is applied, and fills
 * the bill's entry rows with version data. The two infoCopy methods turn bill rows into new
 * admin-org objects and collect their org ids into a caller-supplied list. The query methods use
 * those ids to read the current-version sourcevid of the org's basic, structure, group, department
 * and company entities, and parseAndProcessHisResponse reads the same ids from a history-service
 * batch response. The setter methods copy these maps onto the entry rows as before/after ids.
 * saveAttachments rebinds attachment records from the bill to the organization.
 */
package kd.hr.homs.business.service.chgbill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * Stateless helper shared through one static instance; every input and output passes through
 * method parameters, so concurrent callers do not share data.
 */
public class AdminOrgChgBillSaveService {

    /**
     * Rows whose datastatus equals this value are stored in getCurVersionRelateHisVid only when no
     * other current row for the same org has been seen.
     */
    public static final String TEMPSTATUS= "-3";

    private static AdminOrgChgBillSaveService INSTANCE=new AdminOrgChgBillSaveService();

    public static AdminOrgChgBillSaveService getInstance(){
        return INSTANCE;
    }

    private final static Log LOG = LogFactory.getLog(AdminOrgChgBillSaveService.class);

    /** 生效行政组织单据信息保存
     * @param dataEntities  {新增组织}单据体行
     * @param billEntityNumber
     * @param dynArr
     * @param orgIdList
     */
    public void infoCopy(DynamicObject[] dataEntities,String billEntityNumber,DynamicObject[] dynArr,List<Long> orgIdList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // dynArr is filled by index, so it must be at least as long as dataEntities; slot i always
        // holds the copy of entry i.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dyn=dataEntities[i];
            // Each row gets a fresh empty admin-org object, so copied fields never touch the bill
            // row itself.
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, emptyDynamicObject);

            long orgId = dyn.getLong("orgid");
            // The orgid field wins when non-zero; for example orgid 0 with adminorg.id 1001 gives
            // 1001 as the new object's id.
            if (orgId == 0) {
                orgId = dyn.getLong("adminorg.id");
            }
            orgIdList.add(orgId);
            emptyDynamicObject.set("id", orgId);
            // Only the batch-add bill writes the chosen id back onto its own row, so later steps
            // that read adminorg on that row see the same id.
            if (HRStringUtils.equals(billEntityNumber, "homs_batchorgentityadd")) {
                dyn.set("adminorg", orgId);
            }
            dynArr[i] = emptyDynamicObject;
        }
    }

    /**
     * 生效行政组织单据信息保存
     * 根据boId设置行政组织id
     * @param dataEntities
     * @param billEntityNumber
     * @param dynArr
     * @param orgIdList
     */
    public void infoCopyBoid(DynamicObject[] dataEntities,String billEntityNumber,DynamicObject[] dynArr,List<Long> orgIdList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Maps each new org id to its parent's boid, so parents can be loaded in one batch after
        // the loop; a repeated org id keeps only the last row's parent.
        Map<Long,Long> parentIdMap=Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dyn= dataEntities[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, emptyDynamicObject);

            long orgId = dyn.getLong("orgid");
            if (orgId == 0) {
                // Same fallback as infoCopy, but through adminorg.boid, and the value is written
                // to both id and boid.
                orgId = dyn.getLong("adminorg.boid");
            }
            orgIdList.add(orgId);
            emptyDynamicObject.set("id", orgId);
            emptyDynamicObject.set("boid", orgId);
            dynArr[i] = emptyDynamicObject;
            if (HRStringUtils.equals(billEntityNumber, "homs_batchorgentityadd")) {
                dyn.set("adminorg", orgId);
            }
            parentIdMap.put(orgId,dyn.getLong("parentorg.boid"));
        }

        // 父级组织复制设置
        Map<Long, DynamicObject> parents = AdminOrgHisServiceHelper.getEntityInfoByOrgId(Lists.newArrayList(parentIdMap.values()),
            AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), "boid");
        // Parents not returned by the boid lookup leave parentorg as copied from the bill row.
        for (DynamicObject dyn : dynArr) {
            long id = dyn.getLong("id");
            Long parentId = parentIdMap.get(id);
            if (parents.containsKey(parentId)) {
                dyn.set("parentorg", parents.get(parentId));
            }
        }
    }
    /**
     * Reads the current version of each org's basic info; Collectors.toMap throws if two current
     * rows share an id, so this relies on one current row per id.
     */
    public Map<Long,DynamicObject> getOrgBeforeChangeVersionBasicInfo(List<Long> orgIdList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter filter=new QFilter("id","in",orgIdList);
        filter.and("iscurrentversion","=","1");
        DynamicObject[] dynamicObjects = serviceHelper.query("id,parentorg,name,sourcevid", new QFilter[]{filter});
        return Stream.of(dynamicObjects).collect(Collectors.toMap(dyn->dyn.getLong("id"),dyn->dyn));
    }
    /**
     * Does the same job as getOrgRelateVersionInfo in one SQL query, joining each entity table on
     * the org's boid and on matching current-version flags.
     */
    public Map<Long, Map<String,Long>> getOrgRelateVersion(List<Long> orgIdList){
        Map<Long,Map<String,Long>> infoMap=new HashMap<>(orgIdList.size());
        StringBuilder sb=new StringBuilder();
        sb.append("select org.fid,org.fsourcevid as orgsourcevid,st.fsourcevid as structsourcevid,gp.fsourcevid as groupsourcevid,");
        sb.append(" dt.fsourcevid as detpsourcevid,cy.fsourcevid as companysourcevid ");
        sb.append(" from t_haos_adminorg org ");
        sb.append(" left join t_haos_adminstruct st on org.fboid = st.fadminorgid and org.fiscurrentversion = st.fiscurrentversion ");
        sb.append(" left join t_haos_group gp on org.fboid = gp.fadminorgid and org.fiscurrentversion = gp.fiscurrentversion ");
        sb.append(" left join t_haos_department dt on org.fboid = dt.fadminorgid and org.fiscurrentversion = dt.fiscurrentversion ");
        sb.append(" left join t_haos_company cy on org.fboid = cy.fadminorgid and org.fiscurrentversion = cy.fiscurrentversion ");
        sb.append(" where  org.fiscurrentversion = '1' and org.fid in ( ");
        // One placeholder is added per id and the trailing comma removed; three ids give "in (
        // ?,?,?)". The list must be non-empty for the clause to stay well formed.
        orgIdList.forEach(org->sb.append('?').append(','));
        sb.deleteCharAt(sb.length()-1);
        sb.append(')');
        try (DataSet rs = HRDBUtil.queryDataSet("getOrgRelateVersion", new DBRoute("haos"), sb.toString(), orgIdList.toArray(new Long[0]))) {
            rs.forEach(data->{
                // A row comes back for each combination of joined rows, so when an entity has
                // several matches the last row read sets that entity's value.
                Map<String, Long> map = infoMap.computeIfAbsent(data.getLong("fid"), k -> new HashMap<>(8));
                map.put(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),data.getLong("orgsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(),data.getLong("structsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(),data.getLong("groupsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(),data.getLong("detpsourcevid"));
                map.put(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(),data.getLong("companysourcevid"));
            });
        } catch (Exception e) {
            // Failures are only logged, so the caller gets whatever entries were filled before the
            // error, possibly an empty map.
            LOG.error(e);
        }
        return infoMap;
    }

    /**
     * 取得组织对应的生效时的版本和历史版本信息
     *
     * @param orgIdList 组织id集合
     * @return 组织对应的各个实体的版本信息Map
     */
    public Map<Long,Map<String,Long>> getOrgRelateVersionInfo(List<Long> orgIdList){
        // 行政组织基础信息实体对应的版本id Map(key:id；value:sourcevid)
        Map<Long,Long> orgBasicInfoHisVersionMap=getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),"id");
        // 行政组织结构信息实体对应的版本id Map(key:id；value:sourcevid)
        Map<Long,Long> orgStructHisVersionMap=getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(),"adminorg.id");
        // 编制单位信息实体对应的版本id Map(key:id；value:sourcevid)
        Map<Long,Long> orgGroupHisVersionMap=getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(),"adminorg.id");
        // 部门信息实体对应的版本id Map(key:id；value:sourcevid)
        Map<Long,Long> orgDepartmentHisVersionMap=getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(),"adminorg.id");
        // 公司信息实体对应的版本id Map(key:id；value:sourcevid)
        Map<Long,Long> orgCompanyHisVersionMap=getCurVersionRelateHisVid(orgIdList, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(),"adminorg.id");

        // Five separate queries are merged per org id; an entity with no current row for an org
        // leaves a null value under its key.
        Map<Long,Map<String,Long>> map = new HashMap<>(orgIdList.size());
        for (Long orgId : orgIdList) {
            Map<String, Long> entityHisVersionMap = map.get(orgId);
            // The existing inner map is reused only when orgIdList repeats an id; otherwise a new
            // five-entry map is made.
            if (Objects.isNull(entityHisVersionMap)) {
                entityHisVersionMap=new HashMap<>(5);
            }
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),orgBasicInfoHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(),orgStructHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(),orgGroupHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(),orgDepartmentHisVersionMap.get(orgId));
            entityHisVersionMap.put(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(),orgCompanyHisVersionMap.get(orgId));
            map.put(orgId,entityHisVersionMap);
        }
        return map;
    }

    /**
     * 取得信息实体当前版本 和 历史版本id 的对应
     * key:id；value:sourcevid
     * @param orgIdList 行政组织id集合
     * @param entityNumber 实体编码
     * @param orgFieldName 实体对应的行政组织字段名称
     * @return id 和 历史版本id 的对应
     */
    private Map<Long,Long> getCurVersionRelateHisVid(List<Long> orgIdList,String entityNumber,String orgFieldName){
        // The result is keyed by the value of orgFieldName, that is the org id for every entity,
        // not by the entity row's own id.
        Map<Long,Long> map = Maps.newHashMapWithExpectedSize(orgIdList.size());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter filter=new QFilter(orgFieldName,"in",orgIdList);
        filter.and("iscurrentversion","=","1");
        DynamicObject[] dynamicObjects = serviceHelper.query(orgFieldName+","+"sourcevid"+","+"datastatus", new QFilter[]{filter});
        for (DynamicObject dyn : dynamicObjects) {
            // The first row for an org is always stored; later rows overwrite it unless their
            // status is TEMPSTATUS. For example, rows (A,"-3",11) then (A,"1",12) give 12;
            // (A,"1",12) then (A,"-3",11) also give 12; a single (A,"-3",11) gives 11.
            if(map.get(dyn.getLong(orgFieldName)) == null || !TEMPSTATUS.equals(dyn.getString("datastatus"))){
                map.put(dyn.getLong(orgFieldName), dyn.getLong("sourcevid"));
            }
        }
        return map;
    }

    /**
     * 解析并处理接口响应中的历史信息.
     *
     * @param response class 对象为 BatchVersionChangeRespData 的响应信息对象
     * @param size 用于设置map大小的量.
     * @return map key:组织id；value:实体编码和对应历史版本ID的Map
     */
    public Map<Long,Map<String,Long>> parseAndProcessHisResponse(HisResponse<BatchVersionChangeRespData> response,int size){
        // size only sets the outer map's initial capacity; entries are created from the response
        // data.
        List<VersionChangeRespData> versionChangeRespDataList = response.getData().getVersionChangeRespDataList();
        Map<Long,Map<String,Long>> map = new HashMap<>(size);
        versionChangeRespDataList.forEach(versionChangeRespData -> {
            String entityNumber = versionChangeRespData.getEntityNumber();
            // Entity numbers outside the admin-org history key list are ignored, so other entities
            // in the same batch response add nothing.
            if (AdminOrgHisDynKey.getOrgHisDynKeyList().contains(AdminOrgHisDynKey.getDynKey(entityNumber))) {
                String orgFieldName;
                // The basic-info entity carries the org id in boid, while the others reference it
                // through adminorg.id.
                if(HRStringUtils.equals(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),entityNumber)){
                    orgFieldName="boid";
                }else{
                    orgFieldName="adminorg.id";
                }
                for (DynamicObject dynamicObject : versionChangeRespData.getNewDynamicObjects()) {
                    // Only the new current version of each row counts; other returned versions are
                    // skipped, so each entity maps to the sourcevid of its current version.
                    if(dynamicObject.getBoolean("iscurrentversion")){
                        long orgId = dynamicObject.getLong(orgFieldName);
                        Map<String, Long> entityNumberHisVersionMap = map.get(orgId);
                        if (entityNumberHisVersionMap==null) {
                            entityNumberHisVersionMap=new HashMap<>(16);
                        }
                        // 这里put进Map的一定是当前版本对应的历史id
                        entityNumberHisVersionMap.put(entityNumber,dynamicObject.getLong("sourcevid"));
                        // The inner map is put back on each pass, so entries from several entities
                        // of one org end up in the same map.
                        map.put(orgId,entityNumberHisVersionMap);
                    }
                }

            }
        });
        return map;
    }

    /**
     * 设置历史版本id
     * 设置生效前各自对应实体的历史版本id
     * @param billEntryDynObjArr
     * @param oldVersionMap
     * @param oldOrgBasicInfo
     */
    public void setBeforeBillEntryVersionId(final DynamicObject[] billEntryDynObjArr,final Map<Long,Map<String,Long>> oldVersionMap,final Map<Long,DynamicObject> oldOrgBasicInfo){
        for (DynamicObject dy:billEntryDynObjArr) {
            // Rows are matched to the maps by adminorg.boid, so the maps must be keyed by that id.
            Long orgId= dy.getLong("adminorg.boid");
            // When the map is non-empty, every row's org must be present in it, because beforeMap
            // is read without a null check.
            if(!ObjectUtils.isEmpty(oldVersionMap)){
                Map<String, Long> beforeMap = oldVersionMap.get(orgId);
                dy.set("beforebaseinfoid",beforeMap.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
                dy.set("beforestructid",beforeMap.get(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
                dy.set("beforedepartmentid",beforeMap.get(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey()));
                dy.set("beforecompanyid",beforeMap.get(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey()));
                dy.set("beforegroupid",beforeMap.get(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey()));
            }
            if(!ObjectUtils.isEmpty(oldOrgBasicInfo)){
                // Stores the previous parent as the whole parentorg value taken from the
                // basic-info query, unlike setBeforeAndAfterChgVersionId, which stores its id.
                dy.set("oriparentorg",oldOrgBasicInfo.get(orgId).get("parentorg"));
                dy.set("oriname",oldOrgBasicInfo.get(orgId).get("name"));
            }
        }
    }

    /**
     * 设置变更前后版本ID，变更前的信息等
     * @param billEntryDynObjArr    单据体行Dynobj
     * @param newOrgRelateVersionMap    生效包含组织修改后的版本ID信息
     * @param oldOrgRelateVersionMap    生效包含组织修改前的版本ID信息
     * @param oldOrgBasicInfo   组织修改前基本信息
     */
    public void setBeforeAndAfterChgVersionId(final DynamicObject[] billEntryDynObjArr, final Map<Long,Map<String,Long>> newOrgRelateVersionMap, final Map<Long,Map<String,Long>> oldOrgRelateVersionMap,
                                              final Map<Long,DynamicObject> oldOrgBasicInfo){
        Map<String,Long> newEntityNumberVersionMap;
        Map<String,Long> oldEntityNumberVersionMap;
        for (DynamicObject dynamicObject : billEntryDynObjArr) {
            // Reading the raw value lets rows without an org be logged and skipped; the cast below
            // expects a boxed Long.
            Object org= dynamicObject.get("adminorg.boid");
            LOG.info(String.format("==setBeforeAndAfterChgVersionId==org:%s",org));
            if(org==null){
                LOG.info(String.format("==setBeforeAndAfterChgVersionId==dynamicObject:%s",dynamicObject));
                continue;
            }
            long orgId=(long) org;
            // An empty old-version map skips the before ids; a non-empty one must contain every
            // row's org.
            if(!ObjectUtils.isEmpty(oldOrgRelateVersionMap)){
                oldEntityNumberVersionMap = oldOrgRelateVersionMap.get(orgId);
                // 变更前各个信息实体的历史版本id
                dynamicObject.set("beforebaseinfoid",oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
                dynamicObject.set("beforestructid",oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
                dynamicObject.set("beforedepartmentid",oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey()));
                dynamicObject.set("beforecompanyid",oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey()));
                dynamicObject.set("beforegroupid",oldEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey()));
            }
            if(!ObjectUtils.isEmpty(oldOrgBasicInfo)){
                // 变更前上级组织
                dynamicObject.set("oriparentorg",oldOrgBasicInfo.get(orgId).getLong("parentorg.id"));
                dynamicObject.set("oriname",oldOrgBasicInfo.get(orgId).getString("name"));
            }
            if(!ObjectUtils.isEmpty(newOrgRelateVersionMap)){
                newEntityNumberVersionMap = newOrgRelateVersionMap.get(orgId);
                // The new-version map may lack an org, for example when the response held no
                // current version for it; that row then keeps its after fields unchanged.
                if(!ObjectUtils.isEmpty(newEntityNumberVersionMap)){
                    // 各个信息实体的历史版本id
                    dynamicObject.set("afterbaseinfoid",newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
                    dynamicObject.set("afterstructid",newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
                    dynamicObject.set("afterdepartmentid",newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey()));
                    dynamicObject.set("aftercompanyid",newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey()));
                    dynamicObject.set("aftergroupid",newEntityNumberVersionMap.get(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey()));
                }
            }
        }
    }

    public void saveAttachments(DynamicObject dataEntity,String entityTypeName){
        // 单据头
        long billId = dataEntity.getLong("id");
        // Attachments are moved from the bill (keyed by its id) to the organization (keyed by
        // orgid), so both header fields must be set.
        long orgId = dataEntity.getLong("orgid");
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        //1.查询该组织已有的附件，主要目的是取其fnumber
        DynamicObject[] oldAttachments = getAttachmentsByCondition(attachmentServiceHelper, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), String.valueOf(orgId), null, Boolean.FALSE);
        List<DynamicObject> attachments = new ArrayList<>(4);
        //旧的附件
        if(!ObjectUtils.isEmpty(oldAttachments)){
            // Keyed by fnumber; Collectors.toMap throws if two of the org's attachments share an
            // fnumber.
            Map<String, DynamicObject> attachmentMap = Stream.of(oldAttachments).collect(Collectors.toMap(dy -> dy.getString("fnumber"), dy -> dy));
            //根据旧附件的fnumber，查找新的附件(附件记录已经发生变化)
            DynamicObject[] updatedAttachments = getAttachmentsByCondition(attachmentServiceHelper, null, null, attachmentMap.keySet(),Boolean.TRUE);
            for (DynamicObject attachment : updatedAttachments) {
                //已更新的附件与老数据不一致，则更新老数据的附件记录
                DynamicObject dynamicObject = attachmentMap.get(attachment.getString("fnumber"));
                long id = 0L;
                // An attachment with the same fnumber but a different id has its content copied
                // onto the org's record. The org record keeps its id and the ignored key fields,
                // so the saved row stays bound to the org.
                if(Objects.nonNull(dynamicObject) && (id=dynamicObject.getLong("id"))!=attachment.getLong("id")){
                    DynamicObjectUtils.copy(attachment,dynamicObject,getAttachCopyIgnoreKeys());
                    dynamicObject.set("id",id);
                    attachments.add(dynamicObject);
                }
            }
        }
        //本次新增的
        DynamicObject[] dynamicObjectArr = getAttachmentsByCondition(attachmentServiceHelper, entityTypeName, String.valueOf(billId), null,Boolean.FALSE);
        // All ids for new copies are reserved in one call; for two bill attachments genLongIds
        // returns two ids, used as index 0 and 1.
        long[] ids=new long[0];
        int index =0;
        if(dynamicObjectArr.length>0){
            ids = ORM.create().genLongIds("bos_attachment", dynamicObjectArr.length);
        }
        for (DynamicObject dynamicObject : dynamicObjectArr) {
            DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
            // Copies are saved under new ids, so the records bound to the bill are not changed.
            HRDynamicObjectUtils.copy(dynamicObject,emptyDynamicObject);
            emptyDynamicObject.set("id", ids[index++]);
            // Rebinds the copy to the organization with a fixed bill type, so the update step
            // above can find it again by the org id on a later change bill.
            emptyDynamicObject.set("finterid", orgId);
            emptyDynamicObject.set("fbilltype", "haos_adminorgdetail");
            attachments.add(emptyDynamicObject);
        }
        // Updated org records and new copies are saved in a single call; with neither, an empty
        // array is passed.
        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * fnumberAsFilter is unboxed, so callers pass Boolean.TRUE or Boolean.FALSE; TRUE filters only
     * by fnumber and ignores the bill type and inter id arguments.
     */
    private DynamicObject[] getAttachmentsByCondition(HRBaseServiceHelper attachmentServiceHelper, String fBillTypeValue, String fInterIdValue, Set<String> fNumberSet,Boolean fnumberAsFilter) {
        QFilter filter;
        if(fnumberAsFilter){
            filter = new QFilter("fnumber", "in", fNumberSet);
        }else {
            filter =new QFilter("fbilltype", "=", fBillTypeValue);
            filter.and("finterid", "=", fInterIdValue);
        }
        return attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }
    /**
     * These fields keep the old record's number, owner, bill type, creation time and fcreatemen
     * when content is copied from a newer attachment.
     */
    private Set<String> getAttachCopyIgnoreKeys() {
        Set<String> set = new HashSet<>(4);
        set.add("fnumber");
        set.add("finterid");
        set.add("fbilltype");
        set.add("fcreatetime");
        set.add("fcreatemen");
        return set;
    }

}
