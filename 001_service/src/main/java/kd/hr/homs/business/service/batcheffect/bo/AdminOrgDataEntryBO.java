/*
 * Sorts AdminOrgData records into four public lists by kind of change: added, info changed, parent
 * changed and disabled, each starting empty.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdminOrgDataEntryBO {


    public List<AdminOrgData> addAdminOrgDataList = new ArrayList<>();
    public List<AdminOrgData> infoChangeAdminOrgDataList = new ArrayList<>();
    public List<AdminOrgData> parentChangeAdminOrgDataList = new ArrayList<>();
    public List<AdminOrgData> disableAdminOrgDataList = new ArrayList<>();


    /**
     * Builds a new list in the fixed order add, info, parent, disable; duplicates are kept, and
     * changing the result leaves the four source lists untouched.
     */
    public List<AdminOrgData> getAll() {
        return Stream.of(addAdminOrgDataList,
                infoChangeAdminOrgDataList,
                parentChangeAdminOrgDataList,
                disableAdminOrgDataList)
                .flatMap(Collection::stream)
        .collect(Collectors.toList());
    }
}
