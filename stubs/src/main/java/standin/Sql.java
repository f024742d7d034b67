// Stand-in's raw SQL database: one in-memory H2 database per JVM, tables from standin/schema.sql, filled from the store before each statement.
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

import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public final class Sql {
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    private static final String SCHEMA = "standin/schema.sql";
    /** Table -> the entity (or entities) whose rows it holds, the entry or multilingual field it reads, and column -> field. */
    private static final JSONObject TABLES = JSON.parseObject(readResource("standin/tables.json"));
    /** Each mapped table's name as a whole word, to find the tables a statement names. */
    private static final Map<String, Pattern> TABLE_NAMES = new LinkedHashMap<>();
    private static Connection connection;

    static {
        DataStore.onReset(Sql::reset);
        for (String table : TABLES.keySet()) {
            TABLE_NAMES.put(table, Pattern.compile("\\b" + table + "\\b"));
        }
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
        return readResource(SCHEMA);
    }

    private static String readResource(String name) {
        try (InputStream in = Sql.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException(name + " missing");
            }
            return Metadata.readText(in);
        } catch (IOException e) {
            throw new IllegalStateException(name + " unreadable", e);
        }
    }

    /** Fills each mapped table that the statement names with the store's current rows. */
    private static void fill(String sql) throws SQLException {
        String text = sql.toLowerCase();
        for (Map.Entry<String, Pattern> table : TABLE_NAMES.entrySet()) {
            if (table.getValue().matcher(text).find()) {
                fillTable(table.getKey(), TABLES.getJSONObject(table.getKey()));
            }
        }
    }

    private static void fillTable(String table, JSONObject spec) throws SQLException {
        try (Statement st = connection().createStatement()) {
            // Each statement that names a mapped table first empties it and refills it from the
            // store. Rows that execute writes into such a table are therefore gone by the next
            // statement that names it, whereas a real database keeps them.
            st.execute("DELETE FROM " + table);
        }
        JSONObject columns = spec.getJSONObject("columns");
        List<String> names = new ArrayList<>(columns.keySet());
        String parent = spec.getString("parent");
        String localeField = spec.getString("names");
        if (parent != null) {
            names.add(parent);
        }
        if (localeField != null) {
            names.add("flocaleid");
            names.add("fname");
        }
        String insert = "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        Object entities = spec.get("entity");
        String entry = spec.getString("entry");
        for (Object entity : entities instanceof JSONArray ? (JSONArray) entities : java.util.Collections.singletonList(entities)) {
            for (DynamicObject row : DataStore.stored((String) entity)) {
                List<DynamicObject> sources = new ArrayList<>();
                if (entry == null) {
                    sources.add(row);
                } else if (row.values().get(entry) instanceof DynamicObjectCollection) {
                    sources.addAll((DynamicObjectCollection) row.values().get(entry));
                }
                for (DynamicObject source : sources) {
                    List<Object> values = new ArrayList<>();
                    for (Object field : columns.values()) {
                        values.add(column(source, (String) field));
                    }
                    if (parent != null) {
                        values.add(row.getPkValue());
                    }
                    if (localeField == null) {
                        insertRow(insert, values);
                        continue;
                    }
                    Object name = source.values().get(localeField);
                    Map<String, String> perLanguage = name instanceof Map ? castNames(name)
                            : java.util.Collections.singletonMap(LocaleString.CURRENT_LANG, name == null ? null : String.valueOf(name));
                    for (Map.Entry<String, String> e : perLanguage.entrySet()) {
                        if (e.getValue() != null) {
                            List<Object> localeValues = new ArrayList<>(values);
                            localeValues.add(e.getKey());
                            localeValues.add(e.getValue());
                            insertRow(insert, localeValues);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castNames(Object name) {
        return (Map<String, String>) name;
    }

    /** A stored value as its column holds it: a reference as its id, a flag as '1'/'0', a multilingual text as its current text. */
    private static Object column(DynamicObject row, String field) {
        Object v = row.values().get(field);
        if (v == null && row.getDataEntityType().getProperty(field) instanceof DynamicProperty
                && !(row.getDataEntityType().getProperty(field) instanceof EntryProp)) {
            v = ((DynamicProperty) row.getDataEntityType().getProperty(field)).getDefaultValue();
        }
        if (v instanceof DynamicObject || v instanceof Ref) {
            v = DynamicObject.pkOf(v);
        } else if (v instanceof Boolean) {
            v = (Boolean) v ? "1" : "0";
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        return "".equals(v) ? null : v;
    }

    private static void insertRow(String insert, List<Object> values) throws SQLException {
        try (PreparedStatement ps = bind(insert, values.toArray())) {
            ps.executeUpdate();
        }
    }

    /** A prepared statement with the parameters bound in order, after the tables it names are filled from the store. */
    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        fill(sql);
        return bind(sql, params);
    }

    /** A prepared statement with the parameters bound in order (java.util.Date as a timestamp). */
    private static PreparedStatement bind(String sql, Object[] params) throws SQLException {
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

    /** Runs an insert, update, delete or DDL statement (the stand-in's temp tables); returns the count. */
    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }
}
