/*
 * ORMLite entity mapped to the "cached_card" table. Each public field is bound to a column through
 * @DatabaseField, using the name constants below. The getters and setters only read and write
 * those fields. NOFCacheCardData extends this class and adds its own columns.
 */
package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cached_card")
public class CacheCardData {

    /**
     * These are the column names in the database. The annotations below use them, and they can
     * also be used in queries. TRACK2_DISC_DATA keeps the spelling "track2DiscrectionaryData",
     * which differs from the field name. Renaming any of these values would stop them matching
     * columns in existing tables.
     */
    public static final String RECORD_ID = "id";
    public static final String ISSUER_ID = "issuerID";
    public static final String CARD_ID = "cardID";
    public static final String PAN_SEQUENCE = "panSequence";
    public static final String PAN_EXPIRY = "panExpiry";
    public static final String FPAN = "fpan";
    public static final String BIN = "bin";
    public static final String TRACK2_DISC_DATA = "track2DiscrectionaryData";
    /**
     * ORMLite assigns the id when the row is created. Until then it holds the long default of 0.
     */
    @DatabaseField(generatedId = true, columnName = RECORD_ID)
    public long id;

    @DatabaseField(columnName = ISSUER_ID)
    public String issuerID;

    @DatabaseField(columnName = CARD_ID)
    public String cardID;

    @DatabaseField(columnName = PAN_SEQUENCE)
    public String panSequence;

    @DatabaseField(columnName = PAN_EXPIRY)
    public String panExpiry;

    @DatabaseField(columnName = FPAN)
    public String fpan;

    @DatabaseField(columnName = BIN)
    public String bin;

    @DatabaseField(columnName = TRACK2_DISC_DATA)
    public String track2DiscretionaryData;


    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows.
     */
    public CacheCardData() {
    }

    public String getBin() {
        return bin;
    }

    public String getCardID() {
        return cardID;
    }

    public String getFPAN() {
        return fpan;
    }

    public long getId() {
        return id;
    }

    public String getIssuerID() {
        return issuerID;
    }

    public String getPanExpiry() {
        return panExpiry;
    }

    public String getPanSequence() {
        return panSequence;
    }

    public String getTrack2DiscretionaryData() {
        return track2DiscretionaryData;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public void setFpan(String fpan) {
        this.fpan = fpan;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIssuerID(String issuerID) {
        this.issuerID = issuerID;
    }

    public void setPanExpiry(String panExpiry) {
        this.panExpiry = panExpiry;
    }

    public void setPanSequence(String panSequence) {
        this.panSequence = panSequence;
    }

    public void setTrack2DiscretionaryData(String track2DiscretionaryData) {
        this.track2DiscretionaryData = track2DiscretionaryData;
    }
}
