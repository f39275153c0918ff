// Stand-in for the host platform: reads the result of a query.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
