/*
 * Scheduled task that removes orphaned organisation change entries and the admin-org data hanging
 * off them. It first collects entries whose bill header row is gone, whose change type is 1010 and
 * that are at least 24 hours old. It then looks up the ids of company, department, group,
 * sort-code and structure records tied to those entries' admin orgs. Finally it deletes the
 * entries, the admin-org detail rows and those looked-up records in one transaction. A failure
 * rolls the deletes back and is only logged, not rethrown.
 */
package kd.hr.homs.business.service.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DeleteRedundanceTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DeleteRedundanceTask.class);
    private static final String ID = "id";
    private static final String ADMINORG = "adminorg";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //查询表头已不存在的单据分录行
        List<OrgchgbillentryDto> orgchgbillentryDtoList = queryFidAndAdminOrgId();
        // Each helper targets one entity by name. The query and delete calls below go through
        // these helpers.
        HRBaseServiceHelper homsOrgBatchChgBillEntry = new HRBaseServiceHelper("homs_batchorgentity");

        HRBaseServiceHelper homsAdminOrgDetail = new HRBaseServiceHelper("haos_adminorgdetail");
        HRBaseServiceHelper homsAdminOrgCompany = new HRBaseServiceHelper("haos_adminorgcompany");
        HRBaseServiceHelper homsOrgSortCode = new HRBaseServiceHelper("haos_orgsortcode");
        HRBaseServiceHelper homsAdminOrgDepartment = new HRBaseServiceHelper("haos_adminorgdepartment");
        HRBaseServiceHelper homsAdminOrgGroup = new HRBaseServiceHelper("haos_adminorggroup");
        HRBaseServiceHelper homsAdminOrgStruct = new HRBaseServiceHelper("haos_adminorgstruct");
        // The two arrays are parallel: index i holds an entry id and the admin org id read from
        // the same row.
        Long[] fentryidArray = new Long[orgchgbillentryDtoList.size()];
        Long[] fadminOrgArray = new Long[orgchgbillentryDtoList.size()];
        for (int i = 0; i < orgchgbillentryDtoList.size(); i++) {
            fentryidArray[i] = orgchgbillentryDtoList.get(i).getEntryId();
            fadminOrgArray[i] = orgchgbillentryDtoList.get(i).getAdminorgId();
        }
        // 获取组织分录行对应的关联数据对象，并根据id数组删除
        DynamicObject[] homsAdminOrgDynamicObject = homsAdminOrgCompany.query(ID, new QFilter[]{new QFilter(ADMINORG, "in",
                fadminOrgArray)});
        // All lookups finish before the transaction opens, so the deletes below act on ids
        // captured at this point.
        DynamicObject[] homsOrgDepartmentDynamicObject = homsAdminOrgDepartment.query(ID, new QFilter[]{new QFilter(ADMINORG,
                "in", fadminOrgArray)});
        DynamicObject[] homsOrgGroupDynamicObject = homsAdminOrgGroup.query(ID, new QFilter[]{new QFilter(ADMINORG, "in",
                fadminOrgArray)});
        DynamicObject[] homsOrgSortDynamicObject = homsOrgSortCode.query(ID, new QFilter[]{new QFilter(ADMINORG, "in",
                fadminOrgArray)});
        DynamicObject[] homsAdminOrgStructDynamicObject = homsAdminOrgStruct.query(ID, new QFilter[]{new QFilter(ADMINORG, "in",
                fadminOrgArray)});

        // TX.required scopes all seven deletes to one transaction. A failure in any of them rolls
        // back the earlier ones too.
        try (TXHandle txHandle = TX.required()){
            try {
                // 删除数据过程
                homsOrgBatchChgBillEntry.delete(fentryidArray);
                // The admin org ids themselves are passed as the ids of the detail records to
                // delete.
                homsAdminOrgDetail.delete(fadminOrgArray);
                homsAdminOrgCompany.delete(getIdList(homsAdminOrgDynamicObject));
                homsOrgSortCode.delete(getIdList(homsOrgSortDynamicObject));
                homsAdminOrgDepartment.delete(getIdList(homsOrgDepartmentDynamicObject));
                homsAdminOrgGroup.delete(getIdList(homsOrgGroupDynamicObject));
                homsAdminOrgStruct.delete(getIdList(homsAdminOrgStructDynamicObject));
            } catch (Exception e) {
                logger.error("清理单据类型为2且没有单据编号的单据及其分录任务失败");
                logger.error(e.toString());
                // The exception is swallowed after marking rollback, so the scheduler does not see
                // this run as failed.
                txHandle.markRollback();
            }
        }
    }


    /**
     * 查询表头已不存在且创建超过24小时的单据分录
     * @return 分录id与行政组织id集合
     */
    private List<OrgchgbillentryDto> queryFidAndAdminOrgId() {
        // 查询创建时间距当前时间点已超过24小时的数据
        Timestamp currentTime = new Timestamp(HRDateTimeUtils.addHour(new Date(), -24).getTime());
        List<OrgchgbillentryDto> result = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select e.fadminorgid,e.fentryid from t_homs_orgchgbillentry e ");
        // The left join plus the null check on b.fid keeps only entries with no matching bill
        // header row.
        sb.append("left join t_homs_orgchgbill b on e.fid = b.fid " );
        sb.append("where b.fid is null " );
        sb.append("and e.fchangetypeid = 1010 " );
        sb.append("and e.fcreatetime <= ?");

        // The dataset is read from the haos route and closed by try-with-resources once iteration
        // ends.
        try (DataSet ds = HRDBUtil.queryDataSet("queryFidAndAdminOrgId", new DBRoute("haos"),
                sb.toString(),new Object[]{currentTime})) {
            for (Row data : ds) {
                OrgchgbillentryDto orgchgbillentryDto = new OrgchgbillentryDto();
                orgchgbillentryDto.setEntryId(data.getLong("fentryid"));
                orgchgbillentryDto.setAdminorgId(data.getLong("fadminorgid"));
                result.add(orgchgbillentryDto);
            }
        }
        return result;
    }

    /**
     * 获取id列表
     * @param dynamicObjects 动态对象（数组）
     * @return id列表
     */
    private Long[] getIdList(DynamicObject[] dynamicObjects) {
        // One id is read per object, in input order. An empty input yields an empty array.
        Long[] idArray = new Long[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            idArray[i] = dynamicObjects[i].getLong(ID);
        }
        return idArray;
    }
}
