/*
 * Checks that the base-data values chosen on the rows of a batch bill's add, info, parent and
 * disable entries are consistent with the business unit of the bill's organization. check gathers
 * those four entry collections and queries the cooperation relation rows for the same row ids. It
 * passes both to a BaseDataWithBusinessUnitCheck builder together with three lookup maps and
 * returns the builder's result list.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 基础数据与业务单元组织关系一致性校验
 */
public class OrgBatchBaseDataWithBuCheckServiceImpl implements IOrgBatchBillCheckService {
    //基础数据属性与标识
    public static Map<String,String> type2EntityType = new HashMap<String, String>(){{
        // Keys are row property paths; values are the base-data entity numbers each property's
        // value is checked against. The same keys appear in resourceMap and descriptionMap, so a
        // property added here needs entries in both.
        this.put("adminorgtype","haos_adminorgtype");
        this.put("adminorglayer","haos_adminorglayer");
        this.put("adminorgfunction","haos_adminorgfunction");
        this.put("safelevel","haos_safelevel");
        this.put("safetype","haos_safetype");
        this.put("companytype","haos_companytype");
        this.put("departmenttype","haos_departmenttype");
        this.put("changereason","haos_orgchangereason");
        this.put("changescene","haos_changescene");
        this.put("corporateorg","hbss_lawentity");
        this.put("cooprelentryentity.coopreltyp","haos_teamcoopreltype");
    }};


    //基础数据标识与提示语
    public static Map<String,String> resourceMap = new HashMap<String, String>(){{
        // Message resource ids for each property, keyed like type2EntityType.
        this.put("adminorgtype","OrgBaseDataCheck_1");
        this.put("adminorglayer","OrgBaseDataCheck_2");
        this.put("adminorgfunction","OrgBaseDataCheck_3");
        this.put("safelevel","OrgBaseDataCheck_4");
        this.put("safetype","OrgBaseDataCheck_5");
        this.put("companytype","OrgBaseDataCheck_6");
        this.put("departmenttype","OrgBaseDataCheck_7");
        this.put("changereason","OrgBaseDataCheck_8");
        this.put("changescene","OrgBaseDataCheck_9");
        this.put("corporateorg","OrgBaseDataCheck_10");
        this.put("cooprelentryentity.coopreltyp","OrgBaseDataCheck_11");
    }};

    //标识与描述
    public static Map<String,String> descriptionMap = new HashMap<String, String>(){{
        // Readable names for each property, keyed like type2EntityType.
        this.put("adminorgtype","行政组织类型");
        this.put("adminorglayer","行政组织层级");
        this.put("adminorgfunction","行政组织职能");
        this.put("safelevel","保密等级");
        this.put("safetype","保密类型");
        this.put("companytype","公司类型");
        this.put("departmenttype","部门类型");
        this.put("changereason","变动原因");
        this.put("changescene","变动场景");
        this.put("corporateorg","法律实体");
        this.put("cooprelentryentity.coopreltyp","协作类型");
    }};

    /**
     * Fixed entry order; orgCheck keeps this order when handed to the builder.
     */
    private static List<String> entryEntities = Arrays.asList("entryentity_add","entryentity_info","entryentity_parent","entryentity_disable");

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Organization id and name come from the bill header, not from the rows.
        long orgId= targetObject.getLong("org.id");
        String orgName = targetObject.getString("org.name");
        List<DynamicObjectCollection> orgCheck = entryEntities.stream().map(targetObject::getDynamicObjectCollection).collect(Collectors.toList());

        // Row ids from all four entries are flattened into one in filter, so a single query loads
        // the cooperation relation type and team of every checked row.
        DynamicObject[] entryOrgs = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("cooprelentryentity.coopreltyp, cooprelentryentity.cooporgteam", new QFilter[]{new QFilter("id", "in", orgCheck.stream().flatMap(Collection::stream).map(dy -> dy.getLong("id")).collect(Collectors.toList()))});

        // The checker is built, run and read in one chain, so each call creates a fresh checker;
        // systemType and entryEntityName are fixed values passed alongside the maps.
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(orgName)
                .orgId(orgId)
                .coopRelEntry(entryOrgs)
                .systemType("odc-homs-business")
                .entryEntityName("cooprelentryentity")
                .addAllCheckDynamicCollectionObject(orgCheck)
                .metaPropToDescription(descriptionMap)
                .metaPropToEntityType(type2EntityType)
                .metaPropToResourceId(resourceMap)
                .build().check().getResult();
    }
}
