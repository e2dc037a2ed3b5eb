/*
 * Stores and reads SDK settings as key/value rows of SystemParamData, where each row's key is
 * matched on the "parameter" column and its value is a string. Every typed accessor goes through
 * getStringParameter or setStringParameter, except the date and remove methods, which build the
 * same DAO chain themselves. Dates are kept as strings made by getDateFormatter. The default card
 * is kept as one comma-joined string. Each method gets the DAO from DB.getInstance(), and all but
 * removeParameter declare DBNotInitialisedException and SQLException, so the database must be set
 * up before any of them are called.
 */
package com.zalnovex.nets.hcesdk.orm;

import com.zalnovex.nets.hcesdk.exception.DBNotInitialisedException;
import com.zalnovex.nets.hcesdk.orm.database.SystemParamData;
import com.quamera.nofsdk.o.Logger;

import ig.d_2;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dao to manage the system param table, it is a key-value table to store
 * various parameters required by the SDK.
 */

public class SystemParam {

    /**
     * Log tag for this class, taken from its fully qualified class name.
     */
    public static final String LOGTAG = SystemParam.class.getName();

    /**
     * Secondary key to facilitate data encryption, this key cannot be stored as plain text
     */
    public static final String DEK1_ENCRYPT_BY_KEK = "DEK1_ENCRYPT_BY_KEK";

    /**
     * Backup of DEK1
     */
    public static final String DEK1_BACKUP_ENCRYPT_BY_KEK = "DEK1_BACKUP_ENCRYPT_BY_KEK";

    /**
     * Backup of DEK2
     */
    public static final String DEK2_BACKUP_ENCRYPT_BY_KEK = "DEK2_BACKUP_ENCRYPT_BY_KEK";

    /**
     * DEK2, encrypted by the KEK
     */
    public static final String DEK2_ENCRYPT_BY_KEK = "DEK2_ENCRYPT_BY_KEK";

    public static final String KEY_LAST_DB_ENCRYPT_DATA = "LAST_DB_ENCRYPT_DATA";

    /**
     * Key to store last encryption date
     */
    public static final String LAST_DB_ENCRYPT_DATE = "LAST_DB_ENCRYPT";

    /**
     * Salt used to derivate the KEK
     */
    public static final String SALT_FOR_KEK = "SALT_FOR_KEK";

    /**
     * KEK
     */
    public static final String KEK = "KEK";


    /**
     * DB version
     */
    public static final String DB_VERSION = "DB_VERSION";

    /**
     * DEFAULT CARD
     */
    public static final String DEFAULT_CARD = "DEFAULT_CARD";

    /**
     * Returns null when no DB_VERSION row exists, for example before setDBVersion has been called.
     */
    public static String getDBVersion() throws DBNotInitialisedException, SQLException {
        return getStringParameter(DB_VERSION);
    }

    /**
     * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
     * callers. The pattern yields 14 digits with a 24-hour clock and no zone, so formatting and
     * parsing both use the default time zone. Locale.US keeps the digits and calendar fixed
     * whatever the device locale is.
     */
    public static SimpleDateFormat getDateFormatter() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Uses the same lookup as getStringParameter and then parses the stored value. A missing row
     * and an unparseable value both give null, so callers cannot tell the two cases apart; only
     * the parse failure writes a warning.
     */
    public static Date getDateParameter(String key) throws DBNotInitialisedException, SQLException {
        SystemParamData systemParamData = DB.getInstance().getDbHelper().getSystemParamDao().U(DB.getInstance().getDbHelper().getSystemParamDao().Z().k().f("parameter", key).p());
        if (systemParamData == null)
            return null;

        DateFormat formatter = getDateFormatter();
        Date lastEncryptionDbDate;
        try {
            lastEncryptionDbDate = formatter.parse(systemParamData.getValue());
        } catch (ParseException e) {
            Logger.warn(LOGTAG, "failed to parse last record date");
            return null;
        }
        return lastEncryptionDbDate;
    }

    /**
     * Return the default card as a string array with value [deviceID, bin, moduleID]
     */
    public static String[] getDefaultCard() throws DBNotInitialisedException, SQLException {
        // split drops trailing empty strings, so the array can hold fewer than three entries. For
        // example, setDefaultCard("d1", "400000", "") stores "d1,400000," and this returns ["d1",
        // "400000"]. A part that contains a comma gives more than three entries.
        String param = getStringParameter(DEFAULT_CARD);
        if (param == null) {
            return null;
        } else {
            return param.split(",");
        }
    }

    /**
     * Return a string in the form:
     *
     * return [deviceID],[bin],[moduleID]
     */
    public static String getDefaultNOFCard() throws DBNotInitialisedException, SQLException {
        // Returns the stored "deviceID,bin,moduleID" text without splitting it. Both branches
        // return param, so null passes through unchanged.
        String param = getStringParameter(DEFAULT_CARD);
        if (param == null) {
            return null;
        } else {
            return param;
        }
    }

    /**
     * Returns the stored string exactly as it was saved; no decryption happens here. It returns
     * null if the key was never set. The other key and salt getters below follow the same rule.
     */
    public static String getEncryptedDEK1() throws DBNotInitialisedException, SQLException {
        return getStringParameter(DEK1_ENCRYPT_BY_KEK);
    }

