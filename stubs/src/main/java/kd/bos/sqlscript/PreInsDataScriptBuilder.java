// Stand-in for the host platform: writes the rows a query of a table finds as an INSERT script
// (preset data), one statement per row; no rows give an empty script.
package kd.bos.sqlscript;

import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.host.Db;

public class PreInsDataScriptBuilder {

    /** The INSERT statements of the rows of table matching where, as "sql". */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectFields, String where,
            String orderBy, String text) {
        String query = "select " + selectFields + " from " + table + (where.isEmpty() ? "" : " where " + where)
                + (orderBy.isEmpty() ? "" : " order by " + orderBy);
        List<String> inserts = Db.query(query, new Object[0], rs -> {
            List<String> lines = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(meta.getColumnLabel(i).toLowerCase());
                    values.add(literal(rs.getObject(i)));
                }
                lines.add("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", values) + ");");
            }
            return lines;
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", String.join("\n", inserts));
        return result;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
