// Stand-in for the HR multi-entity import query configuration: only passed along (as null) by the code.
package kd.hr.hbp.formplugin.web.imp;

public class MultiEntityQueryConfig {
}
