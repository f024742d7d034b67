// Stand-in for the platform's list filter model (named by class name only).
package kd.bos.mvc.list;

public class ListFilterModel {
}
