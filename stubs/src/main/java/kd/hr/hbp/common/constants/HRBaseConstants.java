// Stand-in for the HR base constants interface that the project's helpers implement.
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
