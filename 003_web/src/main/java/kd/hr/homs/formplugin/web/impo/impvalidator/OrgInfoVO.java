/*
 * Serializable pair of a DynamicObject and a bill number, with plain getters and setters and no
 * checks.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgInfoVO implements Serializable {
    private static final long serialVersionUID = 6138144846920744164L;
	private DynamicObject dy;
	private String billNo;

	/**
	 * Stores both values exactly as given, including null.
	 */
	public OrgInfoVO(DynamicObject dy, String billNo) {
		this.billNo = billNo;
		this.dy = dy;
	}

	public DynamicObject getDy() {
		return dy;
	}

	public void setDy(DynamicObject dy) {
		this.dy = dy;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}


}
