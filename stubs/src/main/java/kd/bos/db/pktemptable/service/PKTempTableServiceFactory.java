// Stand-in for the platform's temp-table service factory: every route gets a service making versioned temp tables in the stand-in's SQL database.
package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;

public class PKTempTableServiceFactory {
    public static Service getService(DBRoute route) {
        return new Service();
    }

    /** Makes temp tables of text keys. */
    public static class Service {
        /** The flag is accepted as callers pass it; the stand-in's tables behave the same either way. */
        public AbstractPKTempTable createPKBigString(boolean flag) {
            return new AbstractPKTempTable() {
            };
        }
    }
}
