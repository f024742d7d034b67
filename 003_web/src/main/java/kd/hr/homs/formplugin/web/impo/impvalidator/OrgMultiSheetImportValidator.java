/*
 * Validates the rows of a multi-sheet administrative-org import one batch at a time and prepares
 * them for saving; each row belongs to one of four sheets: new orgs, parent changes, info changes
 * or disables. doValidate first runs a preparation pass: one-time setup, bulk database lookups,
 * cross-row checks within the file, and holding back disable rows. It then runs the per-sheet
 * validators on one thread or on up to four pooled tasks, and fills each row's operation entity
 * for saving only when the loggers report a pass. State in the shared ImportValidationModel and in
 * this object's caches carries over between batches, so later batches see what earlier ones
 * recorded. Disable rows are validated together in finalStopUseChgValidate.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.CoopInfoModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.formplugin.web.impo.MultiSheetImportHelper;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

public class OrgMultiSheetImportValidator implements ImportValidator {
    private static final Log LOG = LogFactory.getLog(OrgMultiSheetImportValidator.class);
    /**
     * Batches of 100 rows or more are split across pooled tasks; smaller batches are validated on
     * the calling thread.
     */
    private static final Integer MULTI_THREAD_THRESHOLD = 100;
    /**
     * Static, so every validator instance submits its tasks to this one pool.
     */
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("OrgMultiSheetImportValidatorThreadPool", 1, 4);
    /**
     * Handed to every ImportValidationService, single-threaded or pooled, so they all synchronize
     * on the same monitor.
     */
    final Object lock = new Object();
    /**
     * Next index to give a new org under a parent, keyed by the parent's number; it lives for the
     * whole import, so numbering continues across batches.
     */
    Map<String, Integer> maxIndexUnderOrgMap = Maps.newHashMapWithExpectedSize(16);
    private ImportValidationModel importValidationModel;
    /**
     * One validator per sheet entity number, filled once in init and shared by all tasks.
     */
    private Map<String, IValidator<ImportValidationModel>> validatorCache = Maps.newHashMapWithExpectedSize(4);
    /**
     * Set only at the end of init, so a setup that throws part-way is attempted again with the
     * next batch.
     */
    private boolean inited = false;
    /**
     * Null until the first batch passes validation; setOldOrClearPropValue reads it and never
     * copies the names it holds from the database record.
     */
    private Set<String> basicCopyIgnoreKeys;
    /**
     * Filled in init with the org types known to the org; setBackEndFieldsValue uses it to swap a
     * row's adminorgtype for the full record.
     */
    private Map<Long, DynamicObject> orgTypeMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * Disable rows taken out of each batch, held until finalStopUseChgValidate.
     */
    private List<MultiSheetRowData> cachedStopUseRowData = Lists.newArrayListWithCapacity(16);

    /**
     * Runs once, with the parameters of the first batch; every later batch reuses the org,
     * effective date and lookups set up here.
     */
    private void init(Map<String, Object> customParams) {
        importValidationModel = new ImportValidationModel();
        // The value goes through string concatenation, so a missing "org" becomes the text null
        // and Long.parseLong throws NumberFormatException.
        importValidationModel.setOrg(Long.parseLong(customParams.get("org") + ""));
        importValidationModel.setOrgName(String.valueOf(customParams.get("org.name")));
        importValidationModel.setChangeTypeInfo(ImportValidationHelper.queryBaseDataInfo("haos_orgchangetype", "id,name", importValidationModel.getOrg(), false));
        // Fills the model's maps with the changes that are already being applied, so the
        // validators can compare imported rows against them.
        ImportValidationHelper.constructApplyingChgInfos(importValidationModel.applyingOrgNumbers, importValidationModel.applyingOrgNameUnderParent, importValidationModel.applyingChgTypeOrgMap, importValidationModel.billNoOrgMap, importValidationModel.applyingChgOrgMap);
        // The entity-number-to-change-type map is read by validateInChg to record which change
        // each org takes, and by setBackEndFieldsValue to write the row's changetype.
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentityadd", ImportConstants.CHANGE_TYPE_ADD_NEW);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentityparent", ImportConstants.CHANGE_TYPE_PARENT);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentityinfo", ImportConstants.CHANGE_TYPE_INFO);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentitydisab", ImportConstants.CHANGE_TYPE_DISABLE);
        ImportValidationHelper.orgTypeAndTypeStdMap(importValidationModel.orgTypeAndTypeStdMap, importValidationModel.orgTypeStdIdAndTypeNameMap, orgTypeMap, importValidationModel.getOrg());
        // 初始化校验器
        ImportCommonValidator importCommonValidator = new ImportCommonValidator(new OrgCoopRelLoopValidator(), new Org4LayerModelValidator());
        // All four sheet validators share the one common validator built above.
        validatorCache.put("homs_batchorgentityadd", new OrgAddImportValidator(importCommonValidator));
        validatorCache.put("homs_batchorgentityparent", new ParentChgImportValidator(importCommonValidator));
        validatorCache.put("homs_batchorgentityinfo", new OrgInfoChgImportValidator(importCommonValidator));
        validatorCache.put("homs_batchorgentitydisab", new DisableChgImportValidator(importCommonValidator));
        // The date must be in yyyy-MM-dd form; on a parse failure the error is only logged and the
        // model's effective date is not set.
        String effDate = (String) customParams.get("effDate");
        try {
            importValidationModel.setEffDate(HRDateTimeUtils.parseDate(effDate, "yyyy-MM-dd"));
        } catch (ParseException e) {
            LOG.error(e);
        }
        inited = true;
    }

    @Override
    public void doValidate(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        // A null or empty batch returns before init, so setup waits for the first batch that has
        // rows.
        if (CollectionUtils.isEmpty(curBatchData)) {
            return;
        }
        // Must run before validation: it builds the model data the validators read and removes
        // disable rows from curBatchData, which changes the caller's list too.
        beforeValidateDataProcess(curBatchData, customParams, importLoggerMap);
        doValidationAndAfterValidationProcess(curBatchData, importLoggerMap, customParams);
    }

    /**
     * Shared by normal batches and by finalStopUseChgValidate for the held-back disable rows.
     */
    private void doValidationAndAfterValidationProcess(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        // 实际校验
        if (CollectionUtils.isEmpty(curBatchData)) {
            return;
        }
        // For example, 99 rows are validated on this thread, while 100 rows go to
        // multiThreadValidate.
        if (curBatchData.size() < MULTI_THREAD_THRESHOLD) {
            new ImportValidationService(curBatchData, importValidationModel, importLoggerMap, validatorCache, lock).validate();
        } else {
            multiThreadValidate(curBatchData, importLoggerMap);
        }
        // Save preparation runs only when MultiSheetImportHelper reports the loggers as passing;
        // otherwise the op entities are left as they were after validation.
        if (MultiSheetImportHelper.isValidationPass(importLoggerMap)) {
            // Must come before afterDataValidatePassProcess, because setOldOrClearPropValue reads
            // basicCopyIgnoreKeys.
            setBasicCopyIgnoreKeysAndTransKey();
            afterDataValidatePassProcess(curBatchData, customParams);
        }
    }

    /**
     * Splits the batch into contiguous slices, one per pooled task, and blocks until every task
     * has finished.
     */
    private void multiThreadValidate(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap) {
        int batchSize = curBatchData.size();
        int threadCount;
        // Sizes from 100 to 199 use 2 tasks, 200 to 299 use 3, and 300 or more use 4, which
        // matches the pool's upper bound.
        if (batchSize < 200) {
            threadCount = 2;
        } else if (batchSize < 300) {
            threadCount = 3;
        } else {
            threadCount = 4;
        }
        // Integer division; the last slice takes the remainder. For example, 250 rows give 3 tasks
        // of 83, and the slices are [0,83), [83,166) and [166,250), so the last has 84 rows.
        int numPerBatch = batchSize / threadCount;
        List<Future> futures = Lists.newArrayListWithCapacity(threadCount);
        for (int i = 0; i < threadCount; i++) {
            List<MultiSheetRowData> perBatchData;
            if (i == threadCount - 1) {
                // subList returns views of curBatchData, so the batch list must not change
                // structurally while the tasks run.
                perBatchData = curBatchData.subList(i * numPerBatch, batchSize);
            } else {
                perBatchData = curBatchData.subList(i * numPerBatch, (i + 1) * numPerBatch);
            }
            // Every task shares the same model, logger map, validators and lock; only the rows
            // differ.
            futures.add(threadPool.submit(new ImportValidationService(perBatchData, importValidationModel, importLoggerMap, validatorCache, lock)));
        }
        // Every task is awaited before the loggers are checked. An exception from one task is
        // logged, the other futures are still awaited, and the first one is then thrown.
        RuntimeException failure = null;
        for (Future future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                LOG.error(e);
                if (failure == null) {
                    // Only the first failure is kept, wrapped in a RuntimeException; later ones
                    // are only logged.
                    failure = new RuntimeException(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * 由于停用校验存在依赖,因此在所有导入数据都走完各个校验后，再进行最后的停用校验
     *
     * @param importLoggerMap importLoggerMap
     * @return 缓存的停用数据
     */
    public List<MultiSheetRowData> finalStopUseChgValidate(Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        // prepareDataForValidation replaces curBatchChgOrgInfoInDB with each batch, so orgs held
        // back from earlier batches may be missing from it; their ids are collected here to be
        // loaded again.
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(4);
        cachedStopUseRowData.forEach(rowData -> {
            DynamicObject curOrg = rowData.getOpEntity().getDynamicObject("adminorg");
            if (curOrg != null && !importValidationModel.curBatchChgOrgInfoInDB.containsKey(curOrg.getLong("id"))) {
                orgIds.add(curOrg.getLong("id"));
            }
        });
        if (!CollectionUtils.isEmpty(orgIds)) {
            // putAll merges the records into the last batch's map instead of replacing it, so rows
            // of that batch still find their orgs.
            importValidationModel.curBatchChgOrgInfoInDB.putAll(ImportValidationHelper.batchQueryOrgInfoByIds(orgIds));
        }
        // The held-back rows go through the same validation and save preparation as a normal
        // batch, once: they are handed over in a list of their own (filled in for saving when
        // validation passed) and the hold is emptied for the next file.
        List<MultiSheetRowData> stopUseRowData = Lists.newArrayList(cachedStopUseRowData);
        cachedStopUseRowData.clear();
        doValidationAndAfterValidationProcess(stopUseRowData, importLoggerMap, customParams);
        return stopUseRowData;
    }

    /**
     * Runs only after validation has passed.
     */
    private void afterDataValidatePassProcess(List<MultiSheetRowData> curBatchData, Map<String, Object> customParams) {
        completeOpEntityForSave(curBatchData, customParams);
    }

    private void beforeValidateDataProcess(List<MultiSheetRowData> curBatchData, Map<String, Object> customParams, Map<String, ImportLogger> importLoggerMap) {
        // 属性和数据库变量初始化
        if (!inited) {
            // The first batch's customParams decide the org and effective date for the whole
            // import.
            init(customParams);
        }
        // The batch counter lives on the shared model and is incremented before any row of this
        // batch is looked at.
        importValidationModel.curBatchNo++;
        Set<String> newNameSet = Sets.newHashSet();
        Set<String> newNumberSet = Sets.newHashSet();
        Set<Long> orgIdSet = Sets.newHashSet();
        Set<Long> cityIds = Sets.newHashSet();
        // First pass: collect the names, numbers, org ids and city ids of every row, so the
        // database lookups below run once per batch and not once per row.
        for (MultiSheetRowData curRowData : curBatchData) {
            parseData(curRowData, newNameSet, newNumberSet, orgIdSet, cityIds, importLoggerMap.get(curRowData.getMainEntity()));
        }
        // Must run after every row has been parsed and before the per-row checks, which read the
        // maps it fills.
        prepareDataForValidation(newNameSet, newNumberSet, orgIdSet, cityIds);
        Iterator<MultiSheetRowData> iterator = curBatchData.iterator();
        while (iterator.hasNext()) {
            MultiSheetRowData curRowData = iterator.next();
            // Sets the model's current row; addCoopInfoModelAndParentChildRelation and
            // validateInChg read the row from there, not from a parameter.
            ImportValidationModel.rowData.set(curRowData);
            addCoopInfoModelAndParentChildRelation(importValidationModel);
            // The logger is picked by the row's sheet entity number, so each message lands in the
            // log of the sheet the row came from.
            orgNameAndNumberExistInCurExcelCheck(curRowData, importLoggerMap.get(curRowData.getMainEntity()));
            validateInChg(importValidationModel, importLoggerMap.get(curRowData.getMainEntity()));
            //停用的先缓存，留待最后上下级校验、层级校验
            if (HRStringUtils.equals("homs_batchorgentitydisab", curRowData.getMainEntity())) {
                cachedStopUseRowData.add(curRowData);
                // Removed through the iterator so the loop can go on; after this the caller's list
                // no longer holds the disable rows.
                iterator.remove();
            }
        }
    }

    private void prepareDataForValidation(Set<String> newNameSet, Set<String> newNumberSet, Set<Long> orgIdSet, Set<Long> cityIds) {
        // Maps filled with putAll, like this one and the city and BOS number data below, keep
        // growing over the whole import.
        importValidationModel.curBatchNewNumberExistInDb.putAll(ImportValidationHelper.queryExistNumber(newNumberSet));
        // The name map, the changed-org records and the children map are assigned fresh, so they
        // hold only this batch's lookups.
        importValidationModel.curBatchUnderParentOrgNameSetMap = ImportValidationHelper.queryExistName(newNameSet, importValidationModel.getEffDate());
        importValidationModel.curBatchChgOrgInfoInDB = ImportValidationHelper.batchQueryOrgInfoByIds(orgIdSet);
        importValidationModel.curBatchOrgChildrenMap = ImportValidationHelper.queryChildrenOrgSpecInfo(orgIdSet);
        // parseData leaves out cities already in this map, so each city is queried only once
        // during the import.
        importValidationModel.cityCompanyareaMapDB.putAll(ImportValidationHelper.queryCityCompanyareaMap(cityIds));
        importValidationModel.bosOrgNumbers.addAll(ImportValidationHelper.queryBosOrgNumbers(newNumberSet));
        // 每轮循环都要构建
        importValidationModel.setEntity2BaseData(MultiSheetImportHelper.getBaseDataIdsByHrOrgBuID(MultiSheetImportHelper.baseDataEntityType, importValidationModel.getOrg()));
    }

    /**
     * Adds the row's lookup keys to the given sets and records new orgs in the model's file-wide
     * caches; the only check it makes is on how a parent was identified.
     */
    private void parseData(MultiSheetRowData curRowData, Set<String> newNameSet, Set<String> newNumberSet, Set<Long> orgIdSet,
                           Set<Long> cityIds, ImportLogger importLogger) {
        String entityNumber = curRowData.getMainEntity();
        DynamicObject opEntity = curRowData.getOpEntity();
        // 本轮校验用到的一些数据预处理
        ILocaleString localeString = opEntity.getLocaleString("name");
        // Every non-empty language value of the name is collected, not only the current locale's,
        // so duplicate names can be queried in all languages.
        localeString.forEach((code, value) -> {
            if (HRStringUtils.isEmpty(value)) {
                return;
            }
            newNameSet.add(value);
        });
        String newName = localeString.getLocaleValue();
        String newNumber = opEntity.getString("number");
        // New-org rows with a number are indexed by number, so later rows in the file can name
        // this org as their parent before it exists in the database.
        if (HRStringUtils.equals(entityNumber, "homs_batchorgentityadd") && HRStringUtils.isNotEmpty(newNumber)) {
            importValidationModel.newAddOrgNumberNamePairMap.put(new Pair<>(newNumber, newName), curRowData);
            importValidationModel.curExcelOrgCache.put(newNumber, curRowData);
        }
        // Skips null and the literal text "null" in any letter case; an empty string still goes
        // into the set.
        if (newNumber != null && !HRStringUtils.equalsIgnoreCase("null", newNumber)) {
            newNumberSet.add(newNumber);
        }
        DynamicObject city = opEntity.getDynamicObject("city");
        // Skips id 0 and cities whose area is already cached from an earlier batch.
        if (city != null && city.getLong("id") != 0 && !importValidationModel.cityCompanyareaMapDB.containsKey(city.getLong("id"))) {
            cityIds.add(city.getLong("id"));
        }
        DynamicObject orgDyn = opEntity.getDynamicObject("adminorg");
        if (orgDyn != null) {
            orgIdSet.add(orgDyn.getLong("id"));
            // Existing orgs are indexed by number too; a later row for the same number replaces
            // the earlier entry.
            importValidationModel.curExcelOrgCache.put(orgDyn.getString("number"), curRowData);
        }
        DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
        // Parent ids are loaded along with the org ids, so the parent's database record is at hand
        // during validation and save preparation.
        if (parentOrg != null) {
            orgIdSet.add(parentOrg.getLong("id"));
        } else if (HRStringUtils.equals(entityNumber, "homs_batchorgentityadd") || HRStringUtils.equals(entityNumber, "homs_batchorgentityparent")) {
            //导入界面若未选择，就从导入excel里面拿
            JSONObject importData = curRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityNumber);
            JSONObject parentData = importData.getJSONObject("parentorg");
            Optional.ofNullable(parentData).ifPresent(data -> {
                // curExcelOrgCache is keyed by number, so a parent given by name cannot be matched
                // to a new org in the same file; the row is logged with a message telling the user
                // to give the number.
                if (HRStringUtils.equals(data.getString("importprop"), "name")) {
                    if (HRStringUtils.equals(entityNumber, "homs_batchorgentityadd")) {
                        importLogger.log(curRowData.getRownum(), ResManager.loadKDString("若上级行政组织是本模板中新设的组织，需填写其行政组织编码",
                                "OrgMultiSheetImportValidator_6", "odc-homs-formplugin", new Object[0]));
                    } else {
                        importLogger.log(curRowData.getRownum(), ResManager.loadKDString("若需将组织上级调整到本模板中新设组织下，调整后上级行政组织需填写新设组织编码",
                                "OrgMultiSheetImportValidator_7", "odc-homs-formplugin", new Object[0]));
                    }
                }
            });
        }
        // 停用变更的组织，存储起来，避免后续停用变更下级校验时，本批次中要停用的下级没有停用的情况
        if (HRStringUtils.equals(entityNumber, "homs_batchorgentitydisab")) {
            DynamicObject org = opEntity.getDynamicObject("adminorg");
            if (org != null) importValidationModel.stopUseOrgInCurExcel.add(org.getLong("id"));
        }
    }

    /**
     * Allows each existing org at most one change across the whole file. For example, if row 10
     * changes org 5's parent and row 20 disables org 5, row 20 is logged; a second parent-change
     * row for org 5 is logged as well, since the parent-change set already holds 5.
     */
    private void validateInChg(ImportValidationModel importValidationModel, ImportLogger importLogger) {
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject curOrg = curRowData.getOpEntity().getDynamicObject("adminorg");
        String mainEntity = curRowData.getMainEntity();
        // New-org rows are skipped, because they have no existing adminorg to compare.
        if (!HRStringUtils.equals(mainEntity, "homs_batchorgentityadd") && curOrg != null) {
            Long orgId = curOrg.getLong("id");
            Long sceneTypeId = getSceneTypeByChgSceneOrg(importValidationModel.getCurExcelChgTypeOrgMap(), orgId);
            // Zero is the "not found" value from getSceneTypeByChgSceneOrg.
            if (!sceneTypeId.equals(0L)) {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("%1$s已存在%2$s中，不允许同时对组织进行多种变动操作",
                        "OrgMultiSheetImportValidator_5", "odc-homs-formplugin", new Object[0]),
                        curOrg.getString("number") + "/" + curOrg.getString("name"),
                        importValidationModel.changeTypeInfo.get(sceneTypeId).getString("name")));
                // A logged row is not recorded under its own change type, so the map holds only
                // the first change seen for each org.
                return;
            }
            Long changeTypeId = importValidationModel.getEntryNumberChgTypeMap().get(mainEntity);
            Set<Long> orgIdSet = importValidationModel.getCurExcelChgTypeOrgMap().get(changeTypeId);
            if (orgIdSet == null) {
                orgIdSet = Sets.newHashSetWithExpectedSize(4);
            }
            orgIdSet.add(orgId);
            // The map lives on the model and is not reset between batches, so duplicates are found
            // across the whole file.
            importValidationModel.curExcelChgTypeOrgMap.put(changeTypeId, orgIdSet);
        }
    }

    /**
     * Returns the key of the first change-type set holding the org in the map's iteration order,
     * or 0 when none holds it or the map is empty.
     */
    private Long getSceneTypeByChgSceneOrg(Map<Long, Set<Long>> chgSceneOrgMap, Long orgId) {
        Long sceneTypeId = 0L;
        if (CollectionUtils.isEmpty(chgSceneOrgMap)) return sceneTypeId;
        for (Map.Entry<Long, Set<Long>> entry : chgSceneOrgMap.entrySet()) {
            if (entry.getValue().contains(orgId)) {
                sceneTypeId = entry.getKey();
                break;
            }
        }
        return sceneTypeId;
    }

    /**
     * Numbers must be unique across the whole file: for example, a second row numbered X fails the
     * set's add and is logged, on whichever sheet it appears.
     */
    private void orgNameAndNumberExistInCurExcelCheck(MultiSheetRowData curRowData, ImportLogger importLogger) {
        String newNumber = curRowData.getOpEntity().getString("number");
        if (HRStringUtils.isNotEmpty(newNumber) && !importValidationModel.getCurExcelNewNumbers().add(newNumber)) {
            importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("行政组织编码[%s]已存在，请修改",
                    "OrgMultiSheetImportValidator_0", "odc-homs-formplugin", new Object[0]), newNumber));
        }
        orgNameExistInCurExcelCheck(curRowData, importLogger);
    }

    /**
     * Within the file, names under one parent number must be unique per language code; for
     * example, two rows under parent P both named A in the same language log the second.
     */
    private void orgNameExistInCurExcelCheck(MultiSheetRowData curRowData, ImportLogger importLogger) {
        DynamicObject opEntity = curRowData.getOpEntity();
        ILocaleString nameLocaleString = opEntity.getLocaleString("name");
        Pair<String, String> parentNumberNamePair = getOrgParentNumberAndNamePair(curRowData);
        String parentNumber = parentNumberNamePair.getKey();
        String parentName = parentNumberNamePair.getValue();
        // Without a parent number there is nothing to group by, so such rows skip both the
        // duplicate check and the separator check below.
        if (HRStringUtils.isEmpty(parentNumber)) {
            return;
        }
        nameLocaleString.forEach((code, nameVal) -> {
            // Empty values and the GLang code are skipped in both checks below.
            if (HRStringUtils.isEmpty(nameVal) || HRStringUtils.equalsIgnoreCase("GLang", code)) {
                return;
            }
            Map<String, Set<String>> nameMultiLangMap = importValidationModel.getCurExcelUnderParentOrgNameSetMap().get(parentNumber);
            if (nameMultiLangMap == null) {
                nameMultiLangMap = Maps.newHashMapWithExpectedSize(4);
            }
            Set<String> nameSet = nameMultiLangMap.get(code);
            if (nameSet == null) {
                nameSet = Sets.newHashSetWithExpectedSize(4);
            }
            if (!nameSet.add(nameVal)) {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("[%1$s]下已存在%2$s名称[%3$s]的行政组织，请修改", "OrgMultiSheetImportValidator_1", "odc-homs-formplugin", new Object[0]), parentName, MultiLangEnum.getName(code), nameVal));
            }
            nameMultiLangMap.put(code, nameSet);
            // The nested map and set are written back each time because fresh ones were created
            // when missing.
            importValidationModel.getCurExcelUnderParentOrgNameSetMap().put(parentNumber, nameMultiLangMap);
            /**
             * 行政组织名称不允许有特殊字符!_\
             * */
            if (PatternUtil.containsSpecialSeparator(nameVal)) {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("行政组织%s名称不允许有特殊的分隔符（!_\\），请修改", "OrgMultiSheetImportValidator_3", "odc-homs-formplugin", new Object[0]), MultiLangEnum.getName(code)));
            }
        });
    }

    /**
     * Parent lookup order: the parent chosen in the row; otherwise the parentorg column of the
     * sheet; otherwise, for rows other than new orgs, the org's current parent from the database.
     * Both values stay empty strings when none gives a parent.
     */
    private Pair<String, String> getOrgParentNumberAndNamePair(MultiSheetRowData curRowData) {
        DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
        String parentNumber = "";
        String parentName = "";
        if (parentOrg == null) {
            String entityNumber = curRowData.getMainEntity();
            JSONObject importData = curRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityNumber);
            JSONObject parentJsonObject = importData.getJSONObject("parentorg");
            if (parentJsonObject != null) {
                parentNumber = parentJsonObject.getString("number");
                MultiSheetRowData parentRowData = importValidationModel.curExcelOrgCache.get(parentNumber);
                parentName = parentJsonObject.getString("name");
                // When the sheet gives only a number, the name comes from that parent's own row in
                // this file, if there is one.
                if (HRStringUtils.isEmpty(parentName) && parentRowData != null) {
                    parentName = parentRowData.getOpEntity().getString("name");
                }
            } else if (!HRStringUtils.equals(entityNumber, "homs_batchorgentityadd")) {
                DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
                if (curOrg != null) {
                    // The org id was collected in parseData and loaded in
                    // prepareDataForValidation, so the record is expected in the map here.
                    DynamicObject curOrgFromDb = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
                    DynamicObject parent = curOrgFromDb.getDynamicObject("parentorg");
                    if (parent != null) {
                        parentNumber = parent.getString("number");
                        parentName = parent.getString("name");
                    }
                }
            }
        } else {
            parentNumber = parentOrg.getString("number");
            parentName = parentOrg.getString("name");
        }
        return new Pair<>(parentNumber, parentName);
    }

    /**
     * Records, by org number, the proposed parent link of the current row, for the validators that
     * look at the file's hierarchy as a whole.
     */
    private void addCoopInfoModelAndParentChildRelation(ImportValidationModel importValidationModel) {
        // 生成隶属关系信息并记录本excel中的上下级关系
        String mainEntity = ImportValidationModel.rowData.get().getMainEntity();
        // Disable rows add no new link.
        if (HRStringUtils.equals(mainEntity, "homs_batchorgentitydisab")) {
            return;
        }
        String curOrgNumber = ImportValidationHelper.getCurOrgNumber(importValidationModel);
        String parentOrgNumber = ImportValidationHelper.getParentOrgNumber(importValidationModel);
        // Both numbers must be non-empty and not the literal text "null" in any letter case.
        if (!HRStringUtils.equalsIgnoreCase("null", curOrgNumber)
                && !HRStringUtils.equalsIgnoreCase("null", parentOrgNumber)
                && HRStringUtils.isNotEmpty(curOrgNumber)
                && HRStringUtils.isNotEmpty(parentOrgNumber)) {
            // Info-change rows only add a parent-child entry; new-org and parent-change rows also
            // get an affiliation record starting on the effective date.
            if (!HRStringUtils.equals(mainEntity, "homs_batchorgentityinfo")) {
                CoopInfoModel<String> coopInfoModel = new CoopInfoModel();
                coopInfoModel.setOrg(curOrgNumber);
                coopInfoModel.setCoopOrg(parentOrgNumber);
                coopInfoModel.setCooprelType(1010L);
                coopInfoModel.setBsed(importValidationModel.getEffDate());
                coopInfoModel.setBsled(OrgChgUtil.getDefaultBsled());
                // A list per org number, so more than one record for the same org is kept.
                importValidationModel.curExcelAffiliationRelInfos.computeIfAbsent(curOrgNumber, k -> Lists.newArrayListWithCapacity(1)).add(coopInfoModel);
            }
            importValidationModel.getParentNumberAndChildrenNumberMapInExcel()
                    .computeIfAbsent(parentOrgNumber, k -> Sets.newHashSetWithExpectedSize(4))
                    .add(curOrgNumber);
        }
    }

    /**
     * New orgs go first: they get their generated ids there, and setParentOrg later reads those
     * ids when a change row names a new org as its parent.
     */
    public void completeOpEntityForSave(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {
        setFieldsValueForNewAddOrg(rowDataList, customParams);
        setFieldsValueForChgOrg(rowDataList, customParams);
    }

    /**
     * Fills the save fields of rows that change existing orgs, in two passes around one bulk
     * history query.
     */
    private void setFieldsValueForChgOrg(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {
        // 存在于批次内的变更
        Map<Long, MultiSheetRowData> changingOrgDynMap = rowDataList.stream()
                .filter(rowData -> !StringUtils.equals("homs_batchorgentityadd", rowData.getMainEntity()))
                .filter(rowData -> rowData.getOpEntity().getDynamicObject("adminorg") != null)
                .collect(Collectors.toMap(rowData -> rowData.getOpEntity().getDynamicObject("adminorg").getLong("id"), rowData -> rowData));
        if (changingOrgDynMap.isEmpty()) return;
        Set<String> propSet = new HashSet<>();
        // The property names come from any one loaded database record; if none is loaded the set
        // stays empty and only city and companyarea are copied.
        Optional<DynamicObject> optional = importValidationModel.curBatchChgOrgInfoInDB.values().stream().findAny();
        optional.ifPresent(dynamicObject -> {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                propSet.add(property.getName());
            }
        });
        Set<Long> orgCurHisIds = Sets.newHashSetWithExpectedSize(changingOrgDynMap.size());
        // First pass: fill back-end fields, copy old or cleared values, keep the old name, and
        // collect the history ids of the org, its old parent and its new parent.
        changingOrgDynMap.forEach((orgId, rowData) -> {
            DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(orgId);
            MultiSheetRowData entityRowData = changingOrgDynMap.get(orgId);
            JSONObject columnData = entityRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityRowData.getMainEntity());
            DynamicObject opEntity = entityRowData.getOpEntity();
            setBackEndFieldsValue(entityRowData, customParams);
            setOldOrClearPropValue(columnData, opEntity, propSet, dynamicObject);
            opEntity.set("oriname", dynamicObject.get("name"));
            orgCurHisIds.add(dynamicObject.getLong("sourcevid"));
            Optional.ofNullable(dynamicObject.getDynamicObject("parentorg")).ifPresent(p -> orgCurHisIds.add(p.getLong("sourcevid")));
            // Read after setBackEndFieldsValue, which may have set the parent from the sheet.
            long parentOrgId = opEntity.getLong("parentorg.id");
            DynamicObject newParentDyn = importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId);
            if (newParentDyn != null) {
                orgCurHisIds.add(newParentDyn.getLong("sourcevid"));
            }
        });
        // One query for every history id collected above.
        Map<Long, DynamicObject> orgHisData = AdminOrgHisServiceHelper.batchQueryOrgHisData(orgCurHisIds);
        Map<Long, List<DynamicObject>> orgCoopInfoMap = ImportValidationHelper.batchGetOrgCoopInfo(changingOrgDynMap.keySet());
        changingOrgDynMap.forEach((orgId, rowData) -> {
            DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(orgId);
            DynamicObject opEntity = changingOrgDynMap.get(orgId).getOpEntity();
            // adminorg, and parentorg when found, are replaced by the records batchQueryOrgHisData
            // returned, looked up by org id.
            opEntity.set("adminorg", orgHisData.get(opEntity.getLong("adminorg.id")));
            long parentOrgId = opEntity.getLong("parentorg.id");
            if (orgHisData.containsKey(parentOrgId)) {
                opEntity.set("parentorg", orgHisData.get(parentOrgId));
            }
            // The old parent is taken from the org's database record, not from the row.
            opEntity.set("oriparentorg", orgHisData.get(dynamicObject.getLong("parentorg.id")));
            if (orgCoopInfoMap.containsKey(orgId)) {
                DynamicObjectCollection collection = opEntity.getDynamicObjectCollection("cooprelentryentity");
                List<DynamicObject> coopInfoList = orgCoopInfoMap.get(orgId);
                int i = 0;
                // Each existing cooperation relation of the org becomes a new entry row, numbered
                // from seq 0 in list order.
                for (DynamicObject coopInfo : coopInfoList) {
                    DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
                    DynamicObject object = new DynamicObject(dynamicObjectType);
                    object.set("coopreltyp", coopInfo.getDynamicObject("coopreltype"));
                    DynamicObject orgTeam = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgteam"));
                    orgTeam.set("id", coopInfo.getLong("cooporgteam.id"));
                    object.set("cooporgteam", orgTeam);
                    object.set("cooprelid", coopInfo.getLong("sourcevid"));
                    object.set("seq", i++);
                    collection.add(object);
                }
            }
        });
    }

    /**
     * Gives every row the import org, then gives new orgs their ids, parents, corporate orgs, sort
     * indexes and back-end fields.
     */
    private void setFieldsValueForNewAddOrg(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {
        for (MultiSheetRowData sheetRowData : rowDataList) {
            DynamicObject opEntity = sheetRowData.getOpEntity();
            opEntity.set("org", importValidationModel.getOrg());
        }
        List<MultiSheetRowData> newAddOrg = rowDataList.stream().filter(rowData -> StringUtils.equals("homs_batchorgentityadd", rowData.getMainEntity())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(newAddOrg)) return;
        // Maps the new org number to the history id of its chosen parent; toMap throws
        // IllegalStateException on a repeated number, which the file-wide number check logs.
        Map<String, Long> needQueryParentHisOrg = newAddOrg.stream().map(MultiSheetRowData::getOpEntity)
                .filter(dy -> dy.getDynamicObject("parentorg") != null)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> {
                    long parentOrgId = dy.getLong("parentorg.id");
                    // The parent's record is present because parseData collected every chosen
                    // parent id for loading.
                    return importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId).getLong("sourcevid");
                }));
        Map<Long, DynamicObject> orgHisData = AdminOrgHisServiceHelper.batchQueryOrgHisData(Sets.newHashSet(needQueryParentHisOrg.values()));
        Map<Long, String> orgIdParentNumberMap = Maps.newHashMapWithExpectedSize(newAddOrg.size());
        Set<Long> needQueryMaxIndexOrgId = Sets.newHashSetWithExpectedSize(4);
        // Ids are made in one call and given out in the order of newAddOrg.
        long[] orgIds = ORM.create().genLongIds("haos_adminorgdetail", newAddOrg.size());
        int idx = 0;
        for (MultiSheetRowData sheetRowData : newAddOrg) {
            DynamicObject opEntity = sheetRowData.getOpEntity();
            long orgId = orgIds[idx++];
            opEntity.set("adminorg", orgId);
            DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
            String parentOrgNumber;
            if (parentOrg != null) {
                parentOrgNumber = parentOrg.getString("number");
                // A parent from the database needs its index queried only when this import has not
                // already numbered children under it.
                if (!maxIndexUnderOrgMap.containsKey(parentOrgNumber)) {
                    needQueryMaxIndexOrgId.add(parentOrg.getLong("id"));
                }
            } else {
                //导入界面若未选择，就从导入excel里面拿
                JSONObject importData = sheetRowData.getBillData().getData().getJSONObject("data").getJSONObject(sheetRowData.getMainEntity());
                parentOrgNumber = importData.getJSONObject("parentorg").getString("number");
                // A parent that is itself new in the file has no children yet, so numbering under
                // it starts at 1.
                if (!maxIndexUnderOrgMap.containsKey(parentOrgNumber)) {
                    maxIndexUnderOrgMap.put(parentOrgNumber, 1);
                }
            }
            // A new org without a corporate org takes its parent's, resolved below.
            DynamicObject corporateOrg = opEntity.getDynamicObject("corporateorg");
            if (corporateOrg == null) {
                orgIdParentNumberMap.put(orgId, parentOrgNumber);
            }
        }
        // Keyed by the generated id just set, so findParentCorporateOrg can write back to these
        // same op entities.
        Map<Long, DynamicObject> orgMap = newAddOrg.stream().map(MultiSheetRowData::getOpEntity).collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy));
        findParentCorporateOrg(orgMap, orgIdParentNumberMap, Maps.newHashMapWithExpectedSize(4), 1);
        Map<Long, Integer> maxIndexUnderOrg = AdminOrgHisServiceHelper.batchGetMaxIndexUnderOrg(needQueryMaxIndexOrgId);
        for (MultiSheetRowData rowData : newAddOrg) {
            setBackEndFieldsValue(rowData, customParams);
            DynamicObject opEntity = rowData.getOpEntity();
            // An index given in the sheet is kept. Otherwise the file-wide counter wins, then the
            // value returned for the parent id, then 1; for example, a returned 5 gives index 5
            // and leaves 6 for the next sibling.
            if (opEntity.get("index") == null) {
                // Set by this point even when it was not chosen: setBackEndFieldsValue, called
                // just above, builds it from the sheet.
                DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
                long parentOrgId = parentOrg.getLong("id");
                String parentOrgNumber = parentOrg.getString("number");
                Integer index = 1;
                if (maxIndexUnderOrgMap.containsKey(parentOrgNumber)) {
                    index = maxIndexUnderOrgMap.get(parentOrgNumber);
                } else if (maxIndexUnderOrg.containsKey(parentOrgId)) {
                    index = maxIndexUnderOrg.get(parentOrgId);
                }
                // Clamped to AdminOrgConstants.MAX_INDEX, so once the limit is reached every
                // further child gets the limit too.
                if (index > AdminOrgConstants.MAX_INDEX) index = AdminOrgConstants.MAX_INDEX;
                opEntity.set("index", index);
                maxIndexUnderOrgMap.put(parentOrgNumber, index + 1);
            }
            long parentOrgId = opEntity.getLong("parentorg.id");
            opEntity.set("adminorgboid", parentOrgId);
            // The parent is swapped for its history record only when it was chosen and is not a
            // new org of this file.
            if (!importValidationModel.getCurExcelNewNumbers().contains(opEntity.getDynamicObject("parentorg").getString("number")) && needQueryParentHisOrg.containsKey(opEntity.getString("number"))) {
                opEntity.set("parentorg", orgHisData.get(opEntity.getLong("parentorg.id")));
            }
        }
    }

    /**
     * Each call gives a corporate org to every org whose parent's corporate org is known and drops
     * it from orgIdParentNumberMap, then calls itself for the rest. A new parent that gets its
     * value in one pass passes it to its own children in the next, so a chain of new orgs resolves
     * one level per call.
     */
    private void findParentCorporateOrg(Map<Long, DynamicObject> orgMap, Map<Long, String> orgIdParentNumberMap,
                                        Map<String, DynamicObject> parentOrgCorporateOrgMap, int recursionDepth) {
        if (CollectionUtils.isEmpty(orgIdParentNumberMap)) {
            return;
        }
        // Stops after AdminOrgConstants.MAX_ORG_LEVEL levels and logs the orgs still unresolved,
        // so a chain that can never resolve does not recurse without end.
        if (recursionDepth > AdminOrgConstants.MAX_ORG_LEVEL) {
            LOG.info(String.format(Locale.ROOT, "The following org don't have corporateorg %s", orgIdParentNumberMap.values()));
            return;
        }
        Iterator<Map.Entry<Long, String>> iterator = orgIdParentNumberMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            Long orgId = next.getKey();
            String parentOrgNumber = next.getValue();
            DynamicObject corporateOrg = parentOrgCorporateOrgMap.get(parentOrgNumber);
            // Results are cached by parent number, so siblings look the parent up only once.
            if (!parentOrgCorporateOrgMap.containsKey(parentOrgNumber)) {
                MultiSheetRowData sheetRowData = importValidationModel.curExcelOrgCache.get(parentOrgNumber);
                if (sheetRowData != null) {
                    corporateOrg = sheetRowData.getOpEntity().getDynamicObject("corporateorg");
                    // Only a non-null value is cached here, so a new parent still lacking one is
                    // looked up again in the next pass.
                    if (corporateOrg != null) {
                        parentOrgCorporateOrgMap.put(parentOrgNumber, corporateOrg);
                    } else if (!HRStringUtils.equals("homs_batchorgentityadd", sheetRowData.getMainEntity())) {
                        //查上级的法人组织
                        long parentOrgId = sheetRowData.getOpEntity().getLong("adminorg.id");
                        // The parent is an existing org changed in this file; its corporate org
                        // comes from its database record.
                        corporateOrg = importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId).getDynamicObject("corporateorg");
                        parentOrgCorporateOrgMap.put(parentOrgNumber, corporateOrg);
                    }
                } else {
                    //上级不在本excel中时，从数据库取上级的法人组织
                    DynamicObject curOrgDyn = orgMap.get(orgId);
                    long parentOrgId = curOrgDyn.getLong("parentorg.id");
                    corporateOrg = importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId).getDynamicObject("corporateorg");
                    parentOrgCorporateOrgMap.put(parentOrgNumber, corporateOrg);
                }
            }
            if (corporateOrg != null) {
                orgMap.get(orgId).set("corporateorg", corporateOrg);
                // Removed through the iterator; only resolved orgs leave the map.
                iterator.remove();
            }
        }
        findParentCorporateOrg(orgMap, orgIdParentNumberMap, parentOrgCorporateOrgMap, recursionDepth + 1);
    }

    /**
     * For each property present in both the row and the database entity, a value given in the
     * sheet wins, the literal text "null" in any case clears it, and an absent column keeps the
     * old database value. Ignored keys, names containing "_id" and multilanguagetext are not
     * touched.
     */
    private void setOldOrClearPropValue(JSONObject columnData, DynamicObject opEntity, Set<String> propSet, DynamicObject oldEntity) {
        DataEntityPropertyCollection properties = opEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (!basicCopyIgnoreKeys.contains(propertyName) && propSet.contains(propertyName) && !propertyName.contains("_id") && !"multilanguagetext".equals(propertyName)) {
                Object excelData = columnData.get(propertyName);
                if (excelData != null) {
                    if (HRStringUtils.equalsIgnoreCase("null", String.valueOf(excelData))) {
                        opEntity.set(property, null);
                    }
                    continue;
                }
                if (property instanceof MuliLangTextProp) {
                    ILocaleString oldLocaleString = oldEntity.getLocaleString(propertyName);
                    ILocaleString curOrgLocalString = opEntity.getLocaleString(propertyName);
                    // Language values are copied item by item into the row's existing locale
                    // value, so a language the old record lacks keeps the row's value.
                    oldLocaleString.forEach(((ILocaleValue) curOrgLocalString)::setItem);
                } else {
                    opEntity.set(propertyName, oldEntity.get(propertyName));
                }
            }
        }
        Object cityImportData = columnData.get("city");
        Object countryImportData = columnData.get("companyarea");
        // City and area are copied as a pair, only when the sheet gives neither; if only the city
        // is given, the old area is not copied.
        if (cityImportData == null && countryImportData == null) {
            opEntity.set("city", oldEntity.get("city"));
            opEntity.set("companyarea", oldEntity.get("companyarea"));
        }
    }

    /**
     * Writes the system fields of a row before saving; the names written here are mostly the same
     * ones basicCopyIgnoreKeys keeps from being overwritten with old values.
     */
    private void setBackEndFieldsValue(MultiSheetRowData entityRowData, Map<String, Object> customParams) {
        DynamicObject opEntity = entityRowData.getOpEntity();
        opEntity.set("bsed", importValidationModel.getEffDate());
        if (HRStringUtils.equals("homs_batchorgentityadd", entityRowData.getMainEntity())) {
            opEntity.set("orgid", opEntity.getLong("adminorg"));
            // New orgs start on their establishment date instead of the import's effective date.
            opEntity.set("bsed", opEntity.getDate("establishmentdate"));
        }
        opEntity.set("adminorgtype", orgTypeMap.get(opEntity.getLong("adminorgtype.id")));
        opEntity.set("bsled", OrgChgUtil.getDefaultBsled());
        opEntity.set("billid", customParams.get("billid"));
        opEntity.set("importbatch", customParams.get("importbatch"));
        // For example, row number 5 gives sequence 1.
        opEntity.set("sequence", entityRowData.getRownum() - 4);
        opEntity.set("createtime", new Date());
        opEntity.set("creator", RequestContext.get().getCurrUserId());
        opEntity.set("issyspreset", Integer.valueOf(0));
        opEntity.set("changetype", importValidationModel.getEntryNumberChgTypeMap().get(entityRowData.getMainEntity()));
        // 他是导入的上级用excel的，不是用的下拉框的。给他处理成正确值
        DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
        JSONObject columnData = entityRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityRowData.getMainEntity());
        // Runs only when no parent was chosen but the sheet gives one.
        if (parentOrg == null && columnData.getJSONObject("parentorg") != null) {
            setParentOrg(entityRowData, columnData);
        }
        long parentOrgId = opEntity.getLong("parentorg.id");
        // A parent loaded from the database replaces the row's lighter reference.
        if (parentOrgId != 0 && importValidationModel.curBatchChgOrgInfoInDB.containsKey(parentOrgId)) {
            opEntity.set("parentorg", importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId));
        }
        // 获取国家信息
        DynamicObject city = opEntity.getDynamicObject("city");
        if (city != null) {
            DynamicObject country = opEntity.getDynamicObject("companyarea");
            // A missing area is derived from the city through the cached city-to-area map; a city
            // not in the map leaves the id null.
            if (country == null) {
                country = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_country"));
                country.set("id", importValidationModel.cityCompanyareaMapDB.get(city.getLong("id")));
                opEntity.set("companyarea", country);
            }
        }
    }

    private void setBasicCopyIgnoreKeysAndTransKey() {
        // Built once and reused, including for the disable rows at the end.
        if (CollectionUtils.isEmpty(basicCopyIgnoreKeys)) {
            basicCopyIgnoreKeys = Sets.newHashSet("id", "bsed", "bsled", "billid", "importbatch", "sequence",
                    "createtime", "creator", "issyspreset", "modifytime", "modifier", "changedescription", "city", "companyarea",
                    "cooprelentryentity");
        }
    }

    /**
     * Points the row at a parent that is a row of this file, using that row's adminorg id as both
     * id and boid, so for a new org it is the id generated in setFieldsValueForNewAddOrg.
     */
    private void setParentOrg(MultiSheetRowData entityRowData, JSONObject columnData) {
        ImportValidationModel.rowData.set(entityRowData);
        String parentOrgNumber = columnData.getJSONObject("parentorg").getString("number");
        // The parent must be in curExcelOrgCache under its number, or getOpEntity throws
        // NullPointerException; parseData logs rows whose parent was given by name.
        MultiSheetRowData parentRowData = importValidationModel.curExcelOrgCache.get(parentOrgNumber);
        DynamicObject parentOpEntity = parentRowData.getOpEntity();
        DynamicObject parentOrgDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
        parentOrgDyn.set("id", parentOpEntity.getLong("adminorg"));
        parentOrgDyn.set("number", parentOpEntity.getString("number"));
        parentOrgDyn.set("boid", parentOpEntity.getLong("adminorg"));
        parentOrgDyn.set("adminorgtype", parentOpEntity.getDynamicObject("adminorgtype"));
        entityRowData.getOpEntity().set("parentorg", parentOrgDyn);
    }
}
