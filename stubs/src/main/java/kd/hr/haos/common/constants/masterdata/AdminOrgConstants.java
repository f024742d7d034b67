// Stand-in for the sibling org module's admin org constants: how an org's belonging company changed in a version, and the limits of sort index and depth.
package kd.hr.haos.common.constants.masterdata;

public interface AdminOrgConstants {
    /** The largest sort index of an org among its siblings. */
    int MAX_INDEX = 99999;

    /** The deepest an org tree goes. */
    int MAX_ORG_LEVEL = 100;

    enum CompanyChangeType {
        NO_CHANGE("0"),
        SELF_CHANGE("1"),
        FOLLOW_CHANGE("2");

        private final String code;

        CompanyChangeType(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
