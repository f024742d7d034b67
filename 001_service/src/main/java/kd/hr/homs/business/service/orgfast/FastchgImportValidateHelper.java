/*
 * Validates the rows of a batch organization-change import and records per-row error messages,
 * sometimes writing derived values back into the rows. The constructor loads the shared state:
 * enabled change types, change scenes, organization types and legal entities, the rows of
 * in-flight change bills, the business units and organization boids the current user may use, and
 * the rows grouped by effective date (bsed). Each public check reads that state and appends
 * messages to one shared error map keyed by row index through recordErrorMsgInMap, so checks can
 * run in any order after construction and their messages accumulate. Several checks also fill row
 * fields such as index, adminorg, city, companyarea, changetype, changescene and effdt. The caller
 * reads the result through getErrorMap, or through the return value of
 * checkOrgNumberEffectiveness, which is the same map.
 */
package kd.hr.homs.business.service.orgfast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 批量异动导入校验规则
 */

public class FastchgImportValidateHelper {
    private static final Log LOG = LogFactory.getLog(FastchgImportValidateHelper.class);

    /**
     * Map from change type id to display name, used only to name the change type of an in-flight
     * bill in an error message. The field is static, so every new helper replaces it for all
     * instances.
     */
    private static Map<Long, String> changeTypeMap;
    /**
     * Rows of in-flight change bills, loaded once in the constructor and reused by several checks,
     * which re-key them by organization boid, parent id or number as each check needs.
     */
    private List<OrgBatchCheckDto> checkDtoList;

    // 校验结果集
    private Map<Integer, List<String>> errorMap = new HashMap<>(); // key：行政组织行号  value:该行校验错误结果集

    /**
     * Enabled change scenes by id; the whole object is kept because checks read both its
     * orgchangetype reference and its changereason collection.
     */
    private Map<Long, DynamicObject> changesceneMap;

    /**
     * Enabled organization types by id; checkAdminorgtype only runs its field rules for a row
     * whose type appears here.
     */
    private Map<Long, DynamicObject> adminorgTypeMap;

    /**
     * Organization type id to its standard type id. A type missing from this map gives null, which
     * the level-4 checks treat as "no type" and skip.
     */
    private Map<Long, Long> orgTypeStdIdMap;

    /**
     * Legal entities that are enabled and whose oprsts is "1"; only the keys are consulted, by the
     * corporateorg check in checkBasedataInBU.
     */
    private Map<Long, Long> lawentityMap;

    /**
     * Business unit ids on which the current user holds HR permission; filled before permOrgs
     * because getPermOrgs builds a filter from this list.
     */
    private List<Long> buids;

    /**
     * Organization boids the current user may view, as returned by the permission service.
     */
    private List<Long> permOrgs;

    /**
     * Rows grouped by their bsed date. Rows with no bsed are left out, so every date-range check
     * in this class skips them.
     */
    private Map<Date, List<ExtendedDataEntity>> bsedMap;

    private ExtendedDataEntity[] dataEntities;

    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * Multilingual property names whose values compareOrgBaseInfo compares against the current
     * effective organization record.
     */
    private static String[] iLocaleStrings = new String[]{"name", "simplename", "detailaddress",// 基础信息
            "description",  // 描述
            "safedescription",  // 保密描述
            "positioning",// 定位
            "mainduty"// 主要职责
    };

    /**
     * Reference-data id paths that compareOrgBaseInfo compares as long values against the current
     * effective organization record.
     */
    private static String[] basedatas = new String[]{"adminorgtype.id", "parentorg.id",// 基础信息
            "corporateorg.id", "belongcompany.id", "adminorglayer.id",// Tab页管控属性
            "adminorgfunction.id",// Tab页行政组织职能
            "companyarea.id", "city.id", "workplace.id",// Tab页工作地
            "safelevel.id", "safetype.id"// Tab页保密管理
    };

    /**
     * Loads all shared lookup data up front, so that the per-row checks run without repeated
     * queries. Collectors.toMap without a merge function throws IllegalStateException on a
     * repeated key, so the loaded id columns must be unique.
     */
    public FastchgImportValidateHelper(ExtendedDataEntity[] dataEntities) {
        // 查询有效的，已启用的变动类型
        DynamicObject[] changeTypes = getBaseData("haos_orgchangetype");
        changeTypeMap = Arrays.stream(changeTypes)
                              .collect(Collectors.toMap(dy -> dy.getLong("id"), changeType -> changeType.getString("name")));
        // 查询所有在途单据信息
        checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        // 获取有效的变动场景
        DynamicObject[] changescenes = getBaseData("haos_changescene");
        changesceneMap =
            Arrays.stream(changescenes).collect(Collectors.toMap(scene -> scene.getLong("id"), Function.identity()));
        // 获取有效的组织类型
        DynamicObject[] adminorgtypes = getBaseData("haos_adminorgtype");
        adminorgTypeMap = Arrays.stream(adminorgtypes)
                                .collect(Collectors.toMap(adminorgtype -> adminorgtype.getLong("id"), Function.identity()));
        orgTypeStdIdMap = Arrays.stream(adminorgtypes)
                                .collect(
                                    Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd.id")));
        // 获取有效的法人
        DynamicObject[] lawentitys = getBaseData("hbss_lawentity");
        // Keeps only legal entities with oprsts "1"; an entity filtered out here later counts as
        // "not existing or disabled" for a row's corporateorg.
        lawentityMap = Arrays.stream(lawentitys)
                             .filter(lawentity -> "1".equals(lawentity.getString("oprsts")))
                             .collect(Collectors.toMap(lawentity -> lawentity.getLong("id"),
                                 lawentity -> lawentity.getLong("useorg.id")));
        // Order matters: getPermOrgs reads buids, so getDefaultOrg must run first.
        buids = getDefaultOrg();
        permOrgs = getPermOrgs();

        this.dataEntities = dataEntities;

        // 按日期分组，目的：在对应时间段内查单据中和库里是否有相同组织名称、编码
        bsedMap = Arrays.stream(dataEntities)
                        .filter(ex -> ex.getDataEntity().getDate("bsed") != null)
                        .collect(Collectors.groupingBy(
                            extendedDataEntity -> extendedDataEntity.getDataEntity().getDate("bsed")));
    }

    /**
     * Loads full objects for every record of the given entity whose enable flag is "1"; all of the
     * constructor's reference sets come from here.
     */
    private DynamicObject[] getBaseData(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return helper.loadDynamicObjectArray(new QFilter("enable", "=", "1").toArray());

    }

    /**
     * 校验行政组织名称的有效性
     */
    public void checkOrgNameEffectiveness(String operateKey) {
        // For each effective-date group, existing children of the rows' parents that are still
        // valid on or after that date are queried once. Each row's name is compared against its
        // siblings per language, and a sort index is assigned. The whole import is then checked
        // for duplicate names, for clashes with in-flight bills and for special separators.
        bsedMap.forEach((bsed, list) -> {
            List<Long> parentBoids = list.stream()
                                         .map(extendedDataEntity -> extendedDataEntity.getDataEntity()
                                                                                      .getLong("parentorg.boid"))
                                         .distinct()
                                         .collect(Collectors.toList());
            // Result maps parent boid to one entry per child per language, carrying the child's
            // name, validity dates and sort index.
            Map<Long, List<OrgBatchCheckDto>> localeNames = queryAdminOrgLocaleNames(parentBoids, bsed);
            // Returning here skips both the name check and setIndex for the whole group, so rows
            // under parents with no current children keep whatever index they were imported with.
            if (localeNames.isEmpty()) {
                // 直接返回，表示上级行政组织在这段时间内没有下一级
                return;
            }
            list.forEach(extendedDataEntity -> {
                int rowIndex = extendedDataEntity.getDataEntityIndex();
                DynamicObject dataEntity1 = extendedDataEntity.getDataEntity();
                long boid = dataEntity1.getLong("boid");
                DynamicObject parentorg = dataEntity1.getDynamicObject("parentorg");
                // Rows without a parent get no sibling name check and no automatic index.
                if (parentorg == null) {
                    return;
                }
                long parentboid = dataEntity1.getLong("parentorg.boid");
                String parentorgName = dataEntity1.getLocaleString("parentorg.name")
                                                  .getLocaleValue();
                if (!localeNames.containsKey(parentboid)) {
                    return; // 直接返回，表示上级行政组织在这段时间内没有下一级
                }
                // 剔除自己
                Map<String, List<OrgBatchCheckDto>> collect = localeNames.get(parentboid)
                                                                         .stream()
                                                                         .filter(dy -> dy.getOrgBoId() != boid)
                                                                         .collect(Collectors.groupingBy(
                                                                             dto -> dto.getLocaleId()));

                // 1.【调整后名称】校验
                ILocaleString name1 = dataEntity1.getLocaleString("name");
                validateLocaleName(rowIndex, name1, collect, parentorgName, bsed);

                // 获取当前上级行政组织下子级存在的最大的排序号
                Integer maxIndex = Arrays.stream(dataEntities)
                                         .map(dy -> dy.getDataEntity())
                                         .filter(dy -> dy.getLong("parentorg.boid") == parentboid)
                                         .map(dy -> dy.getInt("index"))
                                         .max(Integer::compare)
                                         .get();
                setIndex(dataEntity1, localeNames, parentboid, operateKey, maxIndex);
            });
        });

        // 校验本次导入中的重名
        Map<String, List<ExtendedDataEntity>> nameCNMap = new HashMap<>();
        Map<String, List<ExtendedDataEntity>> nameUsMap = new HashMap<>();

        // Groups every imported row by its exact Chinese name and, separately, by its exact
        // English name; empty names are left out so blank cells never count as duplicates.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            ILocaleString name = dataEntity.getLocaleString("name");
            if (!StringUtils.isEmpty(name.getLocaleValue_zh_CN())) {
                List<ExtendedDataEntity> nameCNList = nameCNMap.getOrDefault(name.getLocaleValue_zh_CN(), new ArrayList<>());
                nameCNList.add(extendedDataEntity);
                nameCNMap.put(name.getLocaleValue_zh_CN(), nameCNList);
            }
            if (!StringUtils.isEmpty(name.getLocaleValue_en())) {
                List<ExtendedDataEntity> nameUSList = nameUsMap.getOrDefault(name.getLocaleValue_en(), new ArrayList<>());
                nameUSList.add(extendedDataEntity);
                nameUsMap.put(name.getLocaleValue_en(), nameUSList);
            }
        }
        // A name is reported only when at least two rows share both the name and the parent; see
        // validateNameInThisImport.
        validateNameInThisImport(nameCNMap, "zh_CN");
        validateNameInThisImport(nameUsMap, "en_US");

        // 校验在途单据
        validateNameOnTheWay(dataEntities);
        // 校验特殊字符
        validateNameSpecialChar(dataEntities);
    }

    /**
     * Assigns a sort index only to rows whose index is still 0 and only when the operation is not
     * confirmchangenoaudit. The new value is one more than the larger of the database children's
     * maximum and the import's maximum under the same parent, capped at 99999. Example: database
     * max 12 and import max 7 give 13; import max 20 gives 21; if either is already 99999 or more,
     * the row gets 99999.
     */
    private void setIndex(DynamicObject dataEntity1, Map<Long, List<OrgBatchCheckDto>> localeNames, Long parentboid,
                          String operateKey, Integer maxIndex) {
        if (dataEntity1.getInt("index") != 0) { // 已有排序号不重复设置
            return;
        }
        if (operateKey.equals("confirmchangenoaudit")) { // 实际生效时不设置排序号
            return;
        }
        List<OrgBatchCheckDto> orgBatchCheckDtos = localeNames.getOrDefault(parentboid, new ArrayList<>());
        // No existing children under this parent in the queried period, so the first one gets 1.
        if (orgBatchCheckDtos.isEmpty()) {
            dataEntity1.set("index", 1);
            return;
        }
        // The list is non-empty at this point, so get() always has a value.
        int childMaxIndex = orgBatchCheckDtos.stream()
                                             .map(dto -> dto.getIndex())
                                             .max(Integer::compare).get();
        if (childMaxIndex < 99999 && maxIndex < 99999) { // 原本的排序号不是最大
            if (maxIndex > childMaxIndex) { // 取改动的最大
                dataEntity1.set("index", maxIndex + 1);
            } else { // 在原本的子级排序号的基础上累加
                dataEntity1.set("index", childMaxIndex + 1);
            }
        } else {
            dataEntity1.set("index", 99999);
        }
    }

