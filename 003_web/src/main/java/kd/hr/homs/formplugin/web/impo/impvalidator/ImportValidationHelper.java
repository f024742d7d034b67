/*
 * Static query and lookup helpers that feed the checks of an admin-organization batch-change
 * import. They read org details, names, types, bills still in approval, coop relations and
 * structure long numbers through HRBaseServiceHelper or direct SQL, and they return maps keyed by
 * org number, org id or parent id. The only shared state is the logger; results go back as return
 * values or into maps the caller passes in. getParentOrgNumber and getCurOrgNumber read the
 * current import row from ImportValidationModel.rowData, so that row must be set before they are
 * called. queryExistName needs the private SQL lookup getAdminOrgIdNameMap to run first, and
 * getDisableAllSubOrgMap narrows structure long numbers with two private filters before its second
 * query.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheck4LayerModelBO;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.OrgNameBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * Holds no instance state: every method is static and works only on its arguments and fresh
 * queries, so calls can run in any order.
 */
public class ImportValidationHelper {

    private static final Log LOG = LogFactory.getLog(ImportValidationHelper.class);

    /**
     * Collects numbers of orgs that are already stopped or about to be stopped. It takes
     * current-version org details whose enable flag is "0", then adds the orgs named in
     * disable-scene entries of batch change bills whose auditstatus is D or B.
     */
    public static Set<String> getStopUseOrgNumbers(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("enable", "=", "0");
        qFilter.and("iscurrentversion", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.query("number", new QFilter[]{qFilter});
        Set<String> orgNumbers = Arrays.stream(dynamicObjects).map(dy -> dy.getString("number")).collect(Collectors.toSet());

        HRBaseServiceHelper orgChgBillServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter auditFilter = new QFilter("auditstatus", "in", Arrays.asList("D", "B"));
        DynamicObject[] orgChgBill = orgChgBillServiceHelper.query("id", new QFilter[]{auditFilter});
        // With no such bills there are no entries to read, so only the numbers of disabled orgs
        // are returned.
        if(ObjectUtils.isEmpty(orgChgBill)){
            return orgNumbers;
        }
        List<Long> chgBillIdList = Arrays.stream(orgChgBill).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        HRBaseServiceHelper orgChgEntryServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "in", chgBillIdList);
        billIdFilter.and("changescene", "=", ImportConstants.CHANGE_TYPE_DISABLE);
        DynamicObject[] chgBillEntryDyns = orgChgEntryServiceHelper.query("adminorg", new QFilter[]{billIdFilter});
        // The result is a set, so an org that is both disabled and on a pending disable entry
        // appears once.
        Set<String> numbers = Arrays.stream(chgBillEntryDyns).map(dy -> dy.getDynamicObject("adminorg").getString("number")).collect(Collectors.toSet());
        orgNumbers.addAll(numbers);
        return orgNumbers;
    }

    /**
     * 所有动态实体导入，有效的组织
     */
    public static Map<String, DynamicObject> getEffectOrg(int enable){
        // Also selects the parent org fields, so callers can check the hierarchy without a second
        // query.
        String selectFields = "id,name,number,adminorgtype.number,"
                + "enable,tobedisableflag,parentorg.name,parentorg.id,parentorg.number";

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("enable", "=", enable);
        filter.and("iscurrentversion", "=", "1");
        DynamicObject[] orgs = serviceHelper.queryOriginalArray(selectFields, new QFilter[] {filter});

        Map<String, DynamicObject> effectOrgs = new HashMap<>();
        for (DynamicObject org : orgs) {
            // The variable holds the org number, which is the map key; rows with an empty number
            // are left out, and if two current rows share a number the later one replaces the
            // earlier.
            String name = org.getString("number");
            if(StringUtils.isNotEmpty(name)){
                effectOrgs.put(name, org);
            }
        }
        return effectOrgs;
    }

    /**
     * Unlike getEffectOrg, this does not filter on current version but on the history filter for
     * queryDate, so one number can map to several version rows; each list holds every enabled row
     * with that number.
     */
    public static Map<String, List<DynamicObject>> getHisEnableOrgs(Date queryDate){
        String selectFields = "id,name,number,adminorgtype.number,"
                + "enable,tobedisableflag,parentorg.name,parentorg.id,parentorg.number";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter hisQFilter = AdminOrgHisServiceHelper.queryHisQFilter(queryDate, true);
        DynamicObject[] orgs = serviceHelper.queryOriginalArray(selectFields, new QFilter[] {filter, hisQFilter});
        return Arrays.stream(orgs).collect(Collectors.groupingBy(dy -> dy.getString("number")));
    }

