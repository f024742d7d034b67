// Stand-in for the platform's result set callback: reads a JDBC result and returns what it built.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
