/*
 * Entry point that turns position bills into position records, routes each batch to one of three
 * position services by effective date, and writes results to the homs_positionbill entity. Most
 * public batch methods follow one path. They convert bills with PositionServiceHelper, key
 * report-relation entries by bill number, and split positions into previous, current and future
 * lists. They then call the matching service for each non-empty list and combine what comes back.
 * Save paths stamp work roles and history-version ids onto the input bills before saving them.
 * Modify and change paths mostly save bills rebuilt from the returned positions. The class keeps
 * no fields, so each call stands alone.
 */
package kd.hr.homs.opplugin.web.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.position.FuturePositionServiceApplication;
import kd.hrmp.hbpm.business.application.impl.position.PositionImptServiceApplication;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.PreviousPositionServiceApplication;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.PositionConstants;

/**
 * 职位部分操作的入口
 */
public class PositionBillServiceApplication {

    /**
     * 批量保存职位
     * （1）根据当前日期分类职位，然后分别保存；
     * （2）给职位单据回填hisnewversion和workrole字段
     * （3）保存职位单据
     */
    public void batchSavePositionBill(DynamicObject[] positionBills) {
        // 判断空
        if (ArrayUtils.isEmpty(positionBills)) {
            return;
        }
        // Bills are converted with the new-position change type constant. Their report relation
        // entries are passed to the services separately, as a map keyed by bill number.
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPosition(positionBills,
            PositionConstants.CHANGETYPE_NEW_ID);
        // 汇报关系单据体
        Map<String, DynamicObjectCollection> reportRelationEntryEntity =
            this.reportRelationEntryEntity(positionBills);
        // result holds workRoleMap and hisVersions, merged from each date group that had
        // positions.
        Map<String, Object> result = savePosition(positions, reportRelationEntryEntity);
        // hisnewversion is taken from history versions whose iscurrentversion is false, matched by
        // their boid against the bill id. A bill with no match gets null in that field, and
        // likewise in workrole when no work role is found.
        this.handlePositionBill(positionBills, buildBoIdAndHisVersionIdMap(
            (List<DynamicObject>)result.get("hisVersions")), (Map<Long, DynamicObject>)result.get("workRoleMap"));
        this.savePositionBill(positionBills);
    }

    /**
     * 批量导入保存职位
     */
    public Map<Long, DynamicObject> batchSaveImportPosition(DynamicObject[] positionBills, DynamicObject[] hisVersion) {
        // An empty or null array returns an empty map rather than null, so callers can look up
        // work roles directly.
        if (ArrayUtils.isEmpty(positionBills)) {
            return Maps.newHashMapWithExpectedSize(1);
        }
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPosition(positionBills,
            PositionConstants.CHANGETYPE_NEW_ID);
        // 汇报关系单据体
        Map<String, DynamicObjectCollection> reportRelationEntryEntity =
            this.reportRelationEntryEntity(positionBills);
        // Skips date grouping: every position goes through the import service built from the
        // supplied history versions. Those same versions, not the service result, feed the
        // hisnewversion mapping below.
        Map<String, Object> result = doSavePositions(new PositionImptServiceApplication(hisVersion), positions,
            reportRelationEntryEntity);
        Map<Long, DynamicObject> workRoleMap = (Map<Long, DynamicObject>)result.get("workRoleMap");
        handlePositionBill(positionBills, buildBoIdAndHisVersionIdMap(Arrays.asList(hisVersion)), workRoleMap);
        // 保存回填了版本信息和职务的职位单据
        savePositionBill(positionBills);
        // The returned map is the service's workRoleMap; the import operation reads it by position
        // boid.
        return workRoleMap;
    }

