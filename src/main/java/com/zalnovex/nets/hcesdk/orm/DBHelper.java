/*
 * Opens an SQLite database through ORMLite's Android open helper and creates one table per entity
 * class when the database is first made. It hands out a DBDao keyed by Long for each entity.
 * Android's open helper calls onCreate and onUpgrade. Each getter builds a new wrapper over
 * ORMLite's DAO for its class and may be called at any time after construction.
 */
package com.zalnovex.nets.hcesdk.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalnovex.nets.hcesdk.orm.database.CacheCardData;
import com.zalnovex.nets.hcesdk.orm.database.CardData;
import com.zalnovex.nets.hcesdk.orm.database.NOFCacheCardData;
import com.zalnovex.nets.hcesdk.orm.database.NOFCardData;
import com.zalnovex.nets.hcesdk.orm.database.NOFTokenData;
import com.zalnovex.nets.hcesdk.orm.database.NofTransactionData;
import com.zalnovex.nets.hcesdk.orm.database.PublicKeyData;
import com.zalnovex.nets.hcesdk.orm.database.SystemParamData;
import com.zalnovex.nets.hcesdk.orm.database.TokenData;
import com.zalnovex.nets.hcesdk.orm.database.TransactionData;

import java.sql.SQLException;

/**
 * Opens the SDK's SQLite database, creates a table for each entity and hands out their DAOs.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "hcesdk.db";
    /**
     * Raising this number makes the helper call onUpgrade on an older database. That only creates
     * tables that are missing, so columns added to an existing entity do not reach its table.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * NOFCardData, NOFTokenData and NofTransactionData extend CardData, TokenData and
     * TransactionData, but each names its own table. Each class is therefore created here as a
     * table of its own, apart from its parent.
     */
    private static final Class<?>[] ENTITIES = {SystemParamData.class, CardData.class, TokenData.class,
            PublicKeyData.class, TransactionData.class, CacheCardData.class, NOFCardData.class,
            NOFTokenData.class, NofTransactionData.class, NOFCacheCardData.class};

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * ORMLite's DaoManager keeps one DAO for each entity and connection source.
     */
    private <T> DBDao<T, Long> dao(Class<T> entity) {
        try {
            // A failed lookup becomes an unchecked IllegalStateException, so the getters declare
            // no SQLException and callers need not catch one.
            return new DBDao<>(DaoManager.createDao(getConnectionSource(), entity));
        } catch (SQLException e) {
            throw new IllegalStateException("No DAO for " + entity.getName(), e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onCreate run again over a database that already holds
            // some of the tables without failing, which onUpgrade relies on.
            for (Class<?> entity : ENTITIES) {
                TableUtils.createTableIfNotExists(connectionSource, entity);
            }
        } catch (SQLException e) {
            // A failure part-way keeps the tables made before it; a later onCreate or onUpgrade
            // skips those and retries the rest.
            throw new IllegalStateException("Could not create the tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Nothing is migrated or dropped: an upgrade from any older version only adds tables that
        // do not exist yet.
        onCreate(database, connectionSource);
    }

    public DBDao<CacheCardData, Long> getCacheCardDao() {
        return dao(CacheCardData.class);
    }

    public DBDao<CardData, Long> getCardDao() {
        return dao(CardData.class);
    }

    public DBDao<NOFCacheCardData, Long> getNOFCacheCardDao() {
        return dao(NOFCacheCardData.class);
    }

    public DBDao<NOFCardData, Long> getNOFCardDao() {
        return dao(NOFCardData.class);
    }

    public DBDao<NOFTokenData, Long> getNOFTokenDao() {
        return dao(NOFTokenData.class);
    }

    public DBDao<NofTransactionData, Long> getNOFTransactionDao() {
        return dao(NofTransactionData.class);
    }

    public DBDao<PublicKeyData, Long> getPublicKeyDao() {
        return dao(PublicKeyData.class);
    }

    public DBDao<SystemParamData, Long> getSystemParamDao() {
        return dao(SystemParamData.class);
    }

    public DBDao<TokenData, Long> getTokenDao() {
        return dao(TokenData.class);
    }

    public DBDao<TransactionData, Long> getTransactionDao() {
        return dao(TransactionData.class);
    }
}