    /**
     * Returns an empty map at once for a null or empty set, which skips the query.
     */
    public static Map<String, List<DynamicObject>> queryExistNumber(Set<String> numberSet){
        long startTimeStamp = System.currentTimeMillis();
        if(CollectionUtils.isEmpty(numberSet)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        // Only rows whose iscurrentversion is "0" and whose datastatus is 1 or 2 are read; bsed
        // and bsled come back so callers can compare each version's date range with their own.
        QFilter versionFilter = new QFilter("iscurrentversion", "in", "0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        DynamicObject[] objects = serviceHelper.queryOriginalArray("number,bsed,bsled", new QFilter[]{numberFilter, dataStatusFilter, versionFilter});

        LOG.info(String.format(Locale.ROOT, "ImportValidationHelper.queryExistNumber() cost %s milliseconds", System.currentTimeMillis() - startTimeStamp));
        return Arrays.stream(objects).collect(Collectors.groupingBy(dy -> dy.getString("number")));
    }

    /**
     * Finds existing orgs by name in two steps and groups them for duplicate-name checks under a
     * parent. Example: org 100 with the zh_CN name "Finance" under parent 7 gives {7: {zh_CN:
     * {OrgNameBean("Finance", bsed, bsled)}}}. Each matching version row adds its own bean, so one
     * name can appear with several date ranges.
     */
    public static Map<Long, Map<String, Set<OrgNameBean>>> queryExistName(Set<String> nameSet, Date queryDate){
        if(CollectionUtils.isEmpty(nameSet)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        long startTimeStamp = System.currentTimeMillis();
        // Keys are org ids; each pair is (locale id, name) read from the multilingual name table.
        Map<Long, Set<Pair<String, String>>> orgNameMap = getAdminOrgIdNameMap(nameSet);
        if(CollectionUtils.isEmpty(orgNameMap)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "in", orgNameMap.keySet());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        // Only enabled rows with datastatus 1 or 2 count; ids found by name but without such a row
        // add nothing to the result.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,parentorg.id,bsed,bsled", new QFilter[]{idFilter, enableFilter, dataStatusFilter});
        if(ObjectUtils.isEmpty(dynamicObjects)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Map<String, Set<OrgNameBean>>> result = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long orgId = dynamicObject.getLong("id");
            long parentOrgId = dynamicObject.getLong("parentorg.id");
            // The id is always a key here, because idFilter only selects ids that came from
            // orgNameMap.
            orgNameMap.get(orgId).forEach(pair ->
                    result.computeIfAbsent(parentOrgId, k -> Maps.newHashMapWithExpectedSize(2))
                            .computeIfAbsent(pair.getKey(), k -> Sets.newHashSetWithExpectedSize(2))
                            .add(new OrgNameBean(pair.getValue(), dynamicObject.getDate("bsed"), dynamicObject.getDate("bsled"))));
        }

        LOG.info(String.format(Locale.ROOT, "ImportValidationHelper.queryExistName() cost %s milliseconds", System.currentTimeMillis() - startTimeStamp));
        return result;
    }

    /**
     * Looks up org ids by exact name in the multilingual table with plain SQL and returns id to a
     * set of (locale id, name) pairs.
     */
    private static Map<Long, Set<Pair<String, String>>> getAdminOrgIdNameMap(Set<String> nameSet){
        StringBuilder sqlBuilder = new StringBuilder("SELECT FID AS ID,FLOCALEID AS LOCALEID,FNAME AS NAME FROM T_HAOS_ADMINORG_L WHERE FNAME IN (");
        Object[] params = null;
        AbstractPKTempTable abstractTempTable = null;
        PKTempTable tempTable = null;
        DataSet rs = null;
        Map<Long, Set<Pair<String, String>>> orgNameMap;
        try{
            DBRoute dbRoute = new DBRoute("hr");
            final DBRoute ofRoute = DBRoute.of(LogicArchiveRoute.of(ArchiveRoute.getMapRoute(dbRoute.getRouteKey())).getRealArchiveKey());
            LOG.info("of db route :\t" + ofRoute.toString());
            // Above HugeInConfig's IN threshold the names are written to a temp table and the IN
            // list becomes a sub-select on it. This keeps the SQL from growing with one
            // placeholder per name.
            if(nameSet.size() > HugeInConfig.inThreshold()){
                if(PKTempTableConfig.isNewVersion()){
                    abstractTempTable = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
                    abstractTempTable.insert(nameSet);
                    // The new temp table service marks this insert with a version, so the
                    // sub-select reads only rows whose version field equals this table's version.
                    sqlBuilder.append(" SELECT FID FROM ").append(abstractTempTable.getName()).append(" WHERE ")
                            .append(abstractTempTable.getVersionFieldName()).append(" = ").append(abstractTempTable.getVersion());
                }else{
                    tempTable = PKTempTable.createPKBigString(dbRoute);
                    tempTable.insert(nameSet);
                    sqlBuilder.append("SELECT FID FROM ").append(tempTable.getTable());
                }
            }else{
                // Below the threshold, one "?," is appended per name and the last comma removed;
                // for {"A","B"} the clause becomes "IN (?,?)" with params ["A","B"]. Every
                // placeholder is the same, so only the count has to match the array length.
                nameSet.forEach(n -> sqlBuilder.append("?,"));
                sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
                params = nameSet.toArray();
            }

            // Closes the IN list in both branches; in the temp-table branch params stays null.
            sqlBuilder.append(")");

            orgNameMap = Maps.newHashMapWithExpectedSize(4);
            rs = HRDBUtil.queryDataSet("ImportValidationHelper.queryExistName", dbRoute, sqlBuilder.toString(), params);
            while(rs.hasNext()){
                Row row = rs.next();
                // One id can have rows in several locales, so pairs pile up in a set under that
                // id.
                orgNameMap.computeIfAbsent(row.getLong("id"), k -> Sets.newHashSetWithExpectedSize(2)).add(new Pair<>(row.getString("localeid"), row.getString("name")));
            }
        }finally {
            if(tempTable != null){
                tempTable.close();
            }
            if(abstractTempTable != null){
                abstractTempTable.close();
            }
            if(rs != null){
                rs.close();
            }
        }
        return orgNameMap;
    }

    /**
     * Loads full current org objects (iscurrentversion 1, datastatus 1) and adds company and
     * department group values to them; an empty or null id set returns an empty map without
     * querying.
     */
    public static Map<Long, DynamicObject> batchQueryOrgInfoByIds(Set<Long> orgIdSet){
        if(CollectionUtils.isEmpty(orgIdSet)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        long startTimeStamp = System.currentTimeMillis();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("id", "in", orgIdSet);
        QFilter versionFilter = new QFilter("iscurrentversion", "in", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", "1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{orgIdFilter, versionFilter, dataStatusFilter});
        // Collectors.toMap throws on a repeated key, so this relies on one current row per org id.
        Map<Long, DynamicObject> objectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy->dy));
        Map<Long, OrgBatchCheck4LayerModelBO> curBatchOrg4LayerModelBOMap = OrgBatchBillCheckHelper.batchQueryOrgCompDepGroupInfo(objectMap.keySet());
        curBatchOrg4LayerModelBOMap.forEach((orgId, org4LayerModelBO) -> {
            DynamicObject orgDyn = objectMap.get(orgId);
            // Only fields listed in INFOCHG_CHECK_COMPANY_GROUP_FIELD are copied, and a null value
            // leaves the loaded field as it was.
            for (String fieldKey : OrgBatchCheckConstants.INFOCHG_CHECK_COMPANY_GROUP_FIELD) {
                Optional.ofNullable(org4LayerModelBO.getPropValue(fieldKey)).ifPresent(fieldVal-> orgDyn.set(fieldKey,fieldVal));
            }
        });

        LOG.info(String.format(Locale.ROOT, "ImportValidationHelper.batchQueryOrgInfoByIds() cost %s milliseconds, and the size of orgId is: %s", System.currentTimeMillis() - startTimeStamp, orgIdSet.size()));
        return objectMap;
    }

    /**
     * 业务字段校验信息
     * @param entityNumber 业务字段基础资料entityNumber
     * @param selectProperties 需要指定orgfunc 格式(orgfunc.id,  orgfunc.boid)
     */
    public static Map<Long, DynamicObject> queryBaseDataInfo(String entityNumber,
                                                             String selectProperties,
                                                             long orgId,
                                                             boolean includeDisable){
        // Loads base data of any entity keyed by id, for checking business fields. With
        // includeDisable false only enable "1" rows count; with true both "1" and "0" do. An orgId
        // of 0 skips the org-based base data filter, so rows are returned without regard to org.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter enable = new QFilter("enable", "=", "1");
        if(includeDisable){
            enable = new QFilter("enable", "in", Arrays.asList("1", "0"));
        }
        // A non-zero orgId limits the rows to the base data that BaseDataHelper allows for that
        // org.
        if(orgId != 0L){
            enable.and(BaseDataHelper.getBaseDataFilter(entityNumber, orgId));
        }
        DynamicObject[] objects = serviceHelper.query(selectProperties, new QFilter[]{enable});
        return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy->dy));
    }

