// Stand-in's raw SQL database: one in-memory H2 database per JVM, tables from standin/schema.sql, queries read into rows.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public final class Sql {
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    private static final String SCHEMA = "standin/schema.sql";
    private static Connection connection;

    static {
        DataStore.onReset(Sql::reset);
    }

    private Sql() {
    }

    /** The open connection, creating the tables the first time. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                createTables(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in SQL database unavailable", e);
        }
    }

    /** Drops every table and creates them again, empty. */
    public static synchronized void reset() {
        if (connection == null) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in SQL reset failed", e);
        }
    }

    private static void createTables(Connection c) throws SQLException {
        String script = readSchema();
        try (Statement st = c.createStatement()) {
            for (String statement : script.split(";")) {
                String s = stripComments(statement).trim();
                if (!s.isEmpty()) {
                    st.execute(s);
                }
            }
        }
    }

    private static String stripComments(String statement) {
        StringBuilder sb = new StringBuilder();
        for (String line : statement.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static String readSchema() {
        try (InputStream in = Sql.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException(SCHEMA + " missing");
            }
            return Metadata.readText(in);
        } catch (IOException e) {
            throw new IllegalStateException(SCHEMA + " unreadable", e);
        }
    }

    /** A prepared statement with the parameters bound in order (java.util.Date as a timestamp). */
    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                    p = new Timestamp(((Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    /** Runs a query and reads all its rows, keyed by lower-case column label. */
    public static synchronized List<Row> query(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** Runs an insert, update or delete (for a run or test to put rows into the tables); returns the count. */
    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }
}