    /**
     * 校验名称是否全局是否有特殊字符
     *
     * @param dataEntities
     */
    private void validateNameSpecialChar(ExtendedDataEntity[] dataEntities) {
        // Every language value of the name except the GLang entry is checked by
        // PatternUtil.containsSpecialSeparator, and each offending language adds its own message.
        for (ExtendedDataEntity exdataEntity : dataEntities) {
            ILocaleString name = exdataEntity.getDataEntity().getLocaleString("name");
            name.forEach((localeId, localeValue) -> {
                if ("GLang".equals(localeId)) {
                    return;
                }
                if (PatternUtil.containsSpecialSeparator(localeValue)) {
                    recordErrorMsgInMap(exdataEntity.getDataEntityIndex(),
                        String.format(Locale.ROOT, ResManager.loadKDString("行政组织[%s]名称不允许有特殊的分隔符（!_\\），请修改; ",
                            "FastchgImportValidateHelper_3", "odc-homs-business"), MultiLangEnum.getName(localeId)));
                }
            });
        }
    }

    /**
     * 校验行政组织在途
     *
     * @param dataEntities
     */
    private void validateNameOnTheWay(ExtendedDataEntity[] dataEntities) {
        // Parents are matched by their sourcevid here, unlike the other name checks, which use
        // parentorg.boid; the in-flight query and the grouping key must use the same id.
        Set<Long> parentOrgIds = Arrays.stream(dataEntities)
                                       .map(dy -> dy.getDataEntity().getLong("parentorg.sourcevid"))
                                       .collect(Collectors.toSet());

        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(parentOrgIds);

        Map<Long, List<OrgBatchCheckDto>> parentMap = orgBatchCheckDtos.stream()
                                                                       .collect(Collectors.groupingBy(
                                                                           dto -> dto.getParentOrgId()));

        for (ExtendedDataEntity exdataEntity : dataEntities) {
            DynamicObject dataEntity = exdataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            long parentorgBoid = dataEntity.getLong("parentorg.sourcevid");
            if (parentMap.containsKey(parentorgBoid)) {
                List<OrgBatchCheckDto> list = parentMap.get(parentorgBoid);
                ILocaleString name = dataEntity.getLocaleString("name");
                name.forEach((localeid, localValue) -> {
                    if ("GLang".equals(localeid)) {
                        return;
                    }
                    list.forEach(dto -> {
                        String orgNumber = dto.getNumber();
                        // A conflict needs a different organization number, the same language and
                        // the same name. Comparing by number keeps a row from matching its own
                        // entry when that organization already appears in a bill.
                        if (!orgNumber.equals(number) &&
                                localeid.equals(dto.getLocaleId()) &&
                                localValue.equals(dto.getName())) {
                            recordErrorMsgInMap(exdataEntity.getDataEntityIndex(), String.format(Locale.ROOT,
                                ResManager.loadKDString("在途单据[%1$s]中 %2$s 下已存在 %3$s 名称[%4$s]的行政组织，请修改; ",
                                    "FastchgImportValidateHelper_2", "odc-homs-business"),
                                dto.getBillNo(),
                                dataEntity.getString("parentorg.name"),
                                MultiLangEnum.getName(localeid),
                                localValue));
                        }
                    });
                });
            }
        }
    }


    /**
     * Creates the row's list on its first message and appends after that, so a row collects
     * messages from every check in the order the checks run.
     */
    private void recordErrorMsgInMap(int rowIndex, String errorMsg) {
        List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
        errorList.add(errorMsg);
        errorMap.put(rowIndex, errorList);
    }