    private Map<String, Object> savePosition(List<DynamicObject> positions,
                                             Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        // 将职位数据根据生效日期是历史职位、当前职位、未来职位进行分组
        List<DynamicObject> previousPositions = new ArrayList<>(16);
        List<DynamicObject> currentPositions = new ArrayList<>(16);
        List<DynamicObject> futurePositions = new ArrayList<>(16);
        // Every position on the save path is stamped with change type 1010; modify and change use
        // 1020, and relation change uses 1030.
        resolvePositionGroup(positions, previousPositions, currentPositions, futurePositions, 1010L);
        // Stays empty when all three groups are empty; otherwise mergeResultResponse leaves both
        // keys set.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        // 历史的
        if (!CollectionUtils.isEmpty(previousPositions)) {
            Map<String, Object> previousResult =
                doSavePositions(new PreviousPositionServiceApplication(), previousPositions,
                    reportRelationEntryEntity);
            // Groups are merged in the order previous, current, future, so for a duplicate work
            // role key the later group's entry wins.
            mergeResultResponse(result, previousResult);
        }
        // 当前的
        if (!CollectionUtils.isEmpty(currentPositions)) {
            Map<String, Object> currentResult =
                doSavePositions(new PositionServiceApplicationImpl(), currentPositions, reportRelationEntryEntity);
            mergeResultResponse(result, currentResult);
        }
        // 未来的调用未来的
        if (!CollectionUtils.isEmpty(futurePositions)) {
            Map<String, Object> futureResult =
                doSavePositions(new FuturePositionServiceApplication(), futurePositions, reportRelationEntryEntity);
            mergeResultResponse(result, futureResult);
        }
        return result;
    }

    /**
     * 合并返回的数据在一起
     */
    private void mergeResultResponse(Map<String, Object> result, Map<String, Object> returnResponse) {
        // 职务信息
        Map<Long, DynamicObject> workRoleMap = (Map<Long, DynamicObject>)result.get("workRoleMap");
        // An absent or empty accumulated map is replaced by a fresh one. hisVersions is handled
        // the same way below, so the first merge seeds both keys.
        if (CollectionUtils.isEmpty(workRoleMap)) {
            workRoleMap = Maps.newHashMapWithExpectedSize(16);
        }
        Map<Long, DynamicObject> workRoleResponse = (Map<Long, DynamicObject>)returnResponse.get("workRoleMap");
        if (!CollectionUtils.isEmpty(workRoleResponse)) {
            for (Map.Entry<Long, DynamicObject> workRoles : workRoleResponse.entrySet()) {
                // Overwrites on duplicate keys, so the last response for a position id decides its
                // work role.
                workRoleMap.put(workRoles.getKey(), workRoles.getValue());
            }
        }
        // 历史信息
        List<DynamicObject> hisVersions = (List<DynamicObject>)result.get("hisVersions");
        if (CollectionUtils.isEmpty(hisVersions)) {
            hisVersions = Lists.newArrayListWithExpectedSize(16);
        }
        List<DynamicObject> hisVersionsResponse = (List<DynamicObject>)returnResponse.get("hisVersions");
        if (!CollectionUtils.isEmpty(hisVersionsResponse)) {
            // History versions are appended, keeping their order across the groups.
            hisVersions.addAll(hisVersionsResponse);
        }
        // 重新设置
        result.put("workRoleMap", workRoleMap);
        result.put("hisVersions", hisVersions);
    }

    /**
     * 批量修改职位（基本信息修改）
     * （1）根据当前日期分类职位，然后分别修改；
     * （2）保存职位单据
     */
    public void batchModifyPositionBill(DynamicObject[] positionBills) {
        // 判断空
        if (ArrayUtils.isEmpty(positionBills)) {
            return;
        }
        // The modify conversion takes no change type argument; the type is set to 1020 later,
        // during grouping.
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPositionForModify(positionBills);
        // 汇报关系单据体
        Map<String, DynamicObjectCollection> reportRelationEntryEntity =
            this.reportRelationEntryEntity(positionBills);
        List<DynamicObject> newDynamicObjects = modifyPosition(positions, reportRelationEntryEntity);
        // The bills saved are rebuilt from the positions returned by the services rather than
        // taken from the input array.
        List<DynamicObject> newPositionBills = PositionServiceHelper.transferPositionToPositionBill(newDynamicObjects);
        savePositionBill(newPositionBills.toArray(new DynamicObject[0]));
    }

