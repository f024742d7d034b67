// Stand-in for the platform's (older) primary-key temp table: its own H2 table (column fid) in standin.Sql's database, dropped on close.
package kd.bos.db.temptable.pk;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;
import standin.Sql;

public class PKTempTable implements AutoCloseable {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final String table;

    private PKTempTable(String table) {
        this.table = table;
        Sql.execute("CREATE TABLE " + table + " (fid VARCHAR(1000))");
    }

    /**
     * Ignores route, unlike the platform, which uses the route's database.
     */
    public static PKTempTable createPKBigString(DBRoute route) {
        return new PKTempTable("t_standin_pktmp_" + COUNTER.incrementAndGet());
    }

    public void insert(Collection<?> pks) {
        for (Object pk : pks) {
            Sql.execute("INSERT INTO " + table + " (fid) VALUES (?)", pk == null ? null : String.valueOf(pk));
        }
    }

    public String getTable() {
        return table;
    }

    @Override
    public void close() {
        Sql.execute("DROP TABLE IF EXISTS " + table);
    }
}
