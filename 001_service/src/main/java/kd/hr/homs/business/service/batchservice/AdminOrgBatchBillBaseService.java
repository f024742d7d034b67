/*
 * Serves as a base for services bound to one form view of the batch org change bill: the
 * constructor keeps the view and takes its model once, so subclasses read both through the
 * getters.
 */
package kd.hr.homs.business.service.batchservice;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.homs.common.constants.batchchg.AdminOrgBatchBillConstants;

public class AdminOrgBatchBillBaseService implements HRBaseConstants, AdminOrgBatchBillConstants{

	private IFormView view;
	
	private IDataModel model;
	
	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return model;
	}

	public AdminOrgBatchBillBaseService(IFormView view) {
        this.view = view;
        this.model = this.view.getModel();
    }
}
