// Stand-in for the sibling org module's staffing service; the project only creates it (staffing data is not shown).
package kd.hr.haos.business.service.staff.service;

public class StaffOccupyService {
    public static StaffOccupyService create() {
        return new StaffOccupyService();
    }
}
