/*
 * Holds the string codes for the add, change and disable operations.
 */
package kd.hr.homs.business.service.orgbatch;

/**
 * @Description 操作类型常量
 */
public interface OrgBatchBillOperationTpye {

    String add = "add";

    String change = "change";

    String disable = "disable";


}