    /**
     * 批量修改职位（基本信息修改）(导入)
     * （1）通过导入服务修改职位；
     * （2）保存职位单据
     */
    public void batchModifyImptPosition(List<DynamicObject> hisVersion) {
        // 判断空
        if (CollectionUtils.isEmpty(hisVersion)) {
            return;
        }
        // The same history-version list builds the import service and is also the list it
        // modifies. No report relation map is passed and no date grouping is done.
        PositionImptServiceApplication positionImptServiceApplication = new PositionImptServiceApplication(
            hisVersion.toArray(new DynamicObject[0]));
        positionImptServiceApplication.modifyPosition(hisVersion, null);
        List<DynamicObject> newPositionBills = PositionServiceHelper.transferPositionToPositionBill(hisVersion);
        savePositionBill(newPositionBills.toArray(new DynamicObject[0]));
    }

    /**
     * Mirrors savePosition but concatenates the arrays each service returns, in previous, current,
     * future order.
     */
    private List<DynamicObject> modifyPosition(List<DynamicObject> positions,
                                               Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        // 将职位数据根据生效日期是历史职位、当前职位、未来职位进行分组
        List<DynamicObject> previousPositions = new ArrayList<>(16);
        List<DynamicObject> currentPositions = new ArrayList<>(16);
        List<DynamicObject> futurePositions = new ArrayList<>(16);
        resolvePositionGroup(positions, previousPositions, currentPositions, futurePositions, 1020L);
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        // 历史的
        if (!CollectionUtils.isEmpty(previousPositions)) {
            DynamicObject[] previousResult =
                doModifyPositions(new PreviousPositionServiceApplication(), previousPositions,
                    reportRelationEntryEntity);
            result.addAll(Arrays.asList(previousResult));
        }
        // 当前的
        if (!CollectionUtils.isEmpty(currentPositions)) {
            DynamicObject[] currentResult =
                doModifyPositions(new PositionServiceApplicationImpl(), currentPositions, reportRelationEntryEntity);
            result.addAll(Arrays.asList(currentResult));
        }
        // 未来的
        if (!CollectionUtils.isEmpty(futurePositions)) {
            DynamicObject[] futureResult =
                doModifyPositions(new FuturePositionServiceApplication(), futurePositions, reportRelationEntryEntity);
            result.addAll(Arrays.asList(futureResult));
        }
        return result;
    }

    /**
     * 批量异动职位
     * （1）根据当前日期分类职位，然后分别异动；
     * （2）保存职位单据
     */
    public void batchChangePosition(DynamicObject[] positionBills) {
        // 判断空
        if (ArrayUtils.isEmpty(positionBills)) {
            return;
        }
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPositionForModify(positionBills);
        // 将职位数据根据生效日期是历史职位、当前职位、未来职位进行分组
        List<DynamicObject> newDynamicObjects = changePosition(positions);
        List<DynamicObject> newPositionBills = PositionServiceHelper.transferPositionToPositionBill(newDynamicObjects);
        savePositionBill(newPositionBills.toArray(new DynamicObject[0]));
    }

