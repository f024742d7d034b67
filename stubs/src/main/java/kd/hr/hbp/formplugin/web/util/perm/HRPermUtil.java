// Stand-in for the HR permission utility: the app a form was opened from, as its show parameter names it.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public class HRPermUtil {
    /** The entry app of the shown form: the app set on its show parameter, or null when none was set. */
    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        return showParameter == null ? null : showParameter.getAppId();
    }
}
