/*
 * Saves a batch organization-change bill by turning the rows of its entry grids into separate
 * homs_batchorgentity records linked to the bill by billid. orgBatchBillSave drives the flow. It
 * loads the bill's stored records and gathers the page rows. For each row it reuses the stored
 * record of the same admin org, or builds a new one from that org's master data plus its company,
 * group, department and cooperation data. Page values are then copied onto every record, and
 * sequences are renumbered per change type. The to-be-disabled date and the boid are set before
 * the save and a cleanup delete. Page fields are addressed as prefix_field, with the prefix taken
 * from the row type name.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class OrgBatchBillSaveHelper implements OrgBatchChgBillConstants {

    /**
     * The one shared object that getInstance returns. No field changes after class loading.
     */
    private static OrgBatchBillSaveHelper INSTANCE = new OrgBatchBillSaveHelper();
    private static final Log logger = LogFactory.getLog(OrgBatchBillSaveHelper.class);

    public static OrgBatchBillSaveHelper getInstance() {
        return INSTANCE;
    }


    /**
     * Map keys shared by buildGroupMap4OrgType and setGroupInfo; the two methods must use the same
     * strings.
     */
    private static String COMPANY = "conpany";
    private static String GROUP = "group";
    private static String DEPARTMENT = "department";
    /**
     * Cooperation-type base data field read from each cooperation record in setCoopInfo.
     */
    String COOP_REL_TYPE = "coopreltype";


    /**
     * 单据保存总入口
     *
     * @param dataEntity
     */
    public void orgBatchBillSave(DynamicObject dataEntity) {
        long startTime = System.currentTimeMillis();
        // Only the bill header is touched here; its createtime is reduced to a date before the
        // entries are processed.
        formatAndSetCreatime(dataEntity);
        //查询数据库中已有分录实体数据
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        //从数据库中拿到已有的
        Long billId = dataEntity.getLong("id");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        // The bill's stored records are loaded so that page rows can be matched to them by admin
        // org id. Collectors.toMap below throws IllegalStateException if two stored records share
        // an admin org id.
        DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.loadDynamicObjectArray(new QFilter[]{billIdFilter});
        Set<Long> adminOrgIdSetFromDB = Arrays.stream(batchOrgEntityDyns).map(dyn -> dyn.getLong("adminorg.id")).
                collect(Collectors.toSet());
        Map<Long, DynamicObject> adminOrgId2DynFromDBMap = Arrays.stream(batchOrgEntityDyns).
                collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn));
        //从界面拿到所有分录
        DynamicObjectCollection allEntryEntityDynFromPage = getEntryEntityDataFromPage(dataEntity);
        // With no page rows the method returns before saving or deleting, so the stored records
        // stay as they are.
        if (allEntryEntityDynFromPage.size() == 0) {
            return;
        }
        List<Long> adminOrgIdListFromPage = getAllEntryAdminOrgId(allEntryEntityDynFromPage);
        // Master data is fetched once in bulk for all rows. The cooperation, company, group and
        // department maps are keyed by boid, not by admin org id, which is why the boid list is
        // built first.
        Map<Long, DynamicObject> orgId2BasicInfoDynMap = AdminOrgBatchChgHelper.getOrgId2BasicInfoDynMapByIds(adminOrgIdListFromPage);
        List<Long> boIdList = orgId2BasicInfoDynMap.values().stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> orgBoId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(boIdList);
        Map<Long, DynamicObject> orgBoId2CompanyDynMap = AdminOrgBatchChgHelper.getOrgId2CompanyDynMap(boIdList);
        Map<Long, DynamicObject> orgBoId2GroupDynMap = AdminOrgBatchChgHelper.getOrgId2GroupDynMap(boIdList);
        Map<Long, DynamicObject> orgBoId2DepartmentDynMap = AdminOrgBatchChgHelper.getOrgId2DepartmentDynMap(boIdList);
        List<DynamicObject> needSaveEntryDynList = Lists.newArrayListWithExpectedSize(allEntryEntityDynFromPage.size());
        for (DynamicObject entryEntityDynFromPage : allEntryEntityDynFromPage) {
            String prefix = getPrefixFromEntryEntityDyn(entryEntityDynFromPage);
            Long adminOrgId = getAdminOrgId(entryEntityDynFromPage, prefix);
            DynamicObject batchOrgEntryDyn;
            // A reused record keeps the snapshot taken when it was created; only the page values
            // copied below change it.
            if (adminOrgIdSetFromDB.contains(adminOrgId)) {
                batchOrgEntryDyn = adminOrgId2DynFromDBMap.get(adminOrgId);
            } else {
                // A new record gets the bill id, the change type resolved from the prefix, and a
                // snapshot of the org's master data.
                batchOrgEntryDyn = batchOrgEntityHelper.generateEmptyDynamicObject();
                batchOrgEntryDyn.set("billid", dataEntity.getLong("id"));
                //设置变更类型
                Long changeTypeId = BillEntryHelperEnum.getChangeTypeIdByPrefix(prefix);
                batchOrgEntryDyn.set("changetype", changeTypeId);

                //设置分录其他信息
                DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
                // Every admin org on the page must have basic info in the map, because it is used
                // here without a null check.
                long adminOrgBoid = basicInfoDyn.getLong("boid");
                // For a prefix p this reads the page field p_adminorgtype.adminorgtypestd.id.
                String adminOrgTypeFieldName = spliceTwoStringByUnderLine(prefix, "adminorgtype.adminorgtypestd.id");
                Long adminOrgTypeId = entryEntityDynFromPage.getLong(adminOrgTypeFieldName);
                Map<String, DynamicObject> groupInfoMap = buildGroupMap4OrgType(adminOrgTypeId, adminOrgBoid,
                        orgBoId2CompanyDynMap, orgBoId2GroupDynMap, orgBoId2DepartmentDynMap);
                List<DynamicObject> coopDynList = orgBoId2CoopDynsMap.get(adminOrgBoid);
                assembleSaveEntryDyn(batchOrgEntryDyn, adminOrgId, basicInfoDyn, groupInfoMap, coopDynList);
            }
            // Page values are copied onto both reused and new records, so for the listed fields
            // the page wins over the snapshot.
            coverdEntryValue(batchOrgEntryDyn, entryEntityDynFromPage, prefix);
            needSaveEntryDynList.add(batchOrgEntryDyn);
        }
        // 按照页面重新设置所有分录序号
        resetSequence(needSaveEntryDynList);
        // Runs after coverdEntryValue so that the page's tobedisableflag is the one compared with
        // master data.
        setToBeDisableDate(dataEntity, needSaveEntryDynList, orgId2BasicInfoDynMap);
        // 冗余字段adminorgboid
        setAdminOrgBoId(needSaveEntryDynList, orgId2BasicInfoDynMap);
        batchOrgEntityHelper.save(needSaveEntryDynList.toArray(new DynamicObject[0]));
        // billIdFilter is extended in place to billid = bill and adminorg.id = 0. The delete
        // therefore matches only this bill's records that carry no admin org id.
        billIdFilter.and("adminorg.id", "=", 0);
        batchOrgEntityHelper.deleteByFilter(billIdFilter.toArray());
        logger.info(String.format(Locale.ROOT, "orgBatchBillSave() time cost is: %s", System.currentTimeMillis() - startTime));
    }

    /**
     * 按照页面重新设置所有分录序号，不同变更类型的行政组织各自从1开始累加序号
     * @param needSaveEntryDynList
     */
    private void resetSequence(List<DynamicObject> needSaveEntryDynList) {
        // Each change type gets its own counter, following list order. For example, records with
        // change types A, B, A, A get sequences 1, 1, 2, 3.
        Map<Long, Integer> map = Maps.newHashMapWithExpectedSize(3);
        needSaveEntryDynList.stream().forEach(dyn -> {
            long changeTypeId = dyn.getLong("changetype.id");
            // A new record holds the raw id set in orgBatchBillSave. When changetype.id reads 0,
            // that plain value is used as the key instead.
            if (changeTypeId==0){
                changeTypeId = dyn.getLong("changetype");
            }
            if (Objects.isNull(map.get(changeTypeId))) {
                dyn.set("sequence", 1);
                map.put(changeTypeId, 1);
            } else {
                Integer sequence = map.get(changeTypeId);
                Integer integer = sequence;
                sequence = sequence + 1;
                dyn.set("sequence", sequence);
                map.put(changeTypeId, sequence);
            }
        });
    }

    private Long getAdminOrgId(DynamicObject entryEntityDynFromPage, String prefix) {
        // For a prefix p this reads the field p_adminorg.id of the page row.
        String adminOrgFiledName = spliceTwoStringByUnderLine(prefix, "adminorg.id");
        return entryEntityDynFromPage.getLong(adminOrgFiledName);
    }

    private String getPrefixFromEntryEntityDyn(DynamicObject entryEntityDynFromPage) {
        String entryEntityName = entryEntityDynFromPage.getDynamicObjectType().getName();
        // The prefix is everything after the first underscore of the row type name; a type named
        // a_b gives b. A name with no underscore comes back whole, since indexOf returns -1 and
        // substring(0) is used.
        int underLineIndex = entryEntityName.indexOf("_");
        return entryEntityName.substring(underLineIndex + 1);
    }

    private void assembleSaveEntryDyn(DynamicObject batchOrgEntryDyn, Long adminOrgId, DynamicObject basicInfoDyn, Map<String, DynamicObject> groupInfoMap, List<DynamicObject> coopDynList) {
        // Both adminorg and orgid receive the admin org id.
        batchOrgEntryDyn.set("adminorg", adminOrgId);
        batchOrgEntryDyn.set("name", basicInfoDyn.get("name"));
        batchOrgEntryDyn.set("simplename", basicInfoDyn.get("simplename"));
        batchOrgEntryDyn.set("number", basicInfoDyn.get("number"));
        batchOrgEntryDyn.set("orgid", adminOrgId);
        batchOrgEntryDyn.set("adminorgtype", basicInfoDyn.getLong("adminorgtype.id"));
        batchOrgEntryDyn.set("parentorg", basicInfoDyn.getLong("parentorg.id"));
        batchOrgEntryDyn.set("establishmentdate", basicInfoDyn.get("establishmentdate"));
        batchOrgEntryDyn.set("adminorglayer", basicInfoDyn.get("adminorglayer"));
        batchOrgEntryDyn.set("corporateorg", basicInfoDyn.get("corporateorg"));
        batchOrgEntryDyn.set("adminorgfunction", basicInfoDyn.get("adminorgfunction"));
        batchOrgEntryDyn.set("companyarea", basicInfoDyn.get("companyarea"));
        batchOrgEntryDyn.set("city", basicInfoDyn.get("city"));
        batchOrgEntryDyn.set("workplace", basicInfoDyn.get("workplace"));
        batchOrgEntryDyn.set("detailaddress", basicInfoDyn.get("detailaddress"));
        // A stored index outside 1..99999 is replaced by getOrgIndex with one past the siblings'
        // indexes.
        batchOrgEntryDyn.set("index", getOrgIndex(basicInfoDyn.getInt("index"), basicInfoDyn));
        batchOrgEntryDyn.set("description", basicInfoDyn.get("description"));
        batchOrgEntryDyn.set("positioning", basicInfoDyn.get("positioning"));
        batchOrgEntryDyn.set("mainduty", basicInfoDyn.get("mainduty"));
        batchOrgEntryDyn.set("safelevel", basicInfoDyn.get("safelevel"));
        batchOrgEntryDyn.set("safetype", basicInfoDyn.get("safetype"));
        batchOrgEntryDyn.set("safedescription", basicInfoDyn.get("safedescription"));
        // 设置分录合作关系
        setCoopInfo(batchOrgEntryDyn, coopDynList);
        //设置分录扩展页签相关信息
        setGroupInfo(batchOrgEntryDyn, groupInfoMap);
    }

    private Map<String, DynamicObject> buildGroupMap4OrgType(Long adminOrgTypeId, long adminOrgBoid,
                                                             Map<Long, DynamicObject> orgBoId2CompanyDynMap,
                                                             Map<Long, DynamicObject> orgBoId2GroupDynMap,
                                                             Map<Long, DynamicObject> orgBoId2DepartmentDynMap) {
        Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(2);
        // adminOrgTypeId must be non-null, since comparing it with a long literal unboxes it. Type
        // 1010 fills the company and group keys, 1020 only company, and 1040 only department; any
        // other type returns an empty map. A value is null when the boid has no such record.
        if (adminOrgTypeId == 1010L) {
            DynamicObject conpanyDyn = orgBoId2CompanyDynMap.get(adminOrgBoid);
            map.put(COMPANY, conpanyDyn);
            DynamicObject groupDyn = orgBoId2GroupDynMap.get(adminOrgBoid);
            map.put(GROUP, groupDyn);
        } else if (adminOrgTypeId == 1020L) {
            DynamicObject conpanyDyn = orgBoId2CompanyDynMap.get(adminOrgBoid);
            map.put(COMPANY, conpanyDyn);
        } else if (adminOrgTypeId == 1040L) {
            DynamicObject departMentDyn = orgBoId2DepartmentDynMap.get(adminOrgBoid);
            map.put(DEPARTMENT, departMentDyn);
        }
        return map;
    }


    /**
     * 设置扩展页签信息
     *
     * @param batchOrgEntryDyn
     * @param groupInfoMap
     */
    private void setGroupInfo(DynamicObject batchOrgEntryDyn, Map<String, DynamicObject> groupInfoMap) {
        DynamicObject groupInfoDyn = groupInfoMap.get(GROUP);
        DynamicObject conpanyInfoDyn = groupInfoMap.get(COMPANY);
        DynamicObject departmentInfoDyn = groupInfoMap.get(DEPARTMENT);
        // Missing or null parts are skipped, leaving those extension fields of the record
        // unchanged.
        if (groupInfoDyn != null) {
            batchOrgEntryDyn.set("groupvision", groupInfoDyn.get("groupvision"));
            batchOrgEntryDyn.set("groupleader", groupInfoDyn.get("groupleader"));
            batchOrgEntryDyn.set("groupmission", groupInfoDyn.get("groupmission"));
        }
        if (conpanyInfoDyn != null) {
            batchOrgEntryDyn.set("companytype", conpanyInfoDyn.get("companytype"));
            batchOrgEntryDyn.set("industrytype", conpanyInfoDyn.get("industrytype"));
        }
        if (departmentInfoDyn != null) {
            batchOrgEntryDyn.set("departmenttype", departmentInfoDyn.get("departmenttype"));
        }
    }

    /**
     * 从界面拿到分录集合
     *
     * @param dataEntity
     * @return
     */
    private DynamicObjectCollection getEntryEntityDataFromPage(DynamicObject dataEntity) {
        List<String> entryEncludeAddName = BillEntryHelperEnum.getEntryNameExcludeAdd();
        // The rows of each grid named by getEntryNameExcludeAdd are joined in list order. That
        // order becomes the page order used for the sequences.
        DynamicObjectCollection dynColl = new DynamicObjectCollection();
        entryEncludeAddName.stream().forEach(entryName -> {
            dynColl.addAll(dataEntity.getDynamicObjectCollection(entryName));
        });
        return dynColl;
    }

    private List<Long> getAllEntryAdminOrgId(DynamicObjectCollection allEntryEntityDynsFromPage) {
        // One id is added per row in row order; an org that appears in several grids is listed
        // more than once.
        List<Long> adminOrgIdListFromPage = Lists.newArrayListWithExpectedSize(allEntryEntityDynsFromPage.size());
        allEntryEntityDynsFromPage.stream().forEach(dyn -> {
            String prefix = getPrefixFromEntryEntityDyn(dyn);
            Long adminOrgId = getAdminOrgId(dyn, prefix);
            adminOrgIdListFromPage.add(adminOrgId);
        });
        return adminOrgIdListFromPage;
    }

    /**
     * 设置预计停用日期
     *
     * @param dataEntity
     * @param needSaveEntryDynList
     * @param orgId2BasicInfoDynMap
     */
    private void setToBeDisableDate(DynamicObject dataEntity, List<DynamicObject> needSaveEntryDynList,
                                    Map<Long, DynamicObject> orgId2BasicInfoDynMap) {
        needSaveEntryDynList.forEach(needSaveEntryDyn -> {
            boolean toBeDisableFlag = needSaveEntryDyn.getBoolean("tobedisableflag");
            long adminOrgId = needSaveEntryDyn.getLong("adminorg.id");
            // Every record's admin org must be present in the map.
            DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
            boolean toBeDisableFlag4Master = basicInfoDyn.getBoolean("tobedisableflag");
            //如果分录是否预计停用与主数据不同
            if (toBeDisableFlag != toBeDisableFlag4Master) {
                if (toBeDisableFlag) {
                    needSaveEntryDyn.set("tobedisabledate", dataEntity.getDate("effdt"));
                } else {
                    needSaveEntryDyn.set("tobedisabledate", null);
                }
            }
        });

    }

    private void setAdminOrgBoId(List<DynamicObject> needSaveEntryDynList,
                                 Map<Long, DynamicObject> orgId2BasicInfoDynMap) {
        needSaveEntryDynList.forEach(entryDyn -> {
            long adminOrgId = entryDyn.getLong("adminorg.id");
            DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
            // The org's boid is stored redundantly on each record.
            entryDyn.set("adminorgboid", basicInfoDyn.getLong("boid"));
        });
    }

    /**
     * 创建时间设置为没有时分秒版本
     *
     * @param dataEntity
     */
    private void formatAndSetCreatime(DynamicObject dataEntity) {
        Date createTime = AdminOrgHisDynamicUtils.dateWithoutTime(dataEntity.getDate("createtime"));
        dataEntity.set("createtime", createTime);
    }

    /**
     * 界面的分录字段值转化写入单据分录实体去
     *
     * @param batchOrgEntityDyn
     * @param entryEntity
     * @param prefix
     */
    private void coverdEntryValue(DynamicObject batchOrgEntityDyn, DynamicObject entryEntity, String prefix) {
        // The field list depends on the prefix. "id" is copied from the page row's own id, so the
        // record takes that id. Any other field f is read from prefix_f; for example, prefix p and
        // field name read p_name.
        List<String> entryEntryFields = BillEntryHelperEnum.getEntryListByPrefix(prefix);
        for (String entryEntryField : entryEntryFields) {
            if ("id".equals(entryEntryField)) {
                batchOrgEntityDyn.set(entryEntryField, entryEntity.get("id"));
            } else {
                String entryFieldName = spliceTwoStringByUnderLine(prefix, entryEntryField);
                batchOrgEntityDyn.set(entryEntryField, entryEntity.get(entryFieldName));
            }
        }

    }


    private void setCoopInfo(DynamicObject batchOrgEntryDyn, List<DynamicObject> coopDynList) {
        // A null or empty list leaves cooprelentryentity untouched. Otherwise the collection is
        // replaced by one entry per cooperation record, with seq counting from 0.
        if (!(CollectionUtils.isEmpty(coopDynList))) {
            DynamicObjectCollection cooprelentryentityColl = new DynamicObjectCollection();
            HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
            for (int i = 0; i < coopDynList.size(); i++) {
                DynamicObject orgCoopInfo = coopDynList.get(i);
                DynamicObject cooprelentryEntity = orgChgBillEntryHelper.generateEmptyEntryDynamicObject("cooprelentryentity");
                cooprelentryEntity.set("seq", i);
                cooprelentryEntity.set("coopreltyp", getDynFieldLong(orgCoopInfo, COOP_REL_TYPE));
                cooprelentryEntity.set("cooporgteam", getDynFieldLong(orgCoopInfo, "cooporgteam"));
                cooprelentryEntity.set("cooprelid", orgCoopInfo.getLong("id"));
                cooprelentryentityColl.add(cooprelentryEntity);
            }
            batchOrgEntryDyn.set("cooprelentryentity", cooprelentryentityColl);
        }
    }

    /**
     * 取动态对象字段值,用于获取动态对象基本信息实体的基础资料字段
     *
     * @param dyn
     * @param field
     * @return
     */
    private Long getDynFieldLong(DynamicObject dyn, String field) {
        // Returns 0 instead of null when the base data field is empty, so the value can be stored
        // directly.
        if (Objects.nonNull(dyn.getDynamicObject(field))) {
            return dyn.getLong(field + ".id");
        }
        return 0L;
    }

    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        // Siblings are the current versions under the same parent, excluding the org itself. Each
        // sibling index at or above the running value moves the value to that index plus one, and
        // updates stop once it reaches 100000. Example: siblings 3 then 7 give 1 → 4 → 8; siblings
        // 7 then 3 also give 8. With no siblings the result is 1.
        if (index == null || index < 1 || index > 99999) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter qFilter = new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id"))
                    .and("id", "!=", orgMasterInfo.getLong("id"))
                    .and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id, parentorg.id, index", qFilter.toArray());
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

    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        // Builds the page field name for prefix p and field f as p_f.
        return oneString + "_" + otherString;
    }

}