    /**
     * 批量异动职位，并将新版本id回填到职位单据的hisnewversion字段
     */
    public void batchChangePositionBill(DynamicObject[] positionBills) {
        // 判断空
        if (ArrayUtils.isEmpty(positionBills)) {
            return;
        }
        // Sized to the batch. It is handed empty to the conversion helper and afterwards read by
        // each result's boid to find the bill that result came from.
        Map<Long, DynamicObject> positionBillMap = new HashMap<>(positionBills.length);
        List<DynamicObject> positions =
            PositionServiceHelper.transferPositionBillToPositionForModify(positionBills, positionBillMap);
        List<DynamicObject> newDynamicObjects = changePosition(positions);
        List<DynamicObject> newPositionBills = Lists.newArrayListWithExpectedSize(positions.size());
        for (DynamicObject newDynamicObject : newDynamicObjects) {
            DynamicObject positionbill = positionBillMap.get(newDynamicObject.getLong("boid"));
            // Results with no matching bill are skipped, so they are neither stamped nor saved.
            if (positionbill == null) {
                continue;
            }
            // The input bill itself is updated and saved, unlike batchChangePosition, which saves
            // bills rebuilt from the results.
            positionbill.set("hisnewversion", newDynamicObject.getLong("id"));
            newPositionBills.add(positionbill);
        }
        savePositionBill(newPositionBills.toArray(new DynamicObject[0]));
    }

    /**
     * Shares the 1020 change type with modify and passes no report relation entries to the
     * services.
     */
    private List<DynamicObject> changePosition(List<DynamicObject> positions) {
        // 将职位根据生效日期是历史职位、当前职位、未来职位进行分组
        List<DynamicObject> previousPositions = new ArrayList<>(16);
        List<DynamicObject> currentPositions = new ArrayList<>(16);
        List<DynamicObject> futurePositions = new ArrayList<>(16);
        resolvePositionGroup(positions, previousPositions, currentPositions, futurePositions, 1020L);
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        // 历史
        if (!CollectionUtils.isEmpty(previousPositions)) {
            DynamicObject[] previousResult =
                doChangePosition(new PreviousPositionServiceApplication(), previousPositions);
            result.addAll(Arrays.asList(previousResult));
        }
        // 当前的
        if (!CollectionUtils.isEmpty(currentPositions)) {
            DynamicObject[] currentResult = doChangePosition(new PositionServiceApplicationImpl(), currentPositions);
            result.addAll(Arrays.asList(currentResult));
        }
        // 未来的
        if (!CollectionUtils.isEmpty(futurePositions)) {
            DynamicObject[] futureResult = doChangePosition(new FuturePositionServiceApplication(), futurePositions);
            result.addAll(Arrays.asList(futureResult));
        }
        return result;
    }

    /**
     * 批量职位关系异动
     * 根据当前日期分类职位，然后分别进行关系异动
     */
    public void batchChangePositionRelation(DynamicObject[] positionBills) {
        // An empty array yields three empty groups, so no service is called. Unlike the other
        // batch methods, no bills are saved here afterwards.
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPositionForModify(positionBills);
        // 汇报关系单据体
        Map<String, DynamicObjectCollection> reportRelationEntryEntity =
            this.reportRelationEntryEntity(positionBills);
        // 将职位数据根据生效日期是历史职位、当前职位、未来职位进行分组
        List<DynamicObject> previousPositions = new ArrayList<>(16);
        List<DynamicObject> currentPositions = new ArrayList<>(16);
        List<DynamicObject> futurePositions = new ArrayList<>(16);
        resolvePositionGroup(positions, previousPositions, currentPositions, futurePositions, 1030L);
        // 历史
        if (!CollectionUtils.isEmpty(previousPositions)) {
            doChangePositionRelation(new PreviousPositionServiceApplication(), previousPositions,
                reportRelationEntryEntity);
        }
        // 当前的
        if (!CollectionUtils.isEmpty(currentPositions)) {
            doChangePositionRelation(new PositionServiceApplicationImpl(), currentPositions, reportRelationEntryEntity);
        }
        // 未来的
        if (!CollectionUtils.isEmpty(futurePositions)) {
            doChangePositionRelation(new FuturePositionServiceApplication(), futurePositions,
                reportRelationEntryEntity);
        }
    }

    private Map<String, Object> doSavePositions(IPositionServiceApplication positionServiceApplication,
                                                List<DynamicObject> positions,
                                                Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        return positionServiceApplication.savePosition(positions, reportRelationEntryEntity);
    }

