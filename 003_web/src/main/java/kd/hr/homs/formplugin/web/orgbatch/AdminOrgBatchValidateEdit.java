/*
 * Before save, saveandnew or submit, passes context from the owning batch change bill to the
 * operation as option variables: the bill id, its effective date, the ids of organizations the
 * bill disables, and an import flag. The bill is looked for in the parent view or, failing that,
 * the grandparent view.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class AdminOrgBatchValidateEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(AdminOrgBatchValidateEdit.class);


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey) || "saveandnew".equals(operateKey) || "submit".equals(operateKey)) {
            FormOperate source = ((FormOperate) args.getSource());
            OperateOption option = source.getOption();

            //父页面不是调组织单homs_orgbatchchgbill时，取父页面的父页面
            IFormView parentView = this.getView().getParentView();
            // Only one extra level is tried; if the grandparent is missing, the null branch below
            // sends billId "0" and no date or disable list.
            if (parentView != null && !parentView.getEntityId().contains("homs_orgbatchchgbill")) {
                parentView = this.getView().getParentView().getParentView();
            }
            if (parentView == null) {
                option.setVariableValue("billId","0");
            } else {
                DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                option.setVariableValue("billId", dataEntity.getLong("id") + "");
                Date effdt = dataEntity.getDate("effdt");
                // A bill with no effective date yet falls back to the current date.
                effdt = effdt == null ? new Date() : effdt;
                option.setVariableValue("effdt", HRDateTimeUtils.format(effdt));
                //查找对应单据的停用行政组织id列表
                DynamicObjectCollection disable = dataEntity.getDynamicObjectCollection("entryentity_disable");
                List<Long> disableIds = Lists.newArrayListWithCapacity(disable.size());
                for (DynamicObject dynamicObject : disable) {
                    // Collects the boid of each disabled organization; two rows with boids 101 and
                    // 102 are sent as the JSON array [101,102].
                    disableIds.add(dynamicObject.getLong("disable_adminorg.boid"));
                }
                option.setVariableValue("disableOrgIds", JSONObject.toJSONString(disableIds));
            }
            // Set on every one of these three operations, whether or not a bill was found.
            option.setVariableValue("isImport", String.valueOf(Boolean.FALSE));
        }


    }

}
