// Host stand-in: the embedded H2 database that every DB route reaches. At each reset it starts
// empty and runs every db/schema.sql on the class path (the host's tables in stubs, the
// project's t_hrcs_* tables in 001_bussiness).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.ResultSetHandler;

public final class Db {

    private static final AtomicInteger GENERATION = new AtomicInteger();
    private static Connection connection;

    private Db() {
    }

    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:host" + GENERATION.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
            for (URL script : Collections.list(Thread.currentThread().getContextClassLoader().getResources("db/schema.sql"))) {
                try (InputStream in = script.openStream()) {
                    run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    /** Runs a script of statements separated by ";" at line ends. */
    public static synchronized void run(String script) {
        try (Statement statement = connection().createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                statement.setObject(i + 1, param instanceof Date ? new java.sql.Timestamp(((Date) param).getTime()) : param);
            }
        }
        return statement;
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String sql, Object[] params) {
        List<Map<String, Object>> rows = query(sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
        List<Row> result = new ArrayList<>();
        rows.forEach(row -> result.add(row(row)));
        return dataSet(result);
    }

    /** A DataSet row of named values. */
    public static Row row(Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>();
        values.forEach((field, value) -> row.put(field.toLowerCase(), value));
        return new MapRow(row);
    }

    /** The field names of a DataSet row, in order. */
    public static List<String> fields(Row row) {
        return new ArrayList<>(((MapRow) row).values.keySet());
    }

    /** A DataSet over rows held in memory. */
    public static DataSet dataSet(List<Row> rows) {
        Iterator<Row> iterator = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Row next() {
                return iterator.next();
            }

            @Override
            public void close() {
            }
        };
    }

    /** A DataSet row; fields are found without regard to case. */
    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        private MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field.toLowerCase());
        }

        @Override
        public Object get(int index) {
            return new ArrayList<>(values.values()).get(index);
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return Values.toInteger(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