    /**
     * Returns null, not an empty array, when no bill is in approval; callers must check for null.
     * As a side effect it fills billIdNoMap with bill id to bill number.
     */
    public static DynamicObject[] queryApplyingChangeOrgInfo(Map<Long,String> billIdNoMap){
        DynamicObject[] dynamicObjects = null;
        DynamicObject[] applyingBillObjects = queryApplyingChangeBill();
        if(ObjectUtils.isEmpty(applyingBillObjects)){
            return dynamicObjects;
        }
        billIdNoMap.putAll(Arrays.stream(applyingBillObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno"))));

        HRBaseServiceHelper billEntryServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // The entry query uses every key in billIdNoMap, including any the caller put there before
        // the call.
        QFilter billIdFilter = new QFilter("billid", "in", billIdNoMap.keySet());
        dynamicObjects = billEntryServiceHelper.query("changetype,name,number,adminorg.boid,parentorg.boid,adminorgtype,billid", new QFilter[]{billIdFilter});

        return dynamicObjects;
    }

    /**
     * Bills whose auditstatus is D or B; the same filter is used in getStopUseOrgNumbers.
     */
    public static DynamicObject[] queryApplyingChangeBill(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter qFilter = new QFilter("auditstatus", "in",  Arrays.asList("D", "B"));
        return serviceHelper.query("id,billno,effdt", new QFilter[]{qFilter});
    }

    /**
     * 查询审批中机构变更赋值
     * @param applyingOrgNumbers key: 组织编码
     * @param applyingOrgNameUnderParent key: 上级组织id  value Map<多语言编码, 多语言名称Set>
     * @param applyingChgSceneOrgMap  key: 变更类型 value : 当前变更中的组织id
     */
    public static void constructApplyingChgInfos(Set<String> applyingOrgNumbers,
                                                 Map<Long, Map<String, Set<String>>> applyingOrgNameUnderParent,
                                                 Map<Long, Set<Long>> applyingChgSceneOrgMap,
                                                 Map<String, Set<Long>> billNoOrgMap,
                                                 Map<Long, OrgInfoVO> applyingChgOrgMap){
        // Fills the five caller maps from entries of bills still in approval, so import rows can
        // be checked against changes that are already pending. An entry for an org that appears
        // again later is replaced in applyingChgOrgMap, while the set-valued maps gather all
        // entries.
        Map<Long,String> billIdNoMap = Maps.newHashMapWithExpectedSize(4);
        DynamicObject[] applyingChangeOrgInfo = queryApplyingChangeOrgInfo(billIdNoMap);
        // A null result means there is no applying bill, and all caller maps stay unchanged.
        if(applyingChangeOrgInfo == null){
            return;
        }
        for (DynamicObject dynamicObject : applyingChangeOrgInfo) {
            String billNo = billIdNoMap.get(dynamicObject.getLong("billid"));
            applyingChgOrgMap.put(dynamicObject.getLong("adminorg.boid"), new OrgInfoVO(dynamicObject, billNo));
            String number = dynamicObject.getString("number");
            if(HRStringUtils.isNotEmpty(number)){
                applyingOrgNumbers.add(number);
            }

            long changeTypeId = dynamicObject.getLong("changetype.id");
            // Entries with no change type, or with the add-new type, are not recorded per change
            // type or per bill number, because they refer to no existing org.
            if(changeTypeId != 0L && changeTypeId != ImportConstants.CHANGE_TYPE_ADD_NEW){
                long orgId = dynamicObject.getLong("adminorg.boid");
                Set<Long> orgIdSet = applyingChgSceneOrgMap.get(changeTypeId);
                if(orgIdSet == null){
                    orgIdSet = Sets.newHashSetWithExpectedSize(16);
                }
                orgIdSet.add(orgId);
                applyingChgSceneOrgMap.put(changeTypeId, orgIdSet);

                Set<Long> orgIdUnderBillNO = billNoOrgMap.get(billNo);
                if(orgIdUnderBillNO == null){
                    orgIdUnderBillNO = Sets.newHashSetWithExpectedSize(16);
                }
                orgIdUnderBillNO.add(orgId);
                billNoOrgMap.put(billNo, orgIdUnderBillNO);
            }

            // Entries without a parent org are skipped for the name map, since names are checked
            // only among siblings under the same parent.
            long parentOrgId = dynamicObject.getLong("parentorg.boid");
            if(parentOrgId == 0L){
                continue;
            }
            ILocaleString nameLocaleString = dynamicObject.getLocaleString("name");
            nameLocaleString.forEach((code,nameVal) -> {
                // Empty translations and the GLang entry are skipped. Example: parent 5 and name
                // {zh_CN: "Finance", en_US: ""} gives {5: {zh_CN: {"Finance"}}}.
                if(HRStringUtils.isEmpty(nameVal) || HRStringUtils.equalsIgnoreCase(code, "GLang")){
                    return;
                }
                Map<String, Set<String>> nameMultiLangMap = applyingOrgNameUnderParent.get(parentOrgId);
                if(nameMultiLangMap == null){
                    nameMultiLangMap = Maps.newHashMapWithExpectedSize(4);
                }
                Set<String> nameSet = nameMultiLangMap.get(code);
                if(nameSet == null){
                    nameSet = Sets.newHashSetWithExpectedSize(applyingChangeOrgInfo.length);
                }
                nameSet.add(nameVal);
                nameMultiLangMap.put(code, nameSet);
                applyingOrgNameUnderParent.put(parentOrgId, nameMultiLangMap);
            });
        }
    }

    /**
     * Fills three caller maps with admin org type data. The first query covers every type, enabled
     * or not, with no org restriction, and sets orgTypeMap and type id to standard id. The second
     * covers only types enabled for orgId and groups their names by standard id.
     */
    public static void orgTypeAndTypeStdMap(Map<Long, Long> orgTypeAndTypeStdMap,
                                            Map<Long, List<String>> orgTypeStdIdAndTypeNameMap,
                                            Map<Long, DynamicObject> orgTypeMap,
                                            long orgId){
        Map<Long, DynamicObject> adminOrgType = queryBaseDataInfo("haos_adminorgtype", "id,name,adminorgtypestd", 0L, true);
        adminOrgType.values().forEach(dyn -> {
            long orgTypeStdId = dyn.getLong("adminorgtypestd.id");
            long orgTypeId = dyn.getLong("id");
            orgTypeMap.put(orgTypeId, dyn);
            orgTypeAndTypeStdMap.put(orgTypeId, orgTypeStdId);
        });

        // 当前启用的机构类型以及机构类型标准
        Map<Long, DynamicObject> adminOrgTypes = queryBaseDataInfo("haos_adminorgtype", "id,name,adminorgtypestd", orgId, false);
        //  Map<机构类型id，机构类型标准id>
        Map<Long, Long> map = Maps.newHashMapWithExpectedSize(orgTypeAndTypeStdMap.size());
        adminOrgTypes.values().forEach(dyn ->{
            long orgTypeStdId= dyn.getLong("adminorgtypestd.id");
            long orgTypeId = dyn.getLong("id");
            map.put(orgTypeId, orgTypeStdId);
            String orgTypeName = dyn.getString("name");
            // Names are grouped per type standard, so several enabled types that share a standard
            // end up in one list.
            List<String> orgTypeNames = orgTypeStdIdAndTypeNameMap.get(orgTypeStdId);
            if(orgTypeNames == null){
                orgTypeNames = Lists.newArrayListWithCapacity(2);
            }
            orgTypeNames.add(orgTypeName);
            orgTypeStdIdAndTypeNameMap.put(orgTypeStdId, orgTypeNames);
        });
    }

    /**
     * Returns (org number, parent org number). For the add entity the org number is newNumber,
     * because the org does not exist yet; otherwise it is the existing org's number, or null when
     * orgDyn is null. The parent number comes from parentOrg, or from the raw import JSON when
     * parentOrg is null.
     */
    public static Pair<String, String> getCurOrgAndParentOrgPair(DynamicObject orgDyn,
                                                                 DynamicObject parentOrg,
                                                                 String entityNumber,
                                                                 String newNumber,
                                                                 JSONObject importData){
        String orgNumber = null,coopOrgNumber = null;
        if(HRStringUtils.equals(entityNumber, "homs_batchorgentityadd")){
            orgNumber = newNumber;
        }else{
            if(orgDyn != null){
                orgNumber = orgDyn.getString("number");
            }
        }
        if(parentOrg == null){
            coopOrgNumber = importData.getJSONObject("parentorg").getString("number");
        }else{
            coopOrgNumber = parentOrg.getString("number");
        }
        return new Pair<>(orgNumber, coopOrgNumber);
    }

    /**
     * Finds the parent org number for the current import row in order of precedence: the resolved
     * parentorg on the op entity, then the parentorg object in the raw import JSON, then the
     * parent stored in the database for the row's current org. It returns null when none of these
     * is present.
     */
    public static String getParentOrgNumber(ImportValidationModel importValidationModel){
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
        DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
        if(parentOrg != null){
            return parentOrg.getString("number");
        }

        // The raw row data sits under "data" and then under the main entity key of the row.
        JSONObject importData = curRowData.getBillData().getData().getJSONObject("data").getJSONObject(curRowData.getMainEntity());
        // 调整上级组织
        JSONObject parentJsonObj = importData.getJSONObject("parentorg");
        if (parentJsonObj != null) {
            return parentJsonObj.getString("number");
        }
        if(curOrg != null){
            // Falls back to the org's current parent as loaded into curBatchChgOrgInfoInDB, which
            // is keyed by org id.
            DynamicObject curOrgInDB = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
            return curOrgInDB.getString("parentorg.number");
        }
        return null;
    }

    /**
     * For rows of the add entity the number typed in the row is used, since no existing org is
     * linked; other rows use the linked adminorg's number, or null when none is linked.
     */
    public static String getCurOrgNumber(ImportValidationModel importValidationModel){
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = curRowData.getOpEntity();
        if(HRStringUtils.equals("homs_batchorgentityadd", curRowData.getMainEntity())){
            return opEntity.getString("number");
        }
        DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
        if (curOrg != null) {
            return curOrg.getString("number");
        }
        return null;
    }

    /**
     * Copies raw import JSON fields of one row into a validation BO without querying the database.
     * Each block is skipped when its JSON object is missing, and the matching BO fields stay
     * unset.
     */
    public static ImportValidationOrgBO constructImportValidationOrgBO(ImportBillData billData, String entityNumber){
        ImportValidationOrgBO validationOrgBO = new ImportValidationOrgBO();
        JSONObject data = billData.getData().getJSONObject("data");
        JSONObject importData = data.getJSONObject(entityNumber);
        JSONObject nameJsonObj = importData.getJSONObject("name");
        if (nameJsonObj != null) {
            // Only the zh_CN and en_US name translations are carried over; other locales are
            // ignored.
            validationOrgBO.setNewChName(nameJsonObj.getString("zh_CN"));
            validationOrgBO.setNewEnName(nameJsonObj.getString("en_US"));
        }
        validationOrgBO.setNewNumber(importData.getString("number"));

        JSONObject changeScene = importData.getJSONObject("changescene");
        if(changeScene != null){
            validationOrgBO.setChangeSceneName(changeScene.getString("name"));
            validationOrgBO.setChangeSceneNumber(changeScene.getString("number"));
        }
        JSONObject adminOrg = importData.getJSONObject("adminorg");
        if(adminOrg != null){
            validationOrgBO.setOldName(adminOrg.getString("name"));
            validationOrgBO.setOldNumber(adminOrg.getString("number"));
        }
        JSONObject parentOrgData = importData.getJSONObject("parentorg");
        if(parentOrgData != null){
            validationOrgBO.setParentOrgName(parentOrgData.getString("name"));
            validationOrgBO.setParentOrgNumber(parentOrgData.getString("number"));
        }
        JSONObject adminOrgType = importData.getJSONObject("adminorgtype");
        if(adminOrgType != null){
            validationOrgBO.setOrgTypeName(adminOrgType.getString("name"));
            validationOrgBO.setOrgTypeNumber(adminOrgType.getString("number"));
        }
        JSONObject corporateOrg = importData.getJSONObject("corporateorg");
        if(corporateOrg != null){
            validationOrgBO.setCorporateOrgName(corporateOrg.getString("name"));
            validationOrgBO.setCorporateOrgNumber(corporateOrg.getString("number"));
        }

        return validationOrgBO;
    }

    /**
     * 城市的国家
     */
    public static Map<Long, Long> queryCityCompanyareaMap(Set<Long> cityIds){
        // Maps admin division ids to their country ids; an empty map is returned when no division
        // matches.
        HRBaseServiceHelper adminDivisionHelper = new HRBaseServiceHelper("bd_admindivision");
        QFilter idFilter = new QFilter("id", "in", cityIds);
        DynamicObjectCollection collection = adminDivisionHelper.queryOriginalCollection("id,country", new QFilter[]{idFilter});
        if(!CollectionUtils.isEmpty(collection)){
            // The raw collection stream gives an untyped map, hence the cast; a repeated id would
            // make toMap throw.
            return (Map<Long, Long>)collection.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy-> dy.getLong("country")));
        }
        return new HashMap<>(16);
    }

