// Stand-in for the sibling org module's message about orgs whose belonging company changed: recorded as haos_orgchangemsg rows of msgtype "companychange".
package kd.hr.haos.business.domain.service.impl.orgmsg;

import kd.bos.dataentity.entity.DynamicObject;

public class CompanychangeMsgService extends CommonOrgMsgService {
    public CompanychangeMsgService() {
        super("companychange");
    }

    /** The company before and after, as the effect step put them on the row. */
    @Override
    protected void addDetails(DynamicObject msg, DynamicObject row) {
        msg.set("beforecompanyid", row.getString("beforecompanyid"));
        msg.set("aftercompanyid", row.getString("aftercompanyid"));
    }
}
