// Stand-in for the sibling org module's message about new orgs: recorded as haos_orgchangemsg rows of msgtype "add".
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgAddMsgService extends CommonOrgMsgService {
    public OrgAddMsgService() {
        super("add");
    }
}
