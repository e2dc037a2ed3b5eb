/*
 * ORMLite entity for the "nof_cached_card" table. It extends CacheCardData, so a row holds the
 * inherited id and card columns plus six string columns of its own. The getters and setters only
 * read and write those fields. The added fields start as null until set.
 */
package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nof_cached_card")
public class NOFCacheCardData extends CacheCardData {

    /**
     * These are the column names for the added fields. Changing a value would stop it matching the
     * column in existing tables.
     */
    public static final String NOF_CARD_ID = "nofCardID";
    public static final String MID = "mid";
    public static final String MUID = "muid";
    public static final String AID = "aid";
    public static final String UUID = "uuid";
    public static final String DEVICE_INFO = "deviceInfo";

    @DatabaseField(columnName = NOF_CARD_ID)
    public String nofCardID;

    @DatabaseField(columnName = MID)
    public String mid;

    @DatabaseField(columnName = MUID)
    public String muid;

    @DatabaseField(columnName = AID)
    public String aid;

    @DatabaseField(columnName = UUID)
    public String uuid;

    @DatabaseField(columnName = DEVICE_INFO)
    public String deviceInfo;


    /**
     * ORMLite needs this no-argument constructor to build instances from rows.
     */
    public NOFCacheCardData() {
    }

    public String getAid() {
        return aid;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getMid() {
        return mid;
    }

    public String getMuid() {
        return muid;
    }

    /**
     * The accessor pair is named NofCardId while the field and column are nofCardID.
     */
    public String getNofCardId() {
        return nofCardID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }

    public void setNofCardId(String nofCardID) {
        this.nofCardID = nofCardID;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
