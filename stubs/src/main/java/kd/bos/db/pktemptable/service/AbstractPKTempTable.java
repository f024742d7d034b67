// Stand-in for the platform's versioned primary-key temp table: rows of one shared H2 table (standin.Sql) tagged with this table's version.
package kd.bos.db.pktemptable.service;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import standin.Sql;

public abstract class AbstractPKTempTable implements AutoCloseable {
    static final String TABLE = "t_standin_pktemp_bigstr";
    private static final AtomicLong VERSIONS = new AtomicLong();
    private final long version = VERSIONS.incrementAndGet();

    AbstractPKTempTable() {
        Sql.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (fid VARCHAR(1000), fversion BIGINT)");
    }

    /** Adds the keys as rows of this version (column fid). */
    public void insert(Collection<?> pks) {
        for (Object pk : pks) {
            Sql.execute("INSERT INTO " + TABLE + " (fid, fversion) VALUES (?, ?)", pk == null ? null : String.valueOf(pk), version);
        }
    }

    public String getName() {
        return TABLE;
    }

    public String getVersionFieldName() {
        return "fversion";
    }

    public long getVersion() {
        return version;
    }

    /** Removes this version's rows. */
    @Override
    public void close() {
        Sql.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (fid VARCHAR(1000), fversion BIGINT)");
        Sql.execute("DELETE FROM " + TABLE + " WHERE fversion = ?", version);
    }
}
