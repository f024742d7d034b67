// Stand-in for the HR query entity helper: the data entity behind a form or query id (from its metadata).
package kd.hr.hbp.business.servicehelper;

import standin.Metadata;

public class QueryEntityServiceHelper {
    /** The entity the id's metadata names, or the id itself. */
    public static String getDataEntityNumber(String entityId) {
        return entityId == null ? null : Metadata.entityOf(entityId);
    }
}