    /**
     * Keeps the OR chain of LIKE filters short. A non-empty list of fewer than 30 long numbers is
     * returned unchanged. Otherwise the list is replaced by the single common prefix that
     * TreeAssistUtils computes, so the later query matches under that one shared ancestor.
     */
    private static List<String> getCommonParentNodes(List<String> structLongNumberList) {
        if (!CollectionUtils.isEmpty(structLongNumberList) && structLongNumberList.size() < 30) {
            return structLongNumberList;
        }
        String minStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(structLongNumberList);
        return Collections.singletonList(minStructLongNumber);
    }

    /**
     * Drops long numbers that contain a shorter kept one, so each subtree is queried once. The
     * list is sorted by length in place, so the caller's list is reordered. Example: ["1!2!3",
     * "1!2"] sorts to ["1!2", "1!2!3"], and "1!2!3" is dropped because it contains "1!2". The
     * check is a substring match, not a prefix match.
     */
    private static List<String> filterSubStructLongNumber(List<String> structLongNumberList){
        structLongNumberList.sort(Comparator.comparing(String::length));
        List<String> filteredStructLongNumber = new ArrayList<>(structLongNumberList.size());
        for (String structLongNumber : structLongNumberList) {
            if (filteredStructLongNumber.stream().noneMatch(structLongNumber::contains)) {
                filteredStructLongNumber.add(structLongNumber);
            }
        }
        return filteredStructLongNumber;
    }

