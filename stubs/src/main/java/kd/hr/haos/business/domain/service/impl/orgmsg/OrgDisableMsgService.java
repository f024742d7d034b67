// Stand-in for the sibling org module's message about disabled orgs: recorded as haos_orgchangemsg rows of msgtype "disable".
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgDisableMsgService extends CommonOrgMsgService {
    public OrgDisableMsgService() {
        super("disable");
    }
}
