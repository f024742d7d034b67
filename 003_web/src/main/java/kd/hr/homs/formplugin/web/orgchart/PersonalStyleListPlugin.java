/*
 * Hides the baritemap bar item of the personal style list when its parent view is a bos_listf7
 * form.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PersonalStyleListPlugin extends HRDataBaseList {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        // A view opened without a parent keeps the item visible.
        if (parentView != null && HRStringUtils.equals("bos_listf7", parentView.getFormShowParameter().getFormId())) {
            this.getView().setVisible(false,"baritemap");
        }

    }

}
