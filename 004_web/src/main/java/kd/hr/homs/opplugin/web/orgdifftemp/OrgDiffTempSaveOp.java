/*
 * Saves temporary organization rows and pushes parent changes into organization structures. Before
 * touching the entities, it reads each row's stored parent from the database. Each entity then
 * gets its company area from the chosen city's country and is flagged as changed. Its id, stored
 * parent and current parent are collected into one bean per row. The helper turns those beans into
 * changed structure objects, which are written only when there are any.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;
import kd.hr.homs.business.service.orgdifftemp.bean.OrgTempBean;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempSaveValidator;

public class OrgDiffTempSaveOp extends HRCoreBaseBillOp implements OrgDiffTempConstants {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgDiffTempSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(Arrays.asList("status", "enable", "parent", "ischange", "org", "adminorgtype", "corporateorg", "adminorglayer", "adminorgfunction", "companytype", "departmenttype", "safelevel", "safetype", "workplace"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        List<OrgTempBean> orgTempList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // 原上级组织，用于同步新增组织关系
        Map<Long, Long> id4OldParentIdMap = getId4OldParentIdMap(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            setCompanyArea(dataEntity);
            // Every saved row is marked changed, whether or not its parent moved.
            dataEntity.set("ischange","1");
            assembleOrgTempList(orgTempList, id4OldParentIdMap, dataEntity);
        }

        DynamicObject[] structArrays = SynPlatform2HrHelper.getChangedStructs(orgTempList);
        // Skips the update call when the helper reports no changed structures or returns null.
        if (structArrays != null && structArrays.length > 0) {
            SaveServiceHelper.update(structArrays);
        }

    }

    private void assembleOrgTempList(List<OrgTempBean> orgTempList, Map<Long, Long> id4OldParentIdMap, DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        // Null when the id has no stored row yet, so the bean then carries no old parent.
        Long oldParentOrgId = id4OldParentIdMap.get(id);
        long curParentOrgId = dataEntity.getLong("parentorg.id");

        OrgTempBean orgTempBean = new OrgTempBean(id, oldParentOrgId, curParentOrgId);
        orgTempList.add(orgTempBean);
    }

    private Map<Long, Long> getId4OldParentIdMap(DynamicObject[] dataEntities) {
        Set<Long> idSet = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());

        HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        QFilter idFilter = new QFilter("id", "in", idSet);
        DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, parentorg", new QFilter[]{idFilter});

        // For example, stored row 100 with parent 7, now edited to parent 9, maps 100→7, and
        // assembleOrgTempList builds the bean (100, 7, 9).
        Map<Long, Long> id4OldParentIdMap = Arrays.stream(orgDiffTempDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("parentorg.id")));
        return id4OldParentIdMap;

    }

    private void setCompanyArea(DynamicObject dataEntity) {
        DynamicObject cityDyn = dataEntity.getDynamicObject("city");
        // Company area is left as it was when no city is set.
        if (Objects.nonNull(cityDyn)) {
            long countryId = cityDyn.getLong("country.id");
            dataEntity.set("companyarea", countryId);
        }
    }

}
