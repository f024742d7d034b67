/*
 * Fills the tips list's entry grid with the number and name pairs handed over by the opening form,
 * so each bill that failed to change its organization gets one row; the placeholder first row is
 * removed before the new rows go in.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 调组织不成功的单据异常提示列表
 *
 */
public class AdminOrgBatchBillListTipsPlugin extends HRDataBaseList {


        @Override
        public void beforeBindData(EventObject e) {
            // 删除分录首行示例数据，用于新增提示信息
            getModel().deleteEntryRows("entryentity", new int[]{0});

            // Expects a list of maps keyed "number" and "name"; each map becomes one grid row.
            List<Map<String, String>> nameAndNumber = (List<Map<String, String>>)getView().getFormShowParameter().getCustomParam("nameAndNumber");

            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Rows are created in bulk between beginInit and endInit; the column order given to
            // the setter must match the value order in each addRow array.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("number");
            vs.addField("name");
            nameAndNumber.forEach(infoMap->{
                vs.addRow( new Object[]{infoMap.get("number"),infoMap.get("name")});
            });
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            // Refreshes the entry grid on the client so the rows added during init are shown.
            this.getView().updateView("entryentity");
        }
}
