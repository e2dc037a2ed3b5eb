/*
 * Wraps one ORMLite Where clause with chained column conditions (eq, ge, isNull, le, lt, ne) and
 * ways to join them, each returning this. p prepares the query of the builder that owns the
 * clause.
 */
package ig;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * The where clause of a query, delete or update.
 */
public class q_2<T, ID> {

    public final Where<T, ID> where;

    public q_2(Where<T, ID> where) {
        this.where = where;
    }

    /**
     * c joins the condition before it to the one after it with AND. For example, f("a",
     * 1).c().f("b", 2) yields a = 1 AND b = 2.
     */
    public q_2<T, ID> c() {
        where.and();
        return this;
    }

    /**
     * ORMLite joins the last clauses already added to this Where, so both arguments are q_2 over
     * this same Where. d joins them with AND and m with OR.
     */
    public q_2<T, ID> d(q_2<T, ID> first, q_2<T, ID> second) {
        where.and(first.where, second.where);
        return this;
    }

    public q_2<T, ID> f(String columnName, Object value) throws SQLException {
        where.eq(columnName, value);
        return this;
    }

    public q_2<T, ID> h(String columnName, Object value) throws SQLException {
        where.ge(columnName, value);
        return this;
    }

    public q_2<T, ID> i(String columnName) throws SQLException {
        where.isNull(columnName);
        return this;
    }

    public q_2<T, ID> j(String columnName, Object value) throws SQLException {
        where.le(columnName, value);
        return this;
    }

    public q_2<T, ID> k(String columnName, Object value) throws SQLException {
        where.lt(columnName, value);
        return this;
    }

    public q_2<T, ID> l(String columnName, Object value) throws SQLException {
        where.ne(columnName, value);
        return this;
    }

    public q_2<T, ID> m(q_2<T, ID> first, q_2<T, ID> second) {
        where.or(first.where, second.where);
        return this;
    }

    public h_2<T> p() throws SQLException {
        PreparedQuery<T> query = where.prepare();
        return new h_2<>(query);
    }
}
