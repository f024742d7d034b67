// Stand-in for the HR upgrade prompt helper: marks each prompt id as updated in the store (hbp_updateprompt).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;

public class UpdatePromptHelper {
    public static UpgradeResult updatePrompt(List<Long> promptIds) {
        for (Long id : promptIds) {
            DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("hbp_updateprompt");
            prompt.set("id", id);
            prompt.set("updated", Boolean.TRUE);
            DataStore.save(prompt);
        }
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(promptIds.size() + " prompts updated");
        return result;
    }
}
