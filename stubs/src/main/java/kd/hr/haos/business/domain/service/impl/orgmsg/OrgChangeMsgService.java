// Stand-in for the sibling org module's message about orgs whose information changed or that were enabled again: recorded as haos_orgchangemsg rows of msgtype "change".
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgChangeMsgService extends CommonOrgMsgService {
    public OrgChangeMsgService() {
        super("change");
    }
}
