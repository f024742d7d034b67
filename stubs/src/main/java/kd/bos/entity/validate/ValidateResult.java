// Stand-in for the platform's result of one validator: the errors it reported, and the data entities they concern.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Set<Object> refused = Collections.newSetFromMap(new IdentityHashMap<>());

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    /** The data entities an error was reported for (null: the whole operation), for the operation host. */
    public Set<Object> getRefused() {
        return refused;
    }
}
