// Stand-in for the HR SQL helper: runs the given SQL on the stand-in's in-memory SQL database.
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import standin.Sql;

public class HRDBUtil {
    /**
     * Ignores the algo key and route, unlike the real helper, which queries the route's database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.query(sql, params));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Sql.class) {
            try (PreparedStatement ps = Sql.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("SQL failed: " + sql, e);
            }
        }
    }
}
