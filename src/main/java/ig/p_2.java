/*
 * Wraps ORMLite's UpdateBuilder. p sets one column to a value and can be chained, k opens the
 * where clause as a q_2 to narrow the rows, and o runs the update and returns how many rows
 * changed.
 */
package ig;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

/**
 * Builds an update.
 */
public class p_2<T, ID> {

    public final UpdateBuilder<T, ID> builder;

    public p_2(UpdateBuilder<T, ID> builder) {
        this.builder = builder;
    }

    public q_2<T, ID> k() {
        return new q_2<>(builder.where());
    }

    public int o() throws SQLException {
        return builder.update();
    }

    public p_2<T, ID> p(String columnName, Object value) throws SQLException {
        builder.updateColumnValue(columnName, value);
        return this;
    }
}
