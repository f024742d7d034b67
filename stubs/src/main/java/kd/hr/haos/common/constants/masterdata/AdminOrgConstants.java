// Stand-in for the sibling org module's admin org constants: how an org's belonging company changed in a version.
package kd.hr.haos.common.constants.masterdata;

public interface AdminOrgConstants {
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
