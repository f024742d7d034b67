// Stand-in for the platform's operation message contract.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getErrorCode();

    ErrorLevel getLevel();

    Object getPkValue();

    String getMessage();
}