    /**
     * Maps each given org to the ids of all its descendants in the current enabled structure. It
     * reads the orgs' own long numbers, narrows them to query roots, fetches every row below those
     * roots, and then matches descendants back to each given org. Orgs without descendants have no
     * key.
     */
    public static Map<Long, Set<Long>> getDisableAllSubOrgMap(Set<Long> orgList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        QFilter commonFilter = new QFilter("iscurrentversion", "=", "1")
                .and(new QFilter("datastatus", "=", "1"))
                .and(new QFilter("initstatus", "=", "2"))
                .and(new QFilter("enable", "=", "1"));
        QFilter filter = new QFilter("adminorg", "in", orgList);
        final String selectProperties = "adminorg.id,structlongnumber";
        DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection(selectProperties, new QFilter[]{filter, commonFilter});
        List<String> structLongNumberList = dynamicObjects.stream().map(dy1 -> dy1.getString("structlongnumber")).collect(Collectors.toList());
        // 过滤包含关系的结构长编码
        List<String> filterStructLongNumberList = filterSubStructLongNumber(structLongNumberList);
        // 获取所有查询父节点
        filterStructLongNumberList = getCommonParentNodes(filterStructLongNumberList);

        // The "!" before "%" makes the LIKE match only rows strictly below a root, not the root
        // row itself.
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", filterStructLongNumberList.get(0) + "!%");
        for (int i = 1; i < filterStructLongNumberList.size(); i++) {
            structLongNumberFilter.or("structlongnumber", "like", filterStructLongNumberList.get(i) + "!%");
        }
        DynamicObjectCollection dynamicObjectArray = serviceHelper.queryOriginalCollection(selectProperties, new QFilter[]{structLongNumberFilter, commonFilter});


        Map<Long, Set<Long>> map = new HashMap<>(dynamicObjects.size());
        Long orgId = null;
        Set<Long> subList = null;
        String subStructLongNumber = null;
        for (DynamicObject dy : dynamicObjects) {
            // Adding "!" ensures that an org "1!2" does not match a sibling such as "1!20".
            // Example: for parent "1!2", the sub row "1!2!7" contains "1!2!", so it is added,
            // while "1!20" does not contain it.
            String parentStructLongNumber = dy.getString("structlongnumber") + "!";
            // Every descendant row is compared with every given org, so the cost grows with the
            // product of the two collection sizes.
            for (DynamicObject subDy : dynamicObjectArray) {
                subStructLongNumber = subDy.getString("structlongnumber");
                if (subStructLongNumber.contains(parentStructLongNumber)) {
                    orgId = dy.getLong("adminorg.id");
                    subList = map.computeIfAbsent(orgId, k -> new HashSet<>());
                    subList.add(subDy.getLong("adminorg.id"));
                }
            }
        }

        return map;
    }

