// Stand-in for the HR core bill validator base.
package kd.hr.hbp.opplugin.validator;

public abstract class HRCoreBaseBillValidator extends HRDataBaseValidator {
}
