/*
 * Before each imported row is applied, passes the form's current data entity and that row's raw
 * source map to the job level/grade range utility.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeUtil;

/**
 * 岗位编辑插件：导入数据前处理职级职等范围
 */
public class PositionEdit extends HRDataBaseEdit {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        // The base import handling runs first, so the utility sees the entity after it.
        super.beforeImportData(args);
        Map<String, Object> sourceData = args.getSourceData();
        DynamicObject dy = this.getModel().getDataEntity();
        JobLevelGradeRangeUtil.getInstance().beforeImportData(dy,sourceData);
    }


}
