/*
 * Carries an ORMLite prepared query from k_2.E or q_2.p to DBDao.T0 or DBDao.U.
 */
package ig;

import com.j256.ormlite.stmt.PreparedQuery;

/**
 * A prepared query.
 */
public class h_2<T> {

    public final PreparedQuery<T> query;

    public h_2(PreparedQuery<T> query) {
        this.query = query;
    }
}
