/*
 * Customises the lookup (F7) pickers on the position bill edit form. registerListener wires the
 * reporttype lookup to this class and hands the other fields to shared utilities. beforeF7Select
 * then narrows each lookup by field name. The shared business-unit utility runs first and may
 * cancel the event. Only when it does not does the method rename the capture, add field-specific
 * filters, and send any other field to the job level/grade range utility.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeUtil;
import kd.hrmp.hbpm.business.utils.PositionBuUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.WorkRolesConstants;

public class PositionBillF7Edit extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 编辑页面需要注册F7的字段
        List<String> registerDataColl = Arrays.asList("adminorg", "parent", "targetworkrole", "city", "changedesc", "positiontype", "group", "keyposition", "positionclassify", "workplace", "deputytype");
        // Batch fill is turned off for reporttype, and this class listens to its lookup directly,
        // because reporttype is not in the list handed to PositionBuUtil below.
        BasedataEdit reportTypeEdit = getView().getControl("reporttype");
        reportTypeEdit.setF7BatchFill(false);
        reportTypeEdit.addBeforeF7SelectListener(this);
        JobLevelGradeRangeUtil.getInstance().registerListener(this.getView(),this,this);
        PositionBuUtil.getInstance().registerF7Listener(this.getView(), registerDataColl,this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // This list differs from the registration list. It adds reporttype and leaves out
        // adminorg, parent, targetworkrole and city.
        List<String> registerDataColl = Arrays.asList("changedesc", "positiontype", "group", "keyposition", "positionclassify", "workplace", "deputytype","reporttype");
        PositionBuUtil.getInstance().beforeF7Select(beforeF7SelectEvent, this.getModel(), this.getView(),registerDataColl);
        // If the business-unit handling cancelled the lookup, no further filters are applied.
        if (beforeF7SelectEvent.isCancel()) {
            return;
        }
        PositionUtils.reNameF7Capture("homs_positionbill",",parent,job,",beforeF7SelectEvent);
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (HRStringUtils.equals(property.getName(), "reporttype")){
            // 汇报关系类型：排除id为1010的类型，并按组织团队类型1010过滤
            QFilter qFilter = new QFilter("id","!=", 1010);
            QFilter orgteamFilter = new QFilter("orgteamtype.fbasedataid", "=", 1010);
            List<QFilter> customQFilters = new ArrayList<>();
            customQFilters.add(qFilter);
            customQFilters.add(orgteamFilter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
        } else if (HRStringUtils.equals(property.getName(), "city")) {
            //所在城市
            DynamicObject countryregion = (DynamicObject) this.getModel().getValue("countryregion");
            // When no country/region has been chosen yet, no filter is set here, so the city
            // lookup is not limited by country.
            if (! ObjectUtils.isEmpty(countryregion)) {
                QFilter qFilter = new QFilter("country.id", "=", countryregion.getLong("id"));
                List<QFilter> customQFilters = new ArrayList<>();
                customQFilters.add(qFilter);
                beforeF7SelectEvent.setCustomQFilters(customQFilters);
            }
        }else if (HRStringUtils.equals(property.getName(), "targetworkrole")) {
            // Work roles whose source type equals the standard-position constant are left out.
            QFilter qFilter = new QFilter("rolesourcetype.id", "!=", WorkRolesConstants.ROLE_SOURCE_TYPE_STDPOS);
            List<QFilter> customQFilters = new ArrayList<>();
            customQFilters.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
        }else {
            // Every field not matched above falls through to the job level/grade range utility,
            // including the business-unit fields handled earlier such as changedesc.
            JobLevelGradeRangeUtil.getInstance().beforeF7Select(beforeF7SelectEvent, this.getModel(), this.getView());
        }
    }
}