    public static String getEncryptedDEK1Backup() throws DBNotInitialisedException, SQLException {
        return getStringParameter(DEK1_BACKUP_ENCRYPT_BY_KEK);
    }

    public static String getEncryptedDEK2() throws DBNotInitialisedException, SQLException {
        return getStringParameter(DEK2_ENCRYPT_BY_KEK);
    }

    public static String getEncryptedDEK2Backup() throws DBNotInitialisedException, SQLException {
        return getStringParameter(DEK2_BACKUP_ENCRYPT_BY_KEK);
    }

    public static String getKEK() throws DBNotInitialisedException, SQLException {
        return getStringParameter(KEK);
    }

    public static String getSalt() throws DBNotInitialisedException, SQLException {
        return getStringParameter(SALT_FOR_KEK);
    }

    /**
     * The DAO chain is given the column name "parameter" and the key. A null result means there is
     * no row and gives null. Otherwise the row's value is returned, and that value can itself be
     * null if null was stored.
     */
    public static String getStringParameter(String key) throws DBNotInitialisedException, SQLException {
        SystemParamData systemParamData = DB.getInstance().getDbHelper().getSystemParamDao().U(DB.getInstance().getDbHelper().getSystemParamDao().Z().k().f("parameter", key).p());
        if (systemParamData == null)
            return null;

        return systemParamData.getValue();
    }

    /**
     * Returns quietly for a null or empty key. Any exception, including an uninitialised database,
     * is swallowed, so callers get no sign that the removal failed.
     */
    public static void removeParameter(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }

        try {
            // The builder receives the "parameter" column and the key through k().f() before m()
            // is invoked on that same builder, so these steps must stay in this order.
            d_2<SystemParamData, Long> deleteBuilder = DB.getInstance().getDbHelper().getSystemParamDao().m0();

            deleteBuilder.k().f("parameter", key);

            deleteBuilder.m();
        } catch (Exception ignored) {
        }
    }

    public static void setDBVersion(String dbVersion) throws DBNotInitialisedException, SQLException {
        setStringParameter(DB_VERSION, dbVersion);
    }

    /**
     * Uses the same reuse-or-create step as setStringParameter, but stores the date as a 14-digit
     * string from getDateFormatter, which getDateParameter can parse back.
     */
    public static void setDateParameter(String key, Date date) throws DBNotInitialisedException, SQLException {
        SystemParamData systemParamData = DB.getInstance().getDbHelper().getSystemParamDao().U(DB.getInstance().getDbHelper().getSystemParamDao().Z().k().f("parameter", key).p());
        DateFormat formatter = getDateFormatter();
        if (systemParamData == null)
            systemParamData = new SystemParamData(key, formatter.format(date));
        else
            systemParamData.setValue(formatter.format(date));

        DB.getInstance().getDbHelper().getSystemParamDao().y0(systemParamData);
    }

    /**
     * The stored order is deviceID, bin, moduleID, and getDefaultCard reads it back in that order.
     * The log line prints bin first. Null arguments are concatenated as the text "null".
     */
    public static void setDefaultCard(String deviceID, String bin, String moduleID) throws DBNotInitialisedException, SQLException {
        setStringParameter(DEFAULT_CARD, deviceID + "," + bin + "," + moduleID);

        Logger.debug(LOGTAG, "New default card: " + bin + ", " + deviceID + ", " + moduleID);
    }

    public static void setEncryptedDEK1(String encryptedDEK1) throws DBNotInitialisedException, SQLException {
        setStringParameter(DEK1_ENCRYPT_BY_KEK, encryptedDEK1);
    }

    public static void setEncryptedDEK1Backup(String encryptedDEK1) throws DBNotInitialisedException, SQLException {
        setStringParameter(DEK1_BACKUP_ENCRYPT_BY_KEK, encryptedDEK1);
    }

    public static void setEncryptedDEK2(String encryptedDEK2) throws DBNotInitialisedException, SQLException {
        setStringParameter(DEK2_ENCRYPT_BY_KEK, encryptedDEK2);
    }

    public static void setEncryptedDEK2Backup(String encryptedDEK2) throws DBNotInitialisedException, SQLException {
        setStringParameter(DEK2_BACKUP_ENCRYPT_BY_KEK, encryptedDEK2);
    }

    /**
     * keyHex is stored exactly as passed; nothing here checks that it is hex. setSalt treats
     * saltHex the same way.
     */
    public static void setKEK(String keyHex) throws DBNotInitialisedException, SQLException {
        setStringParameter(KEK, keyHex);
    }

    public static void setSalt(String saltHex) throws DBNotInitialisedException, SQLException {
        setStringParameter(SALT_FOR_KEK, saltHex);
    }

    /**
     * If a row for the key already exists, only its value is changed, so the key keeps a single
     * row instead of gaining a second one. A new SystemParamData is built only when the lookup
     * returns null. Either object is then passed to y0.
     */
    public static void setStringParameter(String key, String value) throws DBNotInitialisedException, SQLException {
        SystemParamData systemParamData = DB.getInstance().getDbHelper().getSystemParamDao().U(DB.getInstance().getDbHelper().getSystemParamDao().Z().k().f("parameter", key).p());
        if (systemParamData == null)
            systemParamData = new SystemParamData(key, value);
        else
            systemParamData.setValue(value);

        DB.getInstance().getDbHelper().getSystemParamDao().y0(systemParamData);
    }
}
