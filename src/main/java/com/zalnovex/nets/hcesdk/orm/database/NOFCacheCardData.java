package com.zalnovex.nets.hcesdk.orm.database;

import dg.e_2;

import mg.a_2;

/**
 * Extends CacheCardData but is mapped to its own table name, "nof_cached_card", not "cached_card".
 */
@a_2(tableName = "nof_cached_card")
public class NOFCacheCardData extends CacheCardData {

    /**
     * The column nofCardID is separate from the inherited cardID column, and the two values are
     * held side by side.
     */
    public static final String NOF_CARD_ID = "nofCardID";
    public static final String MID = "mid";
    public static final String MUID = "muid";
    public static final String AID = "aid";
    /**
     * Inside this class the simple name UUID now means this String constant, so java.util.UUID
     * must be written fully qualified here.
     */
    public static final String UUID = "uuid";
    public static final String DEVICE_INFO = "deviceInfo";

    @e_2(columnName = NOF_CARD_ID)
    public String nofCardID;

    @e_2(columnName = MID)
    public String mid;

    @e_2(columnName = MUID)
    public String muid;

    @e_2(columnName = AID)
    public String aid;

    @e_2(columnName = UUID)
    public String uuid;

    @e_2(columnName = DEVICE_INFO)
    public String deviceInfo;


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
     * The accessor pair is spelled NofCardId while the field and column use nofCardID.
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
