/*
 * Wraps one ORMLite Dao and forwards each call to it. The single-row writes return ORMLite's row
 * counts or create-or-update status. The builder methods return k_2, d_2 and p_2 around ORMLite's
 * query, delete and update builders. A query prepared from those comes back to T0 or U to run.
 */
package com.zalnovex.nets.hcesdk.orm;

import com.j256.ormlite.dao.Dao;

import ig.d_2;
import ig.h_2;
import ig.k_2;
import ig.p_2;

import java.sql.SQLException;
import java.util.List;

/**
 * The DAO of one table, as DBHelper's getters hand it out, over ORMLite's Dao.
 */
public class DBDao<T, ID> {

    public final Dao<T, ID> dao;

    public DBDao(Dao<T, ID> dao) {
        this.dao = dao;
    }

    public int L(T data) throws SQLException {
        return dao.delete(data);
    }

    /**
     * T0 runs a query prepared through k_2.E or q_2.p and returns every matching row. U returns
     * only the first match, or null when nothing matches.
     */
    public List<T> T0(h_2<T> query) throws SQLException {
        return dao.query(query.query);
    }

    public T U(h_2<T> query) throws SQLException {
        return dao.queryForFirst(query.query);
    }

    public k_2<T, ID> Z() {
        return new k_2<>(dao.queryBuilder());
    }

    public List<T> j0() throws SQLException {
        return dao.queryForAll();
    }

    public d_2<T, ID> m0() {
        return new d_2<>(dao.deleteBuilder());
    }

    public p_2<T, ID> t() {
        return new p_2<>(dao.updateBuilder());
    }

    public int update(T data) throws SQLException {
        return dao.update(data);
    }

    public Dao.CreateOrUpdateStatus y0(T data) throws SQLException {
        return dao.createOrUpdate(data);
    }

    public int z1(T data) throws SQLException {
        return dao.create(data);
    }
}
