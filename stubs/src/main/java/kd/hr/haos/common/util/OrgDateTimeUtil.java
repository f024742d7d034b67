// Stand-in for the sibling org module's date constants: the open end of a version (2999-12-31).
package kd.hr.haos.common.util;

import java.util.Date;

import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;

public class OrgDateTimeUtil {
    public static final Date BSLED = HisEffDateCommonService.getInstance().getDate2999(null);
}