    /**
     *  获取用户权限组织集合以及拥有多个机构的数量
     */
    public static AuthorizedOrgResult getAuthorizedOrgResult() {
        // Passes null to AdminOrgBatchChgHelper.getOrgAuth; the result holds the user's authorized
        // orgs.
        return AdminOrgBatchChgHelper.getOrgAuth(null);
    }

    /**
     * Returns the subset of the given numbers whose bos_org record has a structure row with
     * isfreeze "0". It first resolves the numbers to bos_org ids, then queries bos_org_structure
     * for those ids. It returns an empty set when no number matches.
     */
    public static Set<String> queryBosOrgNumbers(Set<String> numbers){
        long startTimeStamp = System.currentTimeMillis();
        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
        DynamicObjectCollection numberDynamicObjects = bosOrgHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("number", "in", numbers)});
        if(CollectionUtils.isEmpty(numberDynamicObjects)){
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(numberDynamicObjects.size());
        numberDynamicObjects.forEach(dy -> orgIds.add(dy.getLong("id")));
        QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
        bosOrgFilter.and("org.id", "in", orgIds);
        bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
        DynamicObjectCollection orgColl = bosOrgHelper.queryOriginalCollection("org.number", new QFilter[]{bosOrgFilter});
        LOG.info(String.format(Locale.ROOT, "ImportValidationHelper.queryBosOrgNumbers() cost %s milliseconds", System.currentTimeMillis() - startTimeStamp));
        // An org with several unfrozen structure rows still appears once, since the numbers are
        // collected into a set.
        return orgColl.stream().map(dy -> dy.getString("org.number")).collect(Collectors.toSet());
    }


    /**
     * Loads full coop relation objects of the given orgs that are current, have datastatus 1 and
     * are enabled, leaving out relation type 1010. The result is grouped by org id, and orgs
     * without relations are absent.
     */
    public static Map<Long, List<DynamicObject>> batchGetOrgCoopInfo(Set<Long> orgIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("coopreltype", "!=", 1010L);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
    }

    /**
     * 某个组织下级组织是否存在特殊类型的组织
     * @param orgIdSet  父组织
     * @return Map<上级组织id, List<DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> queryChildrenOrgSpecInfo(Set<Long> orgIdSet){
        // Finds only the direct children (parentorg in the set) that are current, have datastatus
        // 1 and are enabled, grouped by parent id. Deeper descendants need getDisableAllSubOrgMap
        // instead.
        long startTimeStamp = System.currentTimeMillis();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        QFilter versionFilter = new QFilter("iscurrentversion", "in", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,parentorg.id,adminorgtype.id", new QFilter[]{orgIdFilter, versionFilter, dataStatusFilter, enableFilter});
        LOG.info(String.format(Locale.ROOT, "ImportValidationHelper.queryChildrenOrgSpecInfo() cost %s milliseconds, and %s org found", System.currentTimeMillis() - startTimeStamp, dynamicObjects.length));
        // Parents without a matching child have no key, so callers should treat a missing key as
        // no children.
        return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("parentorg.id")));
    }

}
