// Stand-in for the platform's results of all validators of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void add(ValidateResult result) {
        results.add(result);
    }

    /** The results that hold at least one error. */
    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> errors = new ArrayList<>();
        for (ValidateResult r : results) {
            if (!r.getAllErrorInfo().isEmpty()) {
                errors.add(r);
            }
        }
        return errors;
    }
}
