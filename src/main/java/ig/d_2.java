/*
 * Wraps ORMLite's DeleteBuilder. k opens its where clause as a q_2 to narrow the rows, and m runs
 * the delete and returns how many rows were removed.
 */
package ig;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

/**
 * Builds a delete.
 */
public class d_2<T, ID> {

    public final DeleteBuilder<T, ID> builder;

    public d_2(DeleteBuilder<T, ID> builder) {
        this.builder = builder;
    }

    public q_2<T, ID> k() {
        return new q_2<>(builder.where());
    }

    public int m() throws SQLException {
        return builder.delete();
    }
}
