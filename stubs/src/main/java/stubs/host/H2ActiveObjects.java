// Stand-in for Confluence's ActiveObjects service: entity tables in an embedded H2 database, entities as dynamic proxies.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Case;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class H2ActiveObjects implements ActiveObjects {

    private static final FieldNameConverter COLUMNS = new UnderscoreFieldNameConverter(Case.UPPER, Collections.emptyList());

    private final Connection connection;
    private final Set<Class<?>> createdTables = new HashSet<>();

    @SneakyThrows
    public H2ActiveObjects(String jdbcUrl) {
        String url = jdbcUrl.contains("NON_KEYWORDS") ? jdbcUrl : jdbcUrl + ";NON_KEYWORDS=KEY,USER,VALUE";
        connection = DriverManager.getConnection(url);
        update("CREATE TABLE IF NOT EXISTS HOST_MODEL_VERSION (ID INT PRIMARY KEY, VERSION INT)");
    }

    public Connection getConnection() {
        return connection;
    }

    public int getModelVersion() {
        List<Map<String, Object>> rows = rows("SELECT VERSION FROM HOST_MODEL_VERSION WHERE ID = 1");
        return rows.isEmpty() ? 0 : (Integer) rows.get(0).get("VERSION");
    }

    public void setModelVersion(int version) {
        synchronized (connection) {
            update("DELETE FROM HOST_MODEL_VERSION");
            update("INSERT INTO HOST_MODEL_VERSION (ID, VERSION) VALUES (1, ?)", version);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<T> entities = select(type, query);
        return entities.toArray((T[]) Array.newInstance(type, entities.size()));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return create(type, values);
    }

    @Override
    @SneakyThrows
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        String table = table(type);
        List<String> columns = new ArrayList<>(params.keySet());
        String sql = "INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        int id;
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(statement, params.values().toArray());
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    id = keys.getInt(1);
                }
            }
        }
        return select(type, Query.select().where("ID = ?", id)).get(0);
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            update("DELETE FROM " + row.table + " WHERE ID = ?", row.values.get("ID"));
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + table(type) + " WHERE " + criteria, parameters);
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        String sql = "SELECT COUNT(*) AS N FROM " + table(type) + where(query);
        return ((Number) rows(sql, query.getWhereParams()).get(0).get("N")).intValue();
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        select(type, query).forEach(callback::onRowRead);
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        // Only tables that do not exist yet are created, and an existing table keeps its columns,
        // unlike ActiveObjects, whose migrate also adds the columns of changed entities.
        Arrays.stream(entities).forEach(this::table);
    }

    // All columns are read whatever the select list says
    private <T> List<T> select(Class<T> type, Query query) {
        String sql = "SELECT * FROM " + table(type) + where(query)
                + (query.getOrderClause() != null ? " ORDER BY " + query.getOrderClause() : "")
                + (query.getLimit() >= 0 ? " LIMIT " + query.getLimit() : "")
                + (query.getOffset() >= 0 ? " OFFSET " + query.getOffset() : "");
        List<T> entities = new ArrayList<>();
        for (Map<String, Object> values : rows(sql, query.getWhereParams())) {
            entities.add(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    new Row(table(type), values))));
        }
        return entities;
    }

    private static String where(Query query) {
        return query.getWhereClause() != null ? " WHERE " + query.getWhereClause() : "";
    }

    // Table name of an entity; the table is created on first use
    private String table(Class<?> type) {
        // The table is named by the entity's @Table value alone, and an entity without @Table
        // fails here, whereas ActiveObjects derives a name from the class when the annotation is
        // absent and adds a per-plug-in AO_ prefix.
        String table = type.getAnnotation(Table.class).value().toUpperCase();
        synchronized (connection) {
            if (createdTables.add(type)) {
                Map<String, String> columns = new LinkedHashMap<>();
                for (Method method : type.getMethods()) {
                    if (method.getParameterCount() == 0 && method.getName().matches("(get|is).+")) {
                        String column = COLUMNS.getName(method);
                        if (!column.equals("ID") && !"CLOB".equals(columns.get(column))) {
                            columns.put(column, sqlType(method));
                        }
                    }
                }
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                        + " (ID INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY");
                columns.forEach((column, sqlType) -> sql.append(", ").append(column).append(' ').append(sqlType));
                update(sql.append(")").toString());
            }
        }
        return table;
    }

    private static String sqlType(Method getter) {
        Class<?> type = getter.getReturnType();
        StringLength length = getter.getAnnotation(StringLength.class);
        if (length != null) {
            return length.value() == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + length.value() + ")";
        } else if (type == int.class || type == Integer.class) {
            return "INT";
        } else if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        } else if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        return "VARCHAR(255)";
    }

    @SneakyThrows
    private int update(String sql, Object... params) {
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        }
    }

    // Rows as column -> value maps; CLOBs come back as Strings and timestamps as Dates
    @SneakyThrows
    private List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            Object value = resultSet.getObject(i);
                            if (value instanceof Clob) {
                                value = resultSet.getString(i);
                            } else if (value instanceof Timestamp) {
                                value = new Date(((Timestamp) value).getTime());
                            }
                            row.put(meta.getColumnLabel(i).toUpperCase(), value);
                        }
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    @SneakyThrows
    private static void bind(PreparedStatement statement, Object... params) {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    // One entity: the row's values, read and changed by method name, written by save()
    private class Row implements InvocationHandler {
        private final String table;
        private final Map<String, Object> values;

        Row(String table, Map<String, Object> values) {
            this.table = table;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
                case "save":
                    save();
                    return null;
                case "toString":
                    return table + values;
                case "hashCode":
                    return Objects.hash(table, values.get("ID"));
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof Row other
                            && table.equals(other.table) && Objects.equals(values.get("ID"), other.values.get("ID"));
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(COLUMNS.getName(method), args[0]);
                return null;
            }
            if (name.startsWith("get") || name.startsWith("is")) {
                Object value = values.get(COLUMNS.getName(method));
                Class<?> type = method.getReturnType();
                if (value == null && type == int.class) {
                    return 0;
                } else if (value == null && type == boolean.class) {
                    return false;
                }
                return value;
            }
            throw new UnsupportedOperationException(method.toString());
        }

        private void save() {
            // Every column of the row is written, not only the changed ones, where ActiveObjects
            // saves just the fields set since the last save.
            Map<String, Object> columns = new LinkedHashMap<>(values);
            Object id = columns.remove("ID");
            List<Object> params = new ArrayList<>(columns.values());
            params.add(id);
            update("UPDATE " + table + " SET " + String.join(" = ?, ", columns.keySet()) + " = ? WHERE ID = ?",
                    params.toArray());
        }
    }
}
