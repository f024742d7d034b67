// Stand-in for the platform's validator base: the data entities of the operation, and the messages it reports.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateContext validateContext = new ValidateContext();
    private final ValidateResult validateResult = new ValidateResult();
    private boolean addBillNoForContent = true;

    public void validate() {
    }

    /** Called by the host before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, String operationName,
                           OperateOption option, ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.validateContext = validateContext;
        validateContext.getValidateResults().add(validateResult);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.FatalError);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(entityKey, level, dataEntity == null ? null : dataEntity.getBillPkId());
        String billNo = dataEntity == null ? null : dataEntity.getBillNo();
        info.setMessage(addBillNoForContent && billNo != null && !billNo.isEmpty() ? billNo + "：" + message : message);
        validateResult.addErrorInfo(info);
        validateResult.getRefused().add(dataEntity == null ? null : dataEntity.getDataEntity());
    }
}
