// Stand-in for the sibling org module's four-layer org types, keyed by org type standard id; any other standard is OTHER.
package kd.hr.haos.common.constants.masterdata;

public enum AdminOrgType {
    GROUP(1010L),
    COMPANY(1020L),
    REGION(1030L),
    DEPARTMENT(1040L),
    /** Every standard outside the four layers (callers' switches match no case for it). */
    OTHER(0L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static AdminOrgType getById(Long id) {
        for (AdminOrgType type : values()) {
            if (id != null && type != OTHER && type.id == id) {
                return type;
            }
        }
        return OTHER;
    }
}