    private DynamicObject[] doModifyPositions(IPositionServiceApplication positionServiceApplication,
                                              List<DynamicObject> positions,
                                              Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        return positionServiceApplication.modifyPosition(positions, reportRelationEntryEntity);
    }

    private DynamicObject[] doChangePosition(IPositionServiceApplication positionServiceApplication,
                                             List<DynamicObject> positions) {
        return positionServiceApplication.changePosition(positions, true);
    }

    private void doChangePositionRelation(IPositionServiceApplication positionServiceApplication,
                                          List<DynamicObject> positions,
                                          Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        positionServiceApplication.changePositionRelation(positions, reportRelationEntryEntity);
    }

    /**
     * Keys each bill's entryentity collection by the bill number. Bills with a null or empty
     * collection are left out, and when two bills share a number the later one replaces the
     * earlier.
     */
    private Map<String, DynamicObjectCollection> reportRelationEntryEntity(DynamicObject[] positionBills) {
        // 汇报关系单据体
        Map<String, DynamicObjectCollection> reportRelationEntryEntity =
            Maps.newHashMapWithExpectedSize(positionBills.length);
        Arrays.stream(positionBills).forEach(positionBill -> {
            DynamicObjectCollection entryEntity = positionBill.getDynamicObjectCollection("entryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                reportRelationEntryEntity.put(positionBill.getString("number"), entryEntity);
            }
        });
        return reportRelationEntryEntity;
    }

    private void handlePositionBill(DynamicObject[] positionBills, Map<Long, Long> hisVersionResponse,
                                    Map<Long, DynamicObject> workRoleMap) {
        Arrays.stream(positionBills).forEach(positionBill -> {
            // Both lookups use the bill id. A missing key writes null into the field, clearing any
            // earlier value.
            positionBill.set("workrole", workRoleMap.get(positionBill.getLong("id")));
            positionBill.set("hisnewversion", hisVersionResponse.get(positionBill.getLong("id")));
        });
    }

    private Map<Long, Long> buildBoIdAndHisVersionIdMap(List<DynamicObject> hisVersions) {
        Map<Long, Long> boIdAndHisVersionIdMap = Maps.newHashMapWithExpectedSize(hisVersions.size());
        for (DynamicObject hisVersion : hisVersions) {
            // Only non-current versions are kept, keyed by boid. If several share a boid, the last
            // one in the list wins.
            if (!hisVersion.getBoolean("iscurrentversion")) {
                boIdAndHisVersionIdMap.put(hisVersion.getLong("boid"), hisVersion.getLong("id"));
            }
        }
        return boIdAndHisVersionIdMap;
    }

    private void savePositionBill(DynamicObject[] positionBills) {
        // All bill saves in this class go through here, against the homs_positionbill entity.
        HRBaseServiceHelper positionBillServiceHelper = new HRBaseServiceHelper("homs_positionbill");
        positionBillServiceHelper.save(positionBills);
    }

    private void resolvePositionGroup(List<DynamicObject> positions, List<DynamicObject> previousPositions,
                                      List<DynamicObject> currentPositions, List<DynamicObject> futurePositions,
                                      long changeType) {
        // One date is fetched for the whole batch, so every position is compared against the same
        // moment.
        Date currentDate = PositionUtils.getCurrentDate();
        for (DynamicObject position : positions) {
            // 异动类型
            position.set("changetype", changeType);
            // bsed after the current date means future, before it means previous, and exact
            // equality of the two Date values means current. For example, if the current date is
            // the first of a month and bsed is the second, the position goes to the future list.
            if (currentDate.before(position.getDate("bsed"))) {
                futurePositions.add(position);
            } else if (currentDate.after(position.getDate("bsed"))) {
                previousPositions.add(position);
            } else {
                currentPositions.add(position);
            }
        }
    }

}
