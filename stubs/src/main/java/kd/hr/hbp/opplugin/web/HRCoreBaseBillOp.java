// Stand-in for the HR core bill operation plug-in base.
package kd.hr.hbp.opplugin.web;

public class HRCoreBaseBillOp extends HRDataBaseOp {
}