    /**
     * 校验本次导入中的重名
     *
     * @param nameMap
     * @param localid
     */
    private void validateNameInThisImport(Map<String, List<ExtendedDataEntity>> nameMap, String localid) {
        // Only names used by two or more rows can be duplicates. Those rows are split by parent
        // boid and each sub-group of two or more is reported on every member. Example: three rows
        // named "Sales", two under parent A and one under B, yield one message on each A row and
        // none on the B row.
        nameMap.forEach((name, extendedDataEntites) -> {
            if (extendedDataEntites.size() >= 2) {
                // 如果名称相同，上级组织相同，则算重名
                // 根据上级组织 分组，判断是否大于等于2
                Map<Long, List<ExtendedDataEntity>> parentorgMap = extendedDataEntites.stream()
                                                                                      .collect(Collectors.groupingBy(
                                                                                          dy -> dy.getDataEntity()
                                                                                                  .getLong(
                                                                                                      "parentorg.boid")));
                // 取上级组织的名称
                parentorgMap.forEach((parentorgboid, list) -> {
                    if(list.size() >= 2) {
                        for (ExtendedDataEntity extendedDataEntity : list) {
                            String parentName = extendedDataEntity.getDataEntity().getString("parentorg.name");
                            int rowIndex= extendedDataEntity.getDataEntityIndex();
                            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                    ResManager.loadKDString("导入文件中上级为 %1$s 下的 %3$s 名称 %2$s 重复 ",
                                            "FastchgImportValidateHelper_1", "odc-homs-business"),
                                    parentName,
                                    name,
                                    MultiLangEnum.getName(localid)));
                        }

                    }
                });
            }
        });
    }

    /**
     * 对【调整后名称】校验
     *
     * @param rowIndex
     * @param name
     * @param collect  key: localid, value: 该语言下的同级组织
     */
    private void validateLocaleName(int rowIndex, ILocaleString name, Map<String, List<OrgBatchCheckDto>> collect,
                                    String parentorgName, Date bsed) {
        // An empty map means the parent has no other children in the period, so nothing can clash.
        if (collect.isEmpty()) {
            return;
        }
        name.forEach((localeid, localeValue) -> {
            // GLang holds no real language value, and an empty name cannot clash.
            if (HRStringUtils.equals("GLang", localeid) || HRStringUtils.isEmpty(localeValue)) {
                return;
            }
            // Siblings with exactly the same name in this language, ordered by end date so the
            // last entry gives the latest end of the clash period.
            List<OrgBatchCheckDto> orgBatchCheckDtos = collect.getOrDefault(localeid, new ArrayList<>())
                                                              .stream()
                                                              .filter(dto -> localeValue.equals(dto.getName()))
                                                              .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                                                              .collect(Collectors.toList());
            if (orgBatchCheckDtos != null && !orgBatchCheckDtos.isEmpty()) {
                // The reported period starts at the later of the import date and the bsed of the
                // entry that ends first, and stops at the latest end date. Example: import bsed
                // day 10 with matches valid day 1–20 and day 21–40 gives "day 10 to day 40".
                Date bsled = orgBatchCheckDtos.get(orgBatchCheckDtos.size() - 1).getOrgBsled();
                Date orgBsed = orgBatchCheckDtos.get(0).getOrgBsed();
                Date earlistBsed = orgBsed.after(bsed) ? orgBsed : bsed;
                // Writes to the same map that recordErrorMsgInMap uses, with the same effect.
                List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
                errorList.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("在[%1$s至%2$s]期间，%3$s 下已存在 [%4$s]名称[%5$s]的行政组织，请修改; ",
                                "FastchgImportValidateHelper_0", "odc-homs-business"),
                        HRDateTimeUtils.format(earlistBsed, YYYY_MM_DD),
                        HRDateTimeUtils.format(bsled, YYYY_MM_DD),
                        parentorgName,
                        MultiLangEnum.getName(localeid),
                        localeValue));
                errorMap.put(rowIndex, errorList);
            }
        });
    }

    /**
     * 查库中上级行政组织下已生效的下级组织名称
     *
     * @return
     */
    private Map<Long, List<OrgBatchCheckDto>> queryAdminOrgLocaleNames(List<Long> parentBoids, Date bsed) {
        // Builds one "?" per parent boid and passes the boids followed by bsed in the same order
        // as the placeholders. Only rows whose end date (fbsled) is on or after bsed are kept.
        // Each call comes from a non-empty date group, so at least one placeholder exists, and
        // deleteCharAt removes only the trailing comma.
        Map<Long, List<OrgBatchCheckDto>> result = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fboid,a.fparentid,b.flocaleid,b.fname, a.fbsed, a.fbsled , a.findex ")
           .append("from t_haos_adminorg a ")
           .append("left join t_haos_adminorg_l b on b.fid = a.fid ")
           .append("where a.fparentid in (");
        parentBoids.forEach(id -> {
            sql.append("?").append(',');
        });
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        sql.append(" and a.fdatastatus in ('1','2') ").append(" and a.fenable = '1' ").append(" and a.finitstatus = '2' ")
           .append(" and a.fbsled >= ?");
        List<Object> params = Lists.newArrayListWithExpectedSize(parentBoids.size() + 1);
        params.addAll(parentBoids);
        params.add(bsed);
        DataSet ds = HRDBUtil.queryDataSet("queryAdminOrgLocaleNames", new DBRoute("haos"),
            sql.toString(), params.toArray());
        try {
            for (Row data : ds) {
                String flocaleid = data.getString("flocaleid");
                // The left join yields rows with no language entry; they carry no name to compare
                // and are skipped.
                if (StringUtils.isEmpty(flocaleid)) {
                    continue;
                }
                List<OrgBatchCheckDto> list = result.getOrDefault(data.getLong("fparentid"), new ArrayList<>());
                OrgBatchCheckDto rowdata = new OrgBatchCheckDto();
                rowdata.setOrgBoId(data.getLong("fboid"));
                rowdata.setParentOrgBoId(data.getLong("fparentid"));
                rowdata.setLocaleId(data.getString("flocaleid"));
                rowdata.setName(data.getString("fname"));
                rowdata.setOrgBsed(data.getDate("fbsed"));
                rowdata.setOrgBsled(data.getDate("fbsled"));
                rowdata.setIndex(data.getInteger("findex"));
                list.add(rowdata);
                result.put(data.getLong("fparentid"), list);

            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 检验行政组织的有效性
     */
    public Map<Integer, List<String>> checkOrgNumberEffectiveness(ExtendedDataEntity[] dataEntities,
                                                                  DynamicObject[] dysInDB, String operateKey) {
        // Only enabled database organizations take part, keyed by number; on repeated numbers the
        // later record wins.
        Map<String, DynamicObject> existDys = Arrays.stream(dysInDB)
                                                    .filter(dy -> "1".equals(dy.getString("enable")))
                                                    .collect(Collectors.toMap(dy -> dy.getString("number"),
                                                        Function.identity(), (oldValue, newValue) -> newValue));
        // 国家地区
        DynamicObject[] companyareas =
            getCompanyareasAndCityAndworkPlace(dataEntities, "bd_country", "companyarea.id", "id");
        // 城市
        DynamicObject[] citys =
            getCompanyareasAndCityAndworkPlace(dataEntities, "bd_admindivision", "city.id", "id, country.id");
        // 工作地点
        DynamicObject[] workplaces =
            getCompanyareasAndCityAndworkPlace(dataEntities, "hbss_workplace", "workplace.id", "id");
        Map<Long, DynamicObject> companyareaIds =
            Arrays.stream(companyareas).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),
                (oldV, newV) -> newV));
        Map<Long, Long> cityMap =
            Arrays.stream(citys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("country.id")));
        List<Long> workplaceIds = Arrays.stream(workplaces)
                                        .map(dy -> dy.getLong("id"))
                                        .collect(Collectors.toList());
        // 行政组织在途变动单据 key:组织boid，value:单据中该组织的变动信息
        Map<Long, OrgBatchCheckDto> orgOntheways = checkDtoList.stream()
                                                               .filter(dto -> dto.getChangeTypeId() != 1010L)
                                                               .collect(Collectors.toMap(dto -> dto.getOrgBoId(),
                                                                   Function.identity(),
                                                                   (oldValue, newValue) -> newValue));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");// 行政组织编码
            long boid = dataEntity.getLong("boid");//boid
            int rowIndex = extendedDataEntity.getDataEntityIndex();// 错误行号

            // This list is always put back into errorMap below, so every row gets an entry after
            // this method, possibly empty. Later checks in the loop append through
            // recordErrorMsgInMap to the same list.
            List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());

            // 根据编码校验：1.行政组织是否停用 2.是否在用户权限范围
            DynamicObject originalOrg = existDys.get(number);
            // Unknown or disabled numbers get no adminorg back-fill and no permission check.
            if (!existDys.containsKey(number)) { // 已停用或不存在的行政组织
                errorList.add(ResManager.loadKDString("行政组织已停用或不存在, 请修改; ",
                    "FastchgImportValidateHelper_40", "odc-homs-opplugin"));
            } else {
                // 回填库中的行政组织
                dataEntity.set("adminorg", originalOrg);
                // 校验是否在权限范围内
                if (!permOrgs.contains(boid) || (permOrgs.contains(boid) &&
                        !buids.contains(originalOrg.getLong("org.id")))) {
                    errorList.add(ResManager.loadKDString("行政组织不在用户权限范围内，请修改; ",
                            "FastchgImportValidateHelper_41", "odc-homs-opplugin"));
                }
            }

            //判断是否在途单据中存在
            if (orgOntheways.containsKey(boid)) {
                // 报错
                OrgBatchCheckDto dto = orgOntheways.get(boid);
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("行政组织在单据[%1$s]的 %2$s 中，不允许同时对组织进行多种变动操作; ", "FastchgImportValidateHelper_42", "odc-homs-opplugin"),
                        dto.getBillNo(), changeTypeMap
                        .get(dto.getChangeTypeId()));
                errorList.add(errorMsg);
            }
            // 重新设置错误集合
            errorMap.put(rowIndex, errorList);

            //--开始必填校验
            checkMustInput(rowIndex, dataEntity, operateKey);
            //--开始空值校验
            checkNUll(rowIndex, dataEntity, operateKey);
            // 校验可选基础资料的有效性
            checkBasedataInBU(dataEntity, rowIndex, operateKey);
            // 文本输入型超长校验
            checkTextOverLength(dataEntity, rowIndex);
            // 校验主管责任单位与成立日期是否可修改
            checkBUandEstablishmentdate(dataEntity, rowIndex, existDys);
            // 组织类型与其他字段联动校验
            checkAdminorgtype(dataEntity, rowIndex);
            // 工作地
            checkCompanyarea(dataEntity, rowIndex, companyareaIds, cityMap, workplaceIds);

        }
        // Returns the shared map, so it also holds messages from checks that ran earlier on this
        // helper.
        return errorMap;
    }

    /**
     * 空值校验：上级行政组织、组织类型、主管责任单位、成立日期、中文名称，暂存时不校验
     *
     * @param rowIndex
     * @param dataEntity
     * @param operateKey
     */
    private void checkNUll(int rowIndex, DynamicObject dataEntity, String operateKey) {
        // Skipped on save. Otherwise the display names of missing fields are joined with "、" into
        // a single message; for example, a missing parent and business unit give one message
        // naming both.
        if ("save".equals(operateKey)) {
            return;
        }
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType()
                                                            .getProperties();
        StringBuilder errroStr = new StringBuilder();

        DynamicObject parentorg = dataEntity.getDynamicObject("parentorg"); // 上级行政组织
        if (parentorg == null) {
            errroStr.append(properties.get("parentorg")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }
        if (dataEntity.getDynamicObject("adminorgtype") == null) { // 组织类型
            errroStr.append(properties.get("adminorgtype")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }
        if (dataEntity.getDynamicObject("org") == null) { // 主管责任单位
            errroStr.append(properties.get("org")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }

        if (dataEntity.getDate("establishmentdate") == null) { // 成立日期
            errroStr.append(properties.get("establishmentdate")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }
        // The name must have a Chinese value, and the field label in the message also uses the
        // Chinese display name.
        if (StringUtils.isEmpty(dataEntity.getLocaleString("name")
                                          .getLocaleValue_zh_CN())) { // （调整后）单位名称--》中文
            errroStr.append(properties.get("name")
                                      .getDisplayName()
                                      .getLocaleValue_zh_CN())
                    .append("、");
        }
        if (errroStr.length() == 0) {
            return;
        }
        // Drops the final "、" separator before the names go into the message.
        StringBuilder replaceError = errroStr.deleteCharAt(errroStr.length() - 1);
        recordErrorMsgInMap(rowIndex,
            String.format(Locale.ROOT, ResManager.loadKDString("%s 不能设置为空, 请修改;  ",
                "FastchgImportValidateHelper_52", "odc-homs-business"), replaceError));
    }

    /**
     * 获取当前页已设置的工作地关联值，然后到基础资料中查询
     *
     * @param dataEntities
     * @param entityName
     * @param field
     * @param selectFields
     * @return
     */
    public DynamicObject[] getCompanyareasAndCityAndworkPlace(ExtendedDataEntity[] dataEntities, String entityName,
                                                              String field, String selectFields) {
        // Collects the field's id from every row, including 0 for empty cells, and returns only
        // the enabled records among them. The result can be shorter than the row list, and
        // selectFields decides which columns are loaded.
        List<Long> fieldIds = Arrays.stream(dataEntities)
                                    .map(dy -> dy.getDataEntity().getLong(field))
                                    .collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // 只查询已启用的
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("id", "in", fieldIds));
        DynamicObject[] companyareas = helper.queryOriginalArray(selectFields, filter.toArray());
        return companyareas;
    }

    /**
     * 校验工作地
     *
     * @param dataEntity
     * @param rowIndex     行号
     * @param companyareas 国家地区
     * @param citys        城市与国家地区关系
     * @param workplaces   工作地点
     */
    public void checkCompanyarea(DynamicObject dataEntity, int rowIndex, Map<Long, DynamicObject> companyareas,
                                 Map<Long, Long> citys,
                                 List<Long> workplaces) {
        // An id of 0 means the cell is empty; empty fields are never reported.
        long companyarea = dataEntity.getLong("companyarea.id");// 国家地区 id
        long city = dataEntity.getLong("city.id");// 城市 id
        long workplace = dataEntity.getLong("workplace.id");// 工作地点 id
        // 工作地 1.如果国家地区/城市不存在或者禁用，则报错，否则以页面显示为准
        if (companyarea != 0 && !companyareas.containsKey(companyarea)) {
            recordErrorMsgInMap(rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString(" %s 不存在或已禁用,请修改; ",
                    "FastchgImportValidateHelper_36", "odc-homs-business"),
                    dataEntity.getLocaleString("companyarea.name")
                              .getLocaleValue()));
        }
        // A city that is set but missing from the enabled set is an error. A known city is instead
        // checked against the country, and its country is used below.
        if (city != 0 && !citys.containsKey(city)) {
            recordErrorMsgInMap(rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString(" %s 不存在或已禁用,请修改; ",
                    "FastchgImportValidateHelper_36", "odc-homs-business"),
                    dataEntity.getLocaleString("city.name")
                              .getLocaleValue()));
        } else if (citys.containsKey(city)) {
            // 城市与国家地区 如果报错，不去置空国家地区字段
            long countryId = citys.get(city);
            // Reported only when both fields are filled and the city's country differs. The row's
            // city is then cleared while the country is kept.
            if (companyarea != 0 && companyarea != countryId) {
                recordErrorMsgInMap(rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString(" 所在城市[%1$s]不属于国家地区[%2$s]，请修改; ",
                        "FastchgImportValidateHelper_37", "odc-homs-business"),
                        dataEntity.getLocaleString("city.name")
                                  .getLocaleValue(),
                        dataEntity.getLocaleString("companyarea.name")
                                  .getLocaleValue()));
                // 置空页面城市字段
                dataEntity.set("city", null);
            }
        }
        // 设置国家地区关联
        if (companyarea == 0 && city != 0 && citys.containsKey(city)) {
            // Fills an empty country from a known city. This never follows the city clear above,
            // because that branch needs a non-zero country.
            long countryId = citys.get(city);
            // A fresh bd_country object carrying only the id is enough for the reference field.
            DynamicObject companyareaDy = BusinessDataServiceHelper.newDynamicObject("bd_country");
            companyareaDy.set("id", countryId);
            dataEntity.set("companyarea", companyareaDy);
        }
        // A workplace set on the row must be among the enabled workplaces loaded for this import.
        if (workplace != 0 && !workplaces.contains(workplace)) {
            recordErrorMsgInMap(rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString(" %s 不存在或已禁用,请修改; ",
                    "FastchgImportValidateHelper_36", "odc-homs-business"),
                    dataEntity.getLocaleString("workplace.name")
                              .getLocaleValue()));
        }
    }

    /**
     * 组织类型与集团、公司、部门信息的联动校验
     *
     * @param dataEntity
     * @param rowIndex
     */
    public void checkAdminorgtype(DynamicObject dataEntity, int rowIndex) {
        // Rows without a type, or whose type is not enabled, get none of these field rules.
        DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
        if (adminorgtype == null) {
            return;
        }
        long adminorgtypeId = adminorgtype.getLong("id");
        String adminorgtypeName = adminorgtype.getLocaleString("name").getLocaleValue();
        if (adminorgTypeMap.containsKey(adminorgtypeId)) {
            // The standard type comes from the row's own type object, not from orgTypeStdIdMap.
            Long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            // 部门信息
            DynamicObject departmenttype = dataEntity.getDynamicObject("departmenttype");
            // 集团愿景
            Collection<String> groupvision = dataEntity.getLocaleString("groupvision")
                                                       .values();
            // Blank language values are dropped, so a vision or mission field with only empty
            // entries counts as not filled.
            List<String> groupvisionNames = groupvision.stream()
                                                       .filter(vision -> !StringUtils.isEmpty(vision))
                                                       .collect(Collectors.toList());
            // 集团使命
            Collection<String> groupmission = dataEntity.getLocaleString("groupmission")
                                                        .values();
            List<String> groupmissionNames = groupmission.stream()
                                                         .filter(mission -> !StringUtils.isEmpty(mission))
                                                         .collect(Collectors.toList());
            // 公司类型
            DynamicObject companytype = dataEntity.getDynamicObject("companytype");
            //公司行业
            DynamicObject industrytype = dataEntity.getDynamicObject("industrytype");
            // Only the first matching branch reports. A group may not carry department info; a
            // company may not carry department info or group vision or mission; a department may
            // not carry company type, industry or group text; a region may carry none of these.
            if (AdminOrgType.GROUP.getId() == orgtypeStdId &&
                (departmenttype != null)) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString(" [%s]不能填写部门信息，请修改; ",
                        "FastchgImportValidateHelper_34", "odc-homs-business"), adminorgtypeName));
            } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                (departmenttype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty())) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString(" [%s]不能填写集团、部门信息，请修改; ",
                        "FastchgImportValidateHelper_35", "odc-homs-business"), adminorgtypeName));
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                (companytype != null || industrytype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty())) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString(" [%s]不能填写集团、公司信息，请修改; ",
                        "FastchgImportValidateHelper_35", "odc-homs-business"), adminorgtypeName));
            } else if (AdminOrgType.REGION.getId() == orgtypeStdId &&
                (companytype != null || industrytype != null || !groupmissionNames.isEmpty() ||
                    !groupvisionNames.isEmpty() || departmenttype != null)) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString(" [%s]不能填写集团、公司、部门信息，请修改; ",
                        "FastchgImportValidateHelper_35", "odc-homs-business"), adminorgtypeName));
            }
        }

    }

    /**
     * 校验主管责任单位与成立日期是否可修改
     *
     * @param dataEntity
     * @param rowIndex
     * @param existDys
     */
    private void checkBUandEstablishmentdate(DynamicObject dataEntity, int rowIndex,
                                             Map<String, DynamicObject> existDys) {
        // The business unit and establishment date are compared only for organizations found in
        // the database by number; a row with an empty business unit is not compared.
        Long buid = dataEntity.getLong("org.id");
        String number = dataEntity.getString("number");
        DynamicObject dynamicObject = existDys.get(number);
        if (buid != null && buid != 0 && existDys.containsKey(number)) {
            long originalBuid = dynamicObject.getLong("org.id");
            if (!buid.equals(originalBuid)) {
                // 主管责任单位不允许修改
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("主管责任单位不允许修改",
                    "FastchgImportValidateHelper_31", "odc-homs-business"));
            }
        }
        Date establishmentdate = dataEntity.getDate("establishmentdate");
        if (establishmentdate != null && existDys.containsKey(number)) {
            Date originalEstablishmentdate = dynamicObject.getDate("establishmentdate");
            // Date.equals compares to the millisecond, so the same day with a different time
            // counts as a change.
            if (!establishmentdate.equals(originalEstablishmentdate)) {
                // 成立日期不允许修改
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("成立日期不允许修改",
                    "FastchgImportValidateHelper_32", "odc-homs-business"));
            }
        }

        // 校验生效日期不能晚于当前日期
        Date bsed = dataEntity.getDate("bsed");
        // A bsed later than the current moment is rejected for every row that has one.
        if (bsed != null && bsed.after(new Date())) {
            recordErrorMsgInMap(rowIndex, ResManager.loadKDString("生效日期不能晚于当前日期; ",
                "FastchgImportValidateHelper_46", "odc-homs-business"));
        }
    }

    /**
     * 文本输入型超长校验
     *
     * @param dataEntity
     * @param rowIndex
     */
    public void checkTextOverLength(DynamicObject dataEntity, int rowIndex) {
        // 变动说明
        String changedescription = dataEntity.getString("changedescription");
        // Length limits, counted in Java chars: change description 255, name 255 per language,
        // number 60, short name 100, description 255, positioning 2000, main duty 2000,
        // confidential description 255, address 255, group vision and mission 255 each. The change
        // description message always names the Chinese language.
        if (!StringUtils.isEmpty(changedescription) && changedescription.length() > 255) {
            recordErrorMsgInMap(rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString("变动说明 %s 内容超长，只支持填写255 ",
                    "FastchgImportValidateHelper_20", "odc-homs-business"), MultiLangEnum.getName("zh_CN")));
        }
        ILocaleString name = dataEntity.getLocaleString("name");
        String number = dataEntity.getString("number");
        ILocaleString simplename = dataEntity.getLocaleString("simplename");
        // Each language value is measured on its own, so one row can get several messages for one
        // field.
        name.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("调整后行政组织名称 %s 内容超长，只支持填写255 ",
                                        "FastchgImportValidateHelper_21", "odc-homs-business"),
                        MultiLangEnum.getName(localId)));
            }
        });

        if (!StringUtils.isEmpty(number) && number.length() > 60) {
            recordErrorMsgInMap(rowIndex, ResManager.loadKDString(" 调整后行政组织编码内容超长，只支持填写60 ",
                            "FastchgImportValidateHelper_22", "odc-homs-business"));
        }

        simplename.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 100) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("简称 %s 内容超长，只支持填写100 ",
                                        "FastchgImportValidateHelper_23", "odc-homs-business"),
                        MultiLangEnum.getName(localId)));
            }
        });

        ILocaleString description = dataEntity.getLocaleString("description");
        description.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("描述 %s 内容超长，只支持填写255 ",
                                        "FastchgImportValidateHelper_24", "odc-homs-business"),
                        MultiLangEnum.getName(localId)));
            }
        });

        ILocaleString positioning = dataEntity.getLocaleString("positioning");
        positioning.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 2000) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("定位 %s 内容超长，只支持填写2000 ",
                                        "FastchgImportValidateHelper_25", "odc-homs-opplugin"),
                        MultiLangEnum.getName(localId)));
            }
        });
        ILocaleString mainduty = dataEntity.getLocaleString("mainduty");
        mainduty.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 2000) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("主要职责 %s 内容超长，只支持填写2000 ",
                                        "FastchgImportValidateHelper_26", "odc-homs-opplugin"),
                        MultiLangEnum.getName(localId)));
            }
        });
        ILocaleString safedescription = dataEntity.getLocaleString("safedescription");
        safedescription.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("保密描述 %s 内容超长，只支持填写255 ",
                                        "FastchgImportValidateHelper_30", "odc-homs-opplugin"),
                        MultiLangEnum.getName(localId)));
            }
        });
        ILocaleString detailaddress = dataEntity.getLocaleString("detailaddress");
        detailaddress.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("详细地址 %s 内容超长，只支持填写255 ",
                                        "FastchgImportValidateHelper_27", "odc-homs-opplugin"),
                        MultiLangEnum.getName(localId)));
            }
        });

        ILocaleString groupvision = dataEntity.getLocaleString("groupvision");
        groupvision.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("集团愿景 %s 内容超长，只支持填写255 ",
                                        "FastchgImportValidateHelper_28", "odc-homs-opplugin"),
                        MultiLangEnum.getName(localId)));
            }
        });

        ILocaleString groupmission = dataEntity.getLocaleString("groupmission");
        groupmission.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > 255) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("集团使命 %s 内容超长，只支持填写255 ",
                                        "FastchgImportValidateHelper_29", "odc-homs-opplugin"),
                        MultiLangEnum.getName(localId)));

            }
        });
    }


    /**
     * 获取当前用户有权限的主管责任单位
     *
     * @return 组织ID
     */
    private List<Long> getDefaultOrg() {

        // With all-organization permission, every enabled organization in the view numbered "21"
        // of the organization structure is taken; otherwise the explicit list from the permission
        // result is used.
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        if (permOrg.hasAllOrgPerm()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] orgStructures = helper.query("org.id", new QFilter[]{viewFilter, enableFilter});
            if (!ArrayUtils.isEmpty(orgStructures)) {
                Stream.of(orgStructures)
                      .forEach(dy -> {
                          orgIds.add(dy.getLong("org.id"));
                      });
            }
        } else {
            orgIds.addAll(permOrg.getHasPermOrgs());
        }
        return orgIds;
    }

    /**
     * 获取当前人员有权限的boid
     *
     * @return
     */
    private List<Long> getPermOrgs() {
        // 行政组织有view权限的行政组织
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgs",
                new Object[]{RequestContext.get().getCurrUserId(), "homs", "homs_adminorgdetail", "47150e89000000ac",
                        false, false});
        // Without all-organization permission the service's own list is used; otherwise a second
        // service call returns every admin organization boid.
        List<Long> boidIds;
        if (!permResult.isHasAllOrgPerm()) {
            boidIds = permResult.getHasPermOrgs();
        } else {
            boidIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                    "getAllAdminOrgs", new Object[]{false});
        }

        LOG.info("kd.hr.homs.opplugin.web.impo.AdmingorgImportValidator.getPermOrgs orgIds={}",
                JSONObject.toJSONString(boidIds));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("boid", "in", boidIds);
        QFilter orgIdFilter = new QFilter("org", "in", buids);
        QFilter dataStatusfilter = new QFilter("datastatus", "in", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        helper.query("id, boid, org.id", new QFilter[]{filter, orgIdFilter, dataStatusfilter, enableFilter,
                iscurrentversionFilter, initstatusFilter});
        // Returns the boids from the permission service; the query just above it also reads buids,
        // which is why the constructor fills buids first.
        return boidIds;
    }

    /**
     * 校验上级行政组织的有效性和上级行政组织的主管责任单位的有效性
     *
     * @param dysInDB
     * @param operateKey
     */
    public void checkParentOrgEffectiveness(DynamicObject[] dysInDB, String operateKey) {
        // Database organizations by boid, used both to read a row's current parent and to look up
        // the new parent.
        Map<Long, DynamicObject> originalOrgMap = Arrays.stream(dysInDB)
                                                        .collect(Collectors.toMap(dy -> dy.getLong("boid"),
                                                            Function.identity(), (oldV, newV) -> newV));
        // In-flight bill rows by organization boid, including every change type, so that a parent
        // being disabled in a bill can be found.
        Map<Long, OrgBatchCheckDto> orgIdBillNoMap =
            checkDtoList.stream().collect(Collectors.toMap(OrgBatchCheckDto::getOrgBoId, Function.identity(),
                (v1, v2) -> v2));
        // Numbers of all imported rows. A parent that is itself in this import is exempt from the
        // permission check and, on save, is treated differently when missing.
        List<String> orgnumbers =
            Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getString("number")).collect(Collectors.toList());

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();// 错误行号
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
            if (parentorg == null && operateKey.equals("save")) { // 暂存时允许不填写父级行政组织
                continue;
            }
            // Rows without a parent get none of the parent checks, and their changetype and
            // changescene are not written back.
            if (parentorg == null) {
                continue;
            }
            String parentNumber = parentorg.getString("number"); // 上级组织编码
            String parentName = parentorg.getLocaleString("name")
                                         .getLocaleValue(); // 上级组织名称
            long parentBoId = parentorg.getLong("boid"); // 上级组织boid
            // From here on parentorg is the database version and is null when the parent boid is
            // not among the loaded organizations; later steps check for that.
            parentorg = originalOrgMap.get(parentBoId); // 获取库里上级行政组织的值

            long changesceneId = dataEntity.getLong("changescene.id");
            // changesceneMap holds only enabled scenes; an empty or disabled scene gives no change
            // type, so the change-type checks below do not apply.
            long orgchangetype = changesceneMap.containsKey(changesceneId)
                    ? changesceneMap.get(changesceneId).getLong("orgchangetype.id") : 0L;

            // 校验上级组织是否有变化
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT &&
                "confirmchangenoaudit".equals(operateKey)) {
                // On confirm with a parent-adjustment scene, the row's stored parent (parentorg.id
                // of its database record) equal to the new parent boid means nothing is being
                // adjusted.
                long originalParentboid = originalOrgMap.get(dataEntity.getLong("boid"))
                                                        .getLong("parentorg.id");
                if (originalParentboid == parentBoId) {
                    recordErrorMsgInMap(rowIndex, ResManager.loadKDString("调整后上级行政组织未变化 ",
                        "FastchgImportValidateHelper_7",
                        "odc-homs-opplugin"));
                }
            }

            // A parent-adjustment row may not take effect before the new parent's establishment
            // date. Example: parent established on day 20 and bsed on day 15 gives an error.
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT &&
                "confirmchangenoaudit".equals(operateKey)) {
                // 如果变动类型是上级调整,则校验生效日期 > 上级行政组织成立日期
                Date establishmentdate = parentorg == null ? null : parentorg.getDate("establishmentdate");
                if (establishmentdate != null && dataEntity.getDate("bsed").before(establishmentdate)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("生效日期不能早于上级行政组织的成立日期 %s，请修改; ",
                                    "FastchgImportValidateHelper_10", "odc-homs-opplugin"),
                        HRDateTimeUtils.format(establishmentdate, YYYY_MM_DD)));
                }
            } else if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_INFO &&
                    "confirmchangenoaudit".equals(operateKey)) {
                // 变动类型为信息变更，则校验上级行政组织是否更改过
                long originalParentboid = originalOrgMap.get(dataEntity.getLong("boid"))
                        .getLong("parentorg.id");
                // An information-change row whose parent differs from the stored one must use a
                // parent-adjustment scene instead.
                if (originalParentboid != parentBoId) {
                    recordErrorMsgInMap(rowIndex, ResManager.loadKDString("如需调整上级行政组织，需填写变动类型为[上级调整]的变动场景 ",
                        "FastchgImportValidateHelper_39",
                        "odc-homs-opplugin"));
                }
            }

            // 如果变动类型是上级调整或新设组织，则校验主管责任单位是否是上级行政组织的主管责任单位
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT ||
                    orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                // For parent adjustments and new organizations, the row's business unit must equal
                // the new parent's; this is skipped when the parent is not in the database or the
                // row has no business unit.
                long parentbuid = parentorg == null ? 0L : parentorg.getLong("org.id"); // 上级行政组织的主管责任单位id
                if (parentorg != null && dataEntity.getDynamicObject("org") != null && dataEntity.getLong("org.id") != parentbuid) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                    ResManager.loadKDString("上级行政组织需填写主管责任单位为[%s]的行政组织，请修改 ",
                                            "FastchgImportValidateHelper_39", "odc-homs-opplugin"),
                            dataEntity.getLocaleString("org.name")
                                      .getLocaleValue()));
                }
            }

            // The remaining parent checks apply only to parent-adjustment and new-organization
            // rows.
            if (orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_PARENT &&
                    orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                continue; // 上级行政组织发生变化时才校验
            }
            // Only one of these outcomes applies: disabled parent, parent not in the database, or
            // parent flagged as about to be disabled.
            if (parentorg != null && "0".equals(parentorg.getString("enable"))) {
                recordErrorMsgInMap(rowIndex,
                        ResManager.loadKDString("上级行政组织已停用，请修改; ; ",
                                "FastchgImportValidateHelper_4", "odc-homs-opplugin"));
            } else if (originalOrgMap.containsKey(parentBoId) && "disable".equals(parentorg.getString("enable"))) {
                recordErrorMsgInMap(rowIndex,
                        ResManager.loadKDString("上级行政组织已停用，请修改; ",
                                "FastchgImportValidateHelper_4", "odc-homs-opplugin"));
            } else if (!originalOrgMap.containsKey(parentBoId)) {
                // 获取不到库中对应的父级组织，则为不存在
                if (operateKey.equals("confirmchangenoaudit")) {
                    // A parent missing from the database is always an error on confirm; on save it
                    // is reported only when the parent's number belongs to this import.
                    recordErrorMsgInMap(rowIndex,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("上级行政组织 [%1$s/%2$s]不存在，请修改;  ", "FastchgImportValidateHelper_8",
                                            "odc-homs-opplugin"), parentNumber, parentName));
                } else if (operateKey.equals("save") && orgnumbers.contains(parentNumber)) {
                    recordErrorMsgInMap(rowIndex,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("上级行政组织 [%1$s/%2$s]不存在，请修改; ", "FastchgImportValidateHelper_8",
                                            "odc-homs-opplugin"), parentNumber, parentName));
                }
            } else if (originalOrgMap.containsKey(parentBoId) && "1".equals(parentorg.getString("enable")) &&
                    parentorg.getBoolean("tobedisableflag")) {//上级行政组织在库里 并且为启用
                // The message depends on whether the row moves an existing organization under the
                // parent or creates a new one.
                if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT) {
                    recordErrorMsgInMap(rowIndex,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("上级行政组织[%s]为待停用组织，不能调整到该组织下！", "FastchgImportValidateHelper_53",
                                            "odc-homs-opplugin"), parentName));
                } else {
                    recordErrorMsgInMap(rowIndex,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("上级行政组织[%s]为待停用组织，不能在该组织下新设组织！", "FastchgImportValidateHelper_8",
                                            "odc-homs-opplugin"), parentName));
                }
            }

            //数据越权校验--没有权限 有可能不在在途单据中 也可能在在途单据中
            if (!orgnumbers.contains(parentNumber) && (!permOrgs.contains(parentBoId) ||
                    (parentorg != null && !buids.contains(parentorg.getLong("org.id"))))) {//不在当前批量异动单据中，又没有权限
                // Parents that are rows of this import are exempt. Any other parent must be
                // viewable, and if it exists in the database its business unit must also be
                // permitted.
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织[%1$s/%2$s]不在用户权限范围内，请修改; ", "FastchgImportValidateHelper_5",
                        "odc-homs-opplugin"), parentNumber, parentName));
            }

            // The parent's latest in-flight bill row is consulted: a disable change blocks the
            // row, with the message chosen by operation, and a pending-disable flag blocks it,
            // with the message chosen by change type.
            if (orgIdBillNoMap.containsKey(parentBoId)) {
                // 根据boid从在途单据中获取上级组织，判断上级组织是否在途为停用的组织
                OrgBatchCheckDto dto = orgIdBillNoMap.get(parentBoId);
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    String errorMsg = "confirmchangenoaudit".equals(operateKey)?
                            ResManager.loadKDString("上级行政组织在在途单据[%s]中做了停用操作，不能调整到该组织下，请修改; ",
                            "FastchgImportValidateHelper_6", "odc-homs-opplugin") :
                        ResManager.loadKDString("上级行政组织在在途单据[%s]中做了停用操作，不能在该组织下新设组织，请修改; ",
                            "FastchgImportValidateHelper_51", "odc-homs-opplugin");
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            errorMsg, dto.getBillNo()));
                } else if (dto.isTobeDisableFlag()) { //上级行政组织在在途单据中已设置为待停用组织

                    if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT) {
                        recordErrorMsgInMap(rowIndex,
                                String.format(Locale.ROOT,
                                        ResManager.loadKDString("上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，不能调整到该组织下！",
                                                "FastchgImportValidateHelper_54",
                                                "odc-homs-opplugin"), parentName, dto.getBillNo()));
                    } else {
                        recordErrorMsgInMap(rowIndex,
                                String.format(Locale.ROOT,
                                        ResManager.loadKDString("上级行政组织[%1$s]在在途单据[%2$s]中已设置为待停用组织，" +
                                                "不能在该组织下新设组织！", "FastchgImportValidateHelper_9",
                                                "odc-homs-opplugin"), parentName, dto.getBillNo()));
                    }
                }
            }
            // Writes the scene and its change type back onto the row; only rows that reach this
            // point, with a parent and a parent-adjustment or new-organization scene, are updated.
            dataEntity.set("changetype", changesceneMap.get(changesceneId).getDynamicObject("orgchangetype"));
            dataEntity.set("changescene", changesceneMap.get(changesceneId));
        }
    }

    /**
     * 上下级校验，查询单据中和库里所有组织及其所有上级组织
     */
    public void checkAffiliation() {
        // 获取单据中和库里所有组织及其所有上级组织
        List<CycleOrgBean> billAffiliationList = queryBillOrgCoopList();
        // Collects, for every effective-date group, the relationship rows of coop type 1010 into
        // one shared list, so relationships found for any date are visible to every row's check.
        List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10); // 库里的已生效+在途
        bsedMap.forEach((bsed, list) -> {
            List<CycleOrgBean> adminCycleOrgList = FastCoopOrgInfoCheckServiceImpl.queryAdminCoopOrgColl(bsed);
            adminCycleOrgList.forEach(coop -> {
                if (1010L == coop.getCoopTypeId()) {
                    adminAffiliationList.add(coop);
                }
            });
        });
        List<CalibratorBean> result = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetObject = dataEntity.getDataEntity();
            // effdt defaults to bsed, and rows that still have no date are skipped.
            if (targetObject.getDate("effdt") == null) {
                targetObject.set("effdt", targetObject.getDate("bsed"));
            }
            Long orgBoId = targetObject.getLong("adminorg.boid");
            Long parentBoId = targetObject.getLong("parentorg.boid");
            Date effectDate = targetObject.getDate("effdt");
            if (effectDate == null) {
                continue;
            }
            // 当前导入的行政组织和其上级行政组织
            CycleOrgBean adminBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, parentBoId, effectDate);
            adminAffiliationList.add(adminBean);

            // 校验导入的行政组织是否成环
            result.clear();
            LOG.info(String.format(Locale.ROOT, "containsCycle start time is %s", System.currentTimeMillis()));
            // affiliationCheck fills result with one entry per problem it finds; each entry
            // becomes a message on the current row.
            FastCoopOrgInfoCheckServiceImpl.affiliationCheck(targetObject,
                adminAffiliationList, billAffiliationList, result);
            LOG.info(String.format(Locale.ROOT, "containsCycle end time is %s", System.currentTimeMillis()));
            result.forEach(cb -> {
                recordErrorMsgInMap(dataEntity.getDataEntityIndex(), cb.getMessage("odc-homs-business"));
            });
        }
    }

    /**
     * Reads every entry of change bills with status B or D. Each entry becomes a CycleOrgBean
     * holding the bill number, the boid of the entry's organization and the boid of its parent.
     * Left joins mean a missing organization or parent record still produces a row.
     */
    public List<CycleOrgBean> queryBillOrgCoopList() {
        List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10); // 单据中的上级组织信息
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgboid,b.fadminorgid,b.fparentid, c.fboid as fparentboid,d.fboid   from t_homs_orgchgbill a ")
          .append(" left join t_homs_orgchgbillentry b on b.fid = a.fid ")
          .append(" left join t_haos_adminorg d on  d.fid = b.fadminorgid ")
          .append(" left join t_haos_adminorg c on  c.fid = b.fparentid")
          .append(" where a.fbillstatus in('B','D')");
        // 查询所有在途数据
        DataSet ds = HRDBUtil.queryDataSet("queryBillOrgCoopList", new DBRoute("haos"),
                sb.toString(), null);
        try {
            for (Row data : ds) {
                CycleOrgBean affiliationOrg = new CycleOrgBean();
                affiliationOrg.setBillNo(data.getString("fbillno"));
                affiliationOrg.setOrgId(data.getLong("fboid"));
                affiliationOrg.setCoopOrgId(data.getLong("fparentboid"));
                billAffiliationList.add(affiliationOrg);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return billAffiliationList;
    }

    /**
     * 4级模式校验
     *
     * @param operateKey
     */
    public void check4Model(String operateKey) {
        // 已生效的上级组织
        EffectiveParentLevel4ModelCheck();
        // 在途的上级组织
        OntheWayParentLevel4ModelCheck(dataEntities, orgTypeStdIdMap);
        // 暂存时不需要判断下级组织
        if ("save".equals(operateKey)) {
            // Parent-side checks (database, then in-flight) always run; on save the method stops
            // here, so child-side checks run only for other operations.
            return;
        }
        // 已生效的下级组织
        EffectiveChildLevel4ModelCheck();
        // 在途的下级组织
        OntheWayChildLevel4ModelCheck(dataEntities, orgTypeStdIdMap);
    }

    /**
     * 在途的下级组织没通过
     *
     * @param dataEntities
     */
    private void OntheWayChildLevel4ModelCheck(ExtendedDataEntity[] dataEntities, Map<Long, Long> orgTypeStdIdMap) {
        // 在途单据中的下级组织，key：上级组织id
        Map<Long, OrgBatchCheckDto> onthewayBillLMap =
                checkDtoList.stream().collect(Collectors.toMap(dto -> dto.getParentOrgId(), Function.identity(),
                        (oldV, newV) -> newV));

        //in-memory 中存在的行政组织
        Map<Long, List<DynamicObject>> entitiesMap =
                Arrays.stream(dataEntities).map(ex -> ex.getDataEntity()).collect(Collectors.groupingBy(dy ->
                        dy.getLong("parentorg.boid")));

        // onthewayBillLMap keys in-flight rows by parent id, keeping the last one per parent.
        // entitiesMap groups imported rows by parent boid. Each row of company or department type
        // is checked against both kinds of children.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();// 错误行号
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long boid = dataEntity.getLong("boid");
            // The in-flight children are looked up with the row's sourcevid as the parent key.
            long sourcevid = dataEntity.getLong("sourcevid");
            DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
            if (adminorgtype == null) {
                continue;
            }
            long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            String orgTypeName = adminorgtype.getString("name");
            // 对比在途下级
            if (onthewayBillLMap.containsKey(sourcevid)) {
                // 下级组织在途单据
                OrgBatchCheckDto childDto = onthewayBillLMap.get(sourcevid);
                // A child whose type is not enabled has no standard type and is not checked.
                Long childStdId = orgTypeStdIdMap.get(childDto.getOrgTypeId());
                if (!Objects.isNull(childStdId)) { // 在途下级的组织类型为空时跳过此校验
                    String errorMsg =
                            ResManager.loadKDString("行政组织类型[%1$s]的下级行政组织类型只能为 %2$s，目前有在途单[%3$s]不满足，请修改; ",
                                    "FastchgImportValidateHelper_12", "odc-homs-business");
                    // A company's children must have a standard type in LEVEL4_LOWER_COMPANY and a
                    // department's children one in LEVEL4_LOWER_DEPT. The allowed type names for
                    // the message are loaded for the row's business unit.
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childStdId))) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                                dataEntity.getLong("org.id"));
                        // 组织类型[%1$s]的下级组织类型只能为 %2$s, 目前有在途变动单据[%3$s]不满足, 请修改
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_lower_company"), childDto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childStdId))) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                                dataEntity.getLong("org.id"));
                        // 组织类型[%1$s]的下级组织类型只能为 %2$s, 目前有在途变动单据[%3$s]不满足, 请修改
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_lower_dept"), childDto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    }
                }
            }

            // Imported rows whose parent boid equals this row's boid are its children within the
            // same import.
            if (entitiesMap.containsKey(boid)) {
                // 校验下级是对是错
                List<DynamicObject> childEntitys = entitiesMap.get(boid);
                for (DynamicObject childEntity : childEntitys) {
                    Long childStdId = orgTypeStdIdMap.get(childEntity.getLong("adminorgtype.id")); // 下级组织类型
                    if (Objects.isNull(childStdId)) { // 下级的组织类型为空，跳过此校验
                        continue;
                    }
                    String errorMsg =
                            ResManager.loadKDString("本模板 行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，请修改;  ",
                                    "FastchgImportValidateHelper_13",
                                    "odc-homs-business");
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childStdId))) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                                dataEntity.getLong("org.id"));
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_above_company"));
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childStdId))) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                                dataEntity.getLong("org.id"));
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_lower_dept"));
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    }
                }
            }
        }
    }

    /**
     * For each date group, existing children valid on or after that date are loaded for the
     * imported organizations. For a department or company row, every child whose standard type is
     * not allowed is counted. The reported period runs from the first offender (later of its bsed
     * and the import date) to the last offender's end date. Example: import day 10, offenders
     * valid day 1–20 and day 25–30 give "day 10 to day 30".
     */
    private void EffectiveChildLevel4ModelCheck() {

        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            // 获取数据库中该时间段内以导入组织为上级的已生效组织
            List<Long> parentBoids = list.stream()
                    .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("boid"))
                    .distinct()
                    .collect(Collectors.toList());
            QFilter adminFilter = new QFilter("parentorg", "in", parentBoids);
            List<OrgBatchCheckDto> effectiveChildOrgsInDB = queryAdminorgtypestd(bsed, adminFilter);
            if (effectiveChildOrgsInDB.isEmpty()) {
                continue; // 没有下级组织
            }

            // <parentOrgBoId, List<OrgBatchCheckDto(包含机构类型，boid，bsed, bsled)>>
            Map<Long, List<OrgBatchCheckDto>> effectiveChildOrgsMap = effectiveChildOrgsInDB.stream()
                    .collect(Collectors.groupingBy(dto -> dto.getParentOrgBoId()));
            // 对比导入的和数据库中的下级
            list.forEach(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long boid = dataEntity.getLong("boid");
                // 获取传进来的orgtype
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                if (adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getString("name");
                if (!effectiveChildOrgsMap.containsKey(boid)) {
                    return;
                }
                List<OrgBatchCheckDto> orgBatchCheckDtos = effectiveChildOrgsMap.get(boid)
                        .stream()
                        .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                        .collect(Collectors.toList());
                // The initial value only matters if nothing offends, and then no message is
                // produced.
                Date endDate = new Date();
                Date start = bsed;
                int times = 0; // 记录报错次数，如果大于0才报错
                for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                    Long childOrgTypeStdId = dto.getOrgTypeStdId();
                    // 如果传入的组织类型是 （部门 && 下级组织不是 四级法人下部门）||（公司 && 下级组织不是 四级法人下公司)
                    if ((AdminOrgType.DEPARTMENT.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgTypeStdId))) ||
                            (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                                    (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgTypeStdId)))) {
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }
                if (times == 0) {
                    return;
                }
                String errorMsg =
                    ResManager.loadKDString("行政组织类型[%1$s]的下级行政组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则，请修改; ",
                        "FastchgImportValidateHelper_11",
                        "odc-homs-business");
                // Allowed type names are loaded per business unit, only when a message is actually
                // needed.
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId) { //部门
                    // 组织类型[%1$s]的下级组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则
                    errorMsg =
                        String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_dept"),
                            HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else { // 公司
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                        adminOrgTypeNameMap.get("level4_lower_company"), HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(extendedDataEntity.getDataEntityIndex(), errorMsg);
            });
        }
    }

    /**
     * 校验：上级行政组织类型不在允许范围内的的在途单据不通过
     *
     * @param dataEntities
     * @param orgTypeStdIdMap
     */
    private void OntheWayParentLevel4ModelCheck(ExtendedDataEntity[] dataEntities, Map<Long, Long> orgTypeStdIdMap) {
        // 在途单据中的组织，key：组织boid
        Map<Long, OrgBatchCheckDto> onthewayBillLMap =
                checkDtoList.stream().collect(Collectors.toMap(dto -> dto.getOrgBoId(), Function.identity(),
                        (oldV, newV) -> newV));

        //in-memory 中存在的行政组织
        Map<Long, DynamicObject> entitiesMap =
                Arrays.stream(dataEntities).map(ex -> ex.getDataEntity()).collect(Collectors.toMap(dy ->
                        dy.getLong("id"), Function.identity()));

        // onthewayBillLMap keys in-flight rows by organization boid, so an in-flight parent is
        // found by the row's parent boid. entitiesMap keys imported rows by id, so a parent inside
        // the import is found by the row's parent id.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();// 错误行号
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
            // Rows without a parent or a type have nothing to compare.
            if (dataEntity.getDynamicObject("parentorg") == null || adminorgtype == null) {
                // 父级不填直接跳过
                continue;
            }
            long parentorgboid = dataEntity.getLong("parentorg.boid");
            long parentorgid = dataEntity.getLong("parentorg.id");
            long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            String orgTypeName = adminorgtype.getString("name");
            // 对比在途父级
            if (onthewayBillLMap.containsKey(parentorgboid)) {
                // 上级组织在途单据
                OrgBatchCheckDto dto = onthewayBillLMap.get(parentorgboid);
                // An in-flight parent whose type is not enabled has no standard type and is not
                // checked.
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) { // 在途上级的组织类型为空时跳过此校验
                    String errorMsg =
                            ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，目前有在途单[%3$s]不满足，请修改;  ", "FastchgImportValidateHelper_12",
                                    "odc-homs-business");
                    // A group's parent must have a standard type in LEVEL4_ABOVE_GROUP and a
                    // company's parent one in LEVEL4_ABOVE_COMPANY; other types are not restricted
                    // here.
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId))) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                                dataEntity.getLong("org.id"));
                        // 组织类型[%1$s]的上级组织类型只能为 %2$s, 目前有在途变动单据[%3$s]不满足, 请修改
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId))) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                                dataEntity.getLong("org.id"));
                        // 组织类型[%1$s]的上级组织类型只能为 %2$s, 目前有在途变动单据[%3$s]不满足, 请修改
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                                adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    }
                }
            }

            // When the parent is itself an imported row, its imported type is used rather than the
            // database one.
            if (entitiesMap.containsKey(parentorgid)) {
                // 本模板内上级，校验上级是对是错
                DynamicObject parentEntity = entitiesMap.get(parentorgid); // 本模板中上级行政组织
                Long parentStdId = orgTypeStdIdMap.get(parentEntity.getLong("adminorgtype.id")); // 上级组织类型
                if (Objects.isNull(parentStdId)) { // 上级组织类型为空，跳过此校验
                    continue;
                }
                String errorMsg = ResManager.loadKDString("本模板 行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，请修改;  ",
                                "FastchgImportValidateHelper_13",
                                "odc-homs-business");
                if (AdminOrgType.GROUP.getId() == orgtypeStdId &&
                        (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId))) {
                    Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                            dataEntity.getLong("org.id"));
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_above_group"));
                    recordErrorMsgInMap(rowIndex, errorMsg);
                } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                        (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId))) {
                    Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(
                            dataEntity.getLong("org.id"));
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_above_company"));
                    recordErrorMsgInMap(rowIndex, errorMsg);
                }
            }
        }
    }

    /**
     * 校验：上级行政组织类型不在允许范围内的已生效的组织不通过
     */
    private void EffectiveParentLevel4ModelCheck() {

        // For each date group, the database versions of the rows' parents that are valid on or
        // after that date are loaded. Each group or company row reports the span from the first
        // offending parent version (later of its bsed and the import date) to the last offending
        // version's end date.
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            // 获取数据库中该时间段的上级组织{in-memory 父级}的正式状态
            List<Long> parentBoids = list.stream()
                    .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("parentorg.boid"))
                    .distinct()
                    .collect(Collectors.toList());
            QFilter adminFilter = new QFilter("boid", "in", parentBoids);
            List<OrgBatchCheckDto> effectiveParentInDBs = queryAdminorgtypestd(bsed, adminFilter);

            // <boid, List<OrgBatchCheckDto(包含机构类型，boid，bsed, bsled)>>
            Map<Long, List<OrgBatchCheckDto>> adminorgtypestdMap = effectiveParentInDBs.stream()
                    .collect(Collectors.groupingBy(dto -> dto.getOrgBoId()));
            // 对比导入的和数据库中的父架构
            list.forEach(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 获取in-memory 中父级组织ID
                long parentorgboid = dataEntity.getLong("parentorg.boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                // A parent boid of 0 means no parent; such rows and rows without a type are
                // skipped.
                if (parentorgboid == 0 || adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getLocaleString("name").getLocaleValue();
                if (!adminorgtypestdMap.containsKey(parentorgboid)) { // 数据库中没有该时间段的上级组织，跳过
                    return;
                }
                List<OrgBatchCheckDto> orgBatchCheckDtos = adminorgtypestdMap.get(parentorgboid)
                        .stream()
                        .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                        .collect(Collectors.toList());
                Date endDate = new Date();
                Date start = bsed;
                int times = 0; // 记录报错次数，如果大于0才报错
                int rowIndex = extendedDataEntity.getDataEntityIndex();// 错误行号
                // Every version of the parent in the period is tested, so a parent whose type
                // changed over time can offend in only part of the span.
                for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                    Long parentOrgTypeStdId = dto.getOrgTypeStdId();
                    // 如果传入的组织类型是 （集团 && 上级组织不是 四级法人上级集团)||（公司 && 上级组织不是 四级法人上级公司 ）
                    if ((AdminOrgType.GROUP.getId() == orgtypeStdId &&
                            (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdId))) ||
                            (AdminOrgType.COMPANY.getId() == orgtypeStdId &&
                                    (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdId)))) {
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }
                if (times == 0) {
                    return;
                }
                String errorMsg =
                        ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则，请修改; ",
                                "FastchgImportValidateHelper_11",
                                "odc-homs-business");
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                if (AdminOrgType.GROUP.getId() == orgtypeStdId) { //集团
                    // 组织类型[%1$s]的上级组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则
                    errorMsg =
                            String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_group"),
                                    HRDateTimeUtils.format(start, YYYY_MM_DD),
                                    HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else { // 公司
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_company"),
                            HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(rowIndex, errorMsg);
            });
        }
    }

    /**
     * 查询组织类型信息
     *
     * @param bsed
     * @param adminFilter
     * @return
     */
    private List<OrgBatchCheckDto> queryAdminorgtypestd(Date bsed, QFilter adminFilter) {
        // 获取数据库中该时间段的上下级组织关系
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        // The caller's filter is extended in place with validity conditions; each caller passes a
        // new filter for every date group. Only versions ending on or after bsed are returned.
        adminFilter.and(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("bsled", ">=", bsed));
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(
                "adminorgtype.id, adminorgtype.adminorgtypestd.id, boid, id, bsed, bsled, parentorg.id",
                adminFilter.toArray());
        List<OrgBatchCheckDto> list = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            OrgBatchCheckDto dto = new OrgBatchCheckDto();
            dto.setOrgTypeStdId(dy.getLong("adminorgtype.adminorgtypestd.id"));
            dto.setOrgTypeId(dy.getLong("adminorgtype.id"));
            dto.setOrgBoId(dy.getLong("boid"));
            // parentOrgBoId is filled from parentorg.id, and EffectiveChildLevel4ModelCheck groups
            // by this value.
            dto.setParentOrgBoId(dy.getLong("parentorg.id"));
            dto.setOrgBsed(dy.getDate("bsed"));
            dto.setOrgBsled(dy.getDate("bsled"));
            list.add(dto);
        }
        return list;
    }

    /**
     * 校验可选基础资料是否有效，控制必填项，控制录入信息
     *
     * @param dataEntity
     * @param rowIndex
     */
    public void checkBasedataInBU(DynamicObject dataEntity, int rowIndex, String operateKey) {
        // 实际生效时允许的变动类型
        List<Long> usableChangeTypes = new ArrayList<Long>() {
            {
                // The two change type ids allowed when confirming directly; the message below
                // names them.
                add(1020L);
                add(1030L);
            }
        };
        Long changescene = dataEntity.getLong("changescene.id"); // 变动场景
        String changesceneName = dataEntity.getDynamicObject("changescene") == null ? "" :
                                 dataEntity.getDynamicObject("changescene")
                                           .getLocaleString("name")
                                           .getLocaleValue();

        //如果是点真实生效 校验可选的变动类型以及不允许录入行政组织启用的变动场景
        if ("confirmchangenoaudit".equals(operateKey)) {
            // Only enabled scenes are checked for change type; a scene missing from the map gives
            // no error here.
            if (changesceneMap.containsKey(changescene)) {
                Long orgchangetype = changesceneMap.get(changescene).getLong("orgchangetype.id");
                if (!usableChangeTypes.contains(orgchangetype)) {
                    // 需填写变动类型为[上级调整][信息变更]的变动场景
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("需填写变动类型为[上级调整][信息变更]的变动场景，请修改; ",
                                    "FastchgImportValidateHelper_15", "odc-homs-business")));
                }
            }
            // Here the scene id itself, not its change type, is compared, and a scene with id 1070
            // is rejected on confirm.
            if (changescene == 1070) {
                // 变动场景不能填写[组织启用]
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("变动场景不能填写[组织启用] ",
                                "FastchgImportValidateHelper_16", "odc-homs-business")));
            }
        } else if ("save".equals(operateKey)) {
            //如果是点保存，则只允许变动类型为组织新设的场景出现
            if (changesceneMap.containsKey(changescene)) {
                // On save only scenes of change type 1010 are accepted.
                long orgchangetype = changesceneMap.get(changescene).getLong("orgchangetype.id");
                if (orgchangetype != 1010L) {
                    // 需填写变动类型为[组织新设]的变动场景
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("需填写变动类型为[组织新设]的变动场景，请修改; ",
                                    "FastchgImportValidateHelper_44", "odc-homs-business")));
                }
            }
        }

        long changereason = dataEntity.getLong("changereason.id"); // 变动原因，不进行必填校验
        // An empty change reason is allowed; a filled one must be among the reasons linked to the
        // enabled scene, read through fbasedataid.id.
        if (changereason != 0 && changesceneMap.containsKey(changescene)) {
            DynamicObjectCollection relativeChangereasons =
                changesceneMap.get(changescene).getDynamicObjectCollection("changereason");
            List<Long> relativeChangereasonIds = relativeChangereasons.stream()
                                                                      .map(dy -> dy.getLong("fbasedataid.id"))
                                                                      .distinct()
                                                                      .collect(Collectors.toList());
            if (!relativeChangereasonIds.contains(changereason)) {
                recordErrorMsgInMap(rowIndex,
                    String.format(Locale.ROOT, ResManager.loadKDString("需填写变动场景为[%s]关联的的变动原因，请修改; ",
                        "FastchgImportValidateHelper_18",
                        "odc-homs-business"),
                        changesceneName));
            }
        }

        int index = dataEntity.getInt("index");
        // Confirm requires 1–99999, while save also accepts 0, the value setIndex treats as "not
        // yet assigned".
        if (operateKey.equals("confirmchangenoaudit") && (index > 99999 || index < 1)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                ResManager.loadKDString("排序号只能填写1-99999之间的整数 ", "FastchgImportValidateHelper_19",
                    "odc-homs-business"), changesceneName));
        } else if (operateKey.equals("save") && (index < 0 || index > 99999)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                ResManager.loadKDString("排序号只能填写1-99999之间的整数 ", "FastchgImportValidateHelper_19",
                    "odc-homs-business"), changesceneName));
        }

        long corporateorg = dataEntity.getLong("corporateorg.id");// 所属法人
        // A corporate legal entity is accepted only if it passed the constructor's enable and
        // oprsts filter.
        if (corporateorg != 0 && !lawentityMap.containsKey(corporateorg)) {
            String corporateorgName = dataEntity.getLocaleString("corporateorg.name")
                                                .getLocaleValue();
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString(" %s 不存在或已禁用，请修改; ",
                            "FastchgImportValidateHelper_33",
                            "odc-homs-business"),
                    corporateorgName));
        }
    }

    /**
     * 如果是更改操作，暂存生效日期不可早于调整内容已审批的生效日期，否则报错
     *
     * @param dataEntities
     * @param orgbaseinfoBsedMap
     */
    public void checkEffdt(ExtendedDataEntity[] dataEntities, Map<Long, DynamicObject> orgbaseinfoBsedMap) {

        // 获取boid
        List<Long> boids = Arrays.stream(dataEntities)
                                 .map(dy -> dy.getDataEntity().getLong("boid"))
                                 .distinct()
                                 .collect(Collectors.toList());
        // 获取boid下最新的生效的行政组织信息
        Map<Long, DynamicObject> adminorgGroupMap = getAdminorgOtherInfos("haos_adminorggroup", boids,
            "groupmission, groupvision");
        // Each map holds the current effective extension record per organization boid (group,
        // company, department), loaded once for the whole import.
        Map<Long, DynamicObject> adminorgcompanyMap = getAdminorgOtherInfos("haos_adminorgcompany", boids,
            "industrytype.id, companytype.id");
        Map<Long, DynamicObject> adminorgdepartmentMap = getAdminorgOtherInfos("haos_adminorgdepartment", boids,
            "departmenttype");

        // For each row with a type, only the extension fields of that type are compared, and group
        // rows also compare company fields. The base fields are then compared against the row's
        // record in orgbaseinfoBsedMap. Every comparison reports a changed value whose bsed is
        // earlier than the stored record's bsed.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject target = extendedDataEntity.getDataEntity();
            int rowIndex = extendedDataEntity.getDataEntityIndex();// 错误行号
            DynamicObject adminorgtype = target.getDynamicObject("adminorgtype");// 组织类型
            if (adminorgtype == null) {
                continue;
            }
            Long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id"); // 组织类型标准库
            long boid = target.getLong("boid"); // 行政组织boid
            Date bsed = target.getDate("bsed");// 书写的生效日期
            DynamicObject originalGroup = null; // 数据库中组织类型为集团的库表数据
            // The company record is read for both group and company rows, since both compare
            // company type and industry.
            DynamicObject originalCompany = adminorgcompanyMap.get(boid);// 数据库中组织类型为公司的库表数据
            DynamicObject originalDepartmenttype = null;// 数据库中组织类型为部门的库表数据
            if (orgtypeStdId == AdminOrgType.GROUP.getId()) {// 集团
                originalGroup = adminorgGroupMap.get(boid);
                // 集团愿景
                compareILocaleString(target, "groupvision", originalGroup, bsed, rowIndex);
                // 集团使命
                compareILocaleString(target, "groupmission", originalGroup, bsed, rowIndex);
                // 公司类型
                compareBaseInfo(target, "companytype.id", originalCompany, bsed, rowIndex);
                // 公司行业
                compareBaseInfo(target, "industrytype.id", originalCompany, bsed, rowIndex);
            } else if (orgtypeStdId == AdminOrgType.COMPANY.getId()) {//公司
                // 公司类型
                compareBaseInfo(target, "companytype.id", originalCompany, bsed, rowIndex);
                // 公司行业
                compareBaseInfo(target, "industrytype.id", originalCompany, bsed, rowIndex);
            } else if (orgtypeStdId == AdminOrgType.DEPARTMENT.getId()) {// 部门
                originalDepartmenttype = adminorgdepartmentMap.get(boid);
                // 部门信息
                compareBaseInfo(target, "departmenttype.id", originalDepartmenttype, bsed, rowIndex);
            }
            // A boid missing from orgbaseinfoBsedMap passes null, and both compare helpers then do
            // nothing.
            compareOrgBaseInfo(target, orgbaseinfoBsedMap.get(boid), bsed, rowIndex);
        }
    }

    /**
     * 组织基础信息中的字段对比
     *
     * @param target
     * @param original
     * @param bsed
     * @param rowIndex
     */
    private void compareOrgBaseInfo(DynamicObject target, DynamicObject original, Date bsed, int rowIndex) {
        // Compares every listed multilingual field, then every listed reference id, adding one
        // message per differing field.
        for (String iLocaleString : iLocaleStrings) {
            compareILocaleString(target, iLocaleString, original, bsed, rowIndex);
        }
        for (String basedata : basedatas) {
            compareBaseInfo(target, basedata, original, bsed, rowIndex);
        }
    }

    /**
     * 对比非ILocaleString的基础资料信息
     *
     * @param target
     * @param propertyname
     * @param original
     * @param bsed
     * @param rowIndex
     */
    private void compareBaseInfo(DynamicObject target, String propertyname, DynamicObject original, Date bsed,
        int rowIndex) {
        long companytype = target.getLong(propertyname);
        // Only a changed value is reported, and only when bsed is before the stored record's bsed.
        // Example: stored company type 5 effective on day 20; a row setting type 7 with bsed day
        // 15 gets an error, while bsed day 25 passes.
        if (original != null && companytype != original.getLong(propertyname) && bsed.before(original.getDate("bsed"))) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString(
                            "组织调整生效日期不能早于调整内容当前生效日期%s, 请修改; ", "FastchgImportValidateHelper_38",
                            "odc-homs-business"),
                HRDateTimeUtils.format(original.getDate("bsed"), YYYY_MM_DD)));
        }
    }

    /**
     * 对比ILocaleString多语言字段
     *
     * @param target
     * @param propertyname
     * @param original
     * @param bsed
     * @param rowIndex
     */
    private void compareILocaleString(DynamicObject target, String propertyname, DynamicObject original, Date bsed,
                                      int rowIndex) {
        // No stored record means nothing to compare.
        if (original == null) {
            return;
        }
        final ILocaleString iLocaleString = target.getLocaleString(propertyname);
        iLocaleString.forEach((localeid, value) -> {
            if ("GLang".equals(localeid)) {
                return;
            }
            // 非多语言字段，不处理
            if (original.get(propertyname) instanceof String) {
                LOG.info("property is" + propertyname);
                return;
            }
            String origGroupvision = original.getLocaleString(propertyname).get(localeid);
            if (StringUtils.isEmpty(value) && StringUtils.isEmpty(origGroupvision)) {
                return;
            }
            // Only a non-empty new value that differs is reported, so clearing a language value
            // never triggers this message.
            if (!StringUtils.isEmpty(value) && !value.equals(origGroupvision) && bsed.before(original.getDate("bsed"))) {
                recordErrorMsgInMap(rowIndex,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("组织调整生效日期不能早于调整内容当前生效日期%s, 请修改; ",
                                        "FastchgImportValidateHelper_38", "odc-homs-business"),
                                HRDateTimeUtils.format(original.getDate("bsed"), YYYY_MM_DD)));
            }
        });
    }

    /**
     * 获取组织类型不同的扩展信息
     *
     * @param entityName 实体名称
     * @param boids      boid
     * @return
     */
    private Map<Long, DynamicObject> getAdminorgOtherInfos(String entityName, List<Long> boids, String selectSql) {
        // Keeps only current, enabled, effective versions of the extension records for the given
        // organizations, keyed by organization boid with the last record winning.
        QFilter orgIdFilter = new QFilter("adminorg", "in", boids);
        QFilter dataStatusfilter = new QFilter("datastatus", "=", "1");//获取已生效的信息
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        QFilter[] filters =
            new QFilter[]{orgIdFilter, dataStatusfilter, enableFilter, iscurrentversionFilter, initstatusFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // adminorg.boid and bsed are always selected because the map key and the date comparisons
        // need them; selectSql adds the fields to compare.
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("adminorg.boid, bsed," + selectSql, filters);
        return Arrays.stream(dynamicObjects)
                     .collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), Function.identity(),
                         (oldV, newV) -> newV));
    }

    /**
     * Returns the live shared map, not a copy, so later checks keep adding to what the caller
     * holds.
     */
    public Map<Integer, List<String>> getErrorMap() {
        return errorMap;
    }

    /**
     * 必填项校验,一行如果有多个必填未填，只提示一行信息
     *
     * @param rowIndex
     * @param dataEntity
     */
    public void checkMustInput(int rowIndex, DynamicObject dataEntity, String operateKey) {
        // Skipped on save; otherwise missing number, bsed and change scene are reported together
        // in one message, with the trailing separator removed.
        if ("save".equals(operateKey)) {
            return;
        }
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType()
                                                            .getProperties();
        StringBuilder errroStr = new StringBuilder();
        // 校验行政组织编码、生效日期、变动场景
        String number = dataEntity.getString("number"); //行政组织编码
        if (StringUtils.isEmpty(number)) {
            errroStr.append(properties.get("number")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }
        if (dataEntity.getDate("bsed") == null) {
            errroStr.append(properties.get("bsed")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }
        if (dataEntity.getDynamicObject("changescene") == null) {
            errroStr.append(properties.get("changescene")
                                      .getDisplayName()
                                      .getLocaleValue())
                    .append("、");
        }
        if (errroStr.length() == 0) {
            return;
        }
        StringBuilder replaceError = errroStr.deleteCharAt(errroStr.length() - 1);
        recordErrorMsgInMap(rowIndex,
            String.format(Locale.ROOT, ResManager.loadKDString("有必填项未填写：%s, 请修改;  ",
                "FastchgImportValidateHelper_43", "odc-homs-business"), replaceError));
    }

    /**
     * 行政组织主管责任单位无权限、生效日期处理
     *
     * @param dataEntity
     * @param rowIndex
     */
    public void checkOrgAndBsed(DynamicObject dataEntity, int rowIndex) {
        long buid = dataEntity.getLong("org.id"); //主管责任单位
        // A filled business unit must be one the user holds HR permission on.
        if (buid != 0 && !buids.contains(buid)) {
            recordErrorMsgInMap(rowIndex,
                String.format(Locale.ROOT, ResManager.loadKDString("您无权限在主管责任单位[%s]下新设组织; ",
                    "FastchgImportValidateHelper_45",
                    "odc-homs-business"),
                    dataEntity.getLocaleString("org.name").getLocaleValue()));
        }
        // 生效日期不可晚于当前时间
        Date bsed = dataEntity.getDate("bsed");
        // A bsed later than the current moment is rejected, with the message worded as an
        // establishment date.
        if (bsed != null && bsed.after(new Date())) {
            recordErrorMsgInMap(rowIndex,
                    ResManager.loadKDString("成立日期不能晚于当前日期; ",
                            "FastchgImportValidateHelper_50", "odc-homs-business"));
        }
    }

    /**
     * 校验新增行政组织编码
     */
    public void checkNewImportOrgNumber() {
        // allNumbers feeds the organization-service lookup, while importNumbers keeps repeats so
        // duplicates can be counted. Both come from dated rows only.
        Set<String> allNumbers = new HashSet<>(); // 所有组织编码
        List<String> importNumbers = new ArrayList<>(); // 本次导入的组织编码，含重复
        bsedMap.forEach((bsed, list) -> {
            List<String> numbers = list.stream()
                                        .map(dy -> dy.getDataEntity().getString("number")) // 获取新增行政组织的编码
                                        .collect(Collectors.toList());
            allNumbers.addAll(numbers);
            importNumbers.addAll(numbers);
            // For each date group, the group's numbers are looked up among enabled, effective or
            // pending versions of both current and older versions that are valid on or after the
            // group's date.
            HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            /*
             * 校验行政组织编码，编码重复，报错 所有已有行政组织编码不可重复
             */
            QFilter numberFilter = new QFilter("number", "in", numbers);
            QFilter dataStatusfilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "in", new String[]{"1", "0"});
            QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
            QFilter bsedFilter = new QFilter("bsled", ">=", bsed);
            DynamicObject[] dysInDB = adminHelper.queryOriginalArray(
                    "boid, id, number, bsed, bsled",
                    new QFilter[]{numberFilter,
                            dataStatusfilter, initstatusFilter, iscurrentversionFilter,
                            enableFilter, bsedFilter});

            Map<String, List<DynamicObject>> repeatMap =
                    Arrays.stream(dysInDB).collect(Collectors.groupingBy(dy -> dy.getString("number")));
            list.forEach(ex -> {
                DynamicObject dataEntity = ex.getDataEntity();
                String number = dataEntity.getString("number");
                if (repeatMap.containsKey(number)) {
                    List<DynamicObject> dynamicObjects = repeatMap.get(number);
                    // Sorting by end date gives the clash period: from the later of the first
                    // version's bsed and the import date, to the last version's end date.
                    List<DynamicObject> repeatList = dynamicObjects.stream()
                            .sorted(Comparator.comparing(dy -> dy.getDate("bsled")))
                            .collect(Collectors.toList());
                    Date orgBsed = repeatList.get(0).getDate("bsed");
                    Date start = orgBsed.after(bsed) ? orgBsed : bsed;
                    Date end = repeatList.get(repeatList.size() - 1).getDate("bsled");
                    recordErrorMsgInMap(ex.getDataEntityIndex(), String.format(Locale.ROOT,
                            ResManager.loadKDString("在[%1$s至%2$s]期间，有相同行政组织编码存在，请修改; ",
                                    "FastchgImportValidateHelper_47", "odc-homs-business"),
                            HRDateTimeUtils.format(start, YYYY_MM_DD),
                            HRDateTimeUtils.format(end, YYYY_MM_DD)
                    ));
                }
            });
        });

        // In-flight bill rows by organization number; for a repeated number the bill number of the
        // last row is reported.
        final Map<String, String> onthewayMap = checkDtoList.stream()
                .collect(Collectors.toMap(dto -> dto.getNumber(),
                        dto -> dto.getBillNo(), (oldV, newV) -> newV));

        // Counts each number. Example: imported numbers A, A, B give the duplicate list [A], and
        // both A rows are reported.
        List<String> duplicateNumbers = importNumbers.stream()
                .collect(Collectors.toMap(number -> number, number -> 1, Integer::sum))
                .entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(entry -> entry.getKey())
                .collect(Collectors.toList());
        // 校验【系统服务云-基础服务-组织管理-行政组织/业务单元】，编码不可重复
        Set<String> bosNumbers = OrgBatchBillCheckHelper.queryBosOrgNumberSet(null, allNumbers);
        // Every row is checked against duplicates within the import, in-flight bills, and numbers
        // already used in the platform's organization service (looked up by
        // OrgBatchBillCheckHelper.queryBosOrgNumberSet), each adding its own message.
        for (ExtendedDataEntity ex : dataEntities) {
            String number = ex.getDataEntity().getString("number");
            if (duplicateNumbers != null && !duplicateNumbers.isEmpty() &&
                    duplicateNumbers.contains(number)) { // 本次导入的重复
                recordErrorMsgInMap(ex.getDataEntityIndex(), String.format(Locale.ROOT,
                        ResManager.loadKDString("行政组织编码[%s]在本模板已存在，请修改; ", "FastchgImportValidateHelper_48",
                                "odc-homs-business"), number));
            }
            if (onthewayMap != null && !onthewayMap.isEmpty() &&
                    onthewayMap.containsKey(number)) { // 在途单据已存在的
                recordErrorMsgInMap(ex.getDataEntityIndex(), String.format(Locale.ROOT,
                        ResManager.loadKDString("行政组织编码已存在在途单据[%s]中，请修改; ", "FastchgImportValidateHelper_49",
                                "odc-homs-business"), onthewayMap.get(number)));
            }
            if (bosNumbers != null && !bosNumbers.isEmpty() &&
                    bosNumbers.contains(number)) { // 在基础服务组织管理中已存在
                recordErrorMsgInMap(ex.getDataEntityIndex(), String.format(Locale.ROOT,
                        ResManager.loadKDString("行政组织编码[%s]在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改; ",
                                "FastchgImportValidateHelper_49", "odc-homs-business"), number));
            }
        }
    }
}
