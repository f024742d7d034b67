// Stand-in for the sibling org module's message about orgs moved under another parent: recorded as haos_orgchangemsg rows of msgtype "parentchange".
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgParentChangeMsgService extends CommonOrgMsgService {
    public OrgParentChangeMsgService() {
        super("parentchange");
    }
}
