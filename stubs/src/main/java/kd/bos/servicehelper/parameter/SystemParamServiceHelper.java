// Stand-in for the platform's system parameter service: reads the app parameters kept by standin.AppParams.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import standin.AppParams;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        return AppParams.of(appParam.getAppId(), appParam.getOrgId()).get(name);
    }

    /** The parameters of each org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), AppParams.of(appParam.getAppId(), orgId));
        }
        return result;
    }
}
