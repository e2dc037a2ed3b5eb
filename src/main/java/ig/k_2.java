/*
 * Wraps ORMLite's QueryBuilder with chained setters for order, selected columns, distinct and a
 * row limit, each returning this. E prepares the whole query. k hands out the where clause as a
 * q_2, and its p prepares this same builder's query.
 */
package ig;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

/**
 * Builds a query.
 */
public class k_2<T, ID> {

    public final QueryBuilder<T, ID> builder;

    public k_2(QueryBuilder<T, ID> builder) {
        this.builder = builder;
    }

    public k_2<T, ID> D(String columnName, boolean ascending) {
        builder.orderBy(columnName, ascending);
        return this;
    }

    public h_2<T> E() throws SQLException {
        return new h_2<>(builder.prepare());
    }

    public k_2<T, ID> F(String... columns) {
        builder.selectColumns(columns);
        return this;
    }

    public q_2<T, ID> k() {
        return new q_2<>(builder.where());
    }

    public k_2<T, ID> y() {
        builder.distinct();
        return this;
    }

    public k_2<T, ID> z(Long maxRows) {
        builder.limit(maxRows);
        return this;
    }
}
