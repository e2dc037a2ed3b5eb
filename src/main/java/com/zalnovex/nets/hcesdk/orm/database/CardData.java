/*
 * ORMLite entity for the "card" table, holding one provisioned card's identifiers, masked PANs,
 * encrypted TLV data, state, TTL and salt/hash strings. It is filled either by the setters or from
 * an AccountProvisioningCard. getCardTokenState turns the raw cardState string into a TokenStatus.
 * toString and toDebugString shorten encryptedTLVs through maskTLVString before printing.
 */
package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnovex.nets.hcesdk.model.AccountProvisioningCard;
import com.zalnovex.nets.hcesdk.model.TokenStatus;

import java.util.List;

@DatabaseTable(tableName = "card")
public class CardData {

    /**
     * These two are cardState values that getCardTokenState compares against, not column names.
     */
    public static final String ACTIVE = "active";
    public static final String SUSPENDED = "suspended";
    public static final String CARD_FACE_INDEX = "cardFaceIndex";
    /**
     * The column names keep their stored spellings, such as "cummulativeAmount" and
     * "track2DiscrectionaryData". Changing them would break the mapping to existing tables.
     */
    public static final String CUMMULATIVE_AMOUNT = "cummulativeAmount";
    public static final String RECORD_ID = "id";
    public static final String ISSUER_ID = "issuerID";
    public static final String CARD_ID = "cardID";
    public static final String TOKEN_ID = "tokenID";
    public static final String MASKED_REAL_PAN = "maskedRealPan";
    public static final String MASKED_PAN = "maskedPan";
    public static final String TRACK2_DISC_DATA = "track2DiscrectionaryData";
    public static final String EXPIRY = "expiry";
    public static final String ENCRYPTED_TLVS = "encryptedTLVs";
    public static final String UPDATE_CARDDATA_VERSION = "cardVersion";
    /**
     * The column "noOfDownloadPerToken" backs the field numberOfTokenPerDownload, so the column
     * name and the field name read differently.
     */
    public static final String NO_DOWNLOAD_PER_TOKEN = "noOfDownloadPerToken";
    public static final String CARD_STATE = "cardState";
    public static final String TTL_MINS = "ttlMins";
    public static final String SALT = "salt";
    public static final String HASH = "hash";
    public static final int SALT_BYTE_LENGTH = 16;

    @DatabaseField(generatedId = true, columnName = RECORD_ID)
    public long id;

    @DatabaseField(columnName = ISSUER_ID)
    public String issuerID;

    @DatabaseField(columnName = CARD_ID)
    public String cardID;

    @DatabaseField(columnName = TOKEN_ID)
    public String tokenID;

    @DatabaseField(columnName = MASKED_REAL_PAN)
    public String maskedRealPan;

    @DatabaseField(columnName = MASKED_PAN)
    public String maskedPan;

    @DatabaseField(columnName = TRACK2_DISC_DATA)
    public String track2DiscretionaryData;

    @DatabaseField(columnName = EXPIRY)
    public String expiry;

    @DatabaseField(columnName = ENCRYPTED_TLVS)
    public String encryptedTLVs;

    /**
     * If never set, this int column is saved as 0.
     */
    @DatabaseField(columnName = NO_DOWNLOAD_PER_TOKEN)
    public int numberOfTokenPerDownload;

    @DatabaseField(columnName = CARD_STATE)
    public String cardState;

    @DatabaseField(columnName = TTL_MINS)
    public int ttlMins;

    @DatabaseField(columnName = CARD_FACE_INDEX)
    public String cardFaceIdex;

    /**
     * The provisioning constructor does not set this field, so it stays 0 until
     * setCummulativeAmount is called.
     */
    @DatabaseField(columnName = CUMMULATIVE_AMOUNT)
    public long cummulativeAmount;

    /**
     * cardVersion, salt and hash are not filled by the provisioning constructor and stay null
     * until their setters are called.
     */
    @DatabaseField(columnName = UPDATE_CARDDATA_VERSION)
    public String cardVersion;

    @DatabaseField(columnName = SALT)
    public String salt;

    @DatabaseField(columnName = HASH)
    public String hash;

    public CardData() {
    }

    /**
     * Copies twelve fields from the provisioning card through the setters. id stays 0 so that
     * ORMLite generates it. cummulativeAmount, cardVersion, salt and hash are left at their
     * defaults.
     */
    public CardData(AccountProvisioningCard accountProvisioningCard) {
        this.setCardID(accountProvisioningCard.getCardID());
        this.setIssuerID(accountProvisioningCard.getIssuerID());
        this.setExpiry(accountProvisioningCard.getExpiry());
        this.setMaskedPan(accountProvisioningCard.getMaskedPan());
        this.setMaskedRealPan(accountProvisioningCard.getMaskedRealPan());
        this.setNumberOfTokenPerDownload(accountProvisioningCard.getNumTokensPerDownload());
        this.setEncryptedTLVs(accountProvisioningCard.getEncryptedTLV());
        this.setCardState(accountProvisioningCard.getCardState());
        this.setTtlMins(accountProvisioningCard.getTtl());
        this.setCardFaceIdex(accountProvisioningCard.getCardFaceIndex());
        this.setTokenID(accountProvisioningCard.getTokenID());
        this.setTrack2DiscretionaryData(accountProvisioningCard.getTrack2DiscretionaryData());
    }

    public String getCardFaceIdex() {
        return cardFaceIdex;
    }

    public String getCardID() {
        return cardID;
    }

    public String getCardState() {
        return cardState;
    }

    /**
     * Convert the card state (raw string) to token state (enum)
     *
     * @return various token states specified in {@link TokenStatus}
     */
    public TokenStatus getCardTokenState() {
        // The comparison ignores case, so "Active" and "SUSPENDED" both map to a status. A null
        // state or any other text, such as "deleted", falls through to TokenStatus.ERROR.
        if (cardState != null) {
            if (cardState.equalsIgnoreCase(SUSPENDED)) {
                return TokenStatus.SUSPENDED;
            } else if (cardState.equalsIgnoreCase(ACTIVE)) {
                return TokenStatus.ACTIVE;
            }
        }
        return TokenStatus.ERROR;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public long getCummulativeAmount() {
        return cummulativeAmount;
    }

    public String getEncryptedTLVs() {
        return encryptedTLVs;
    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * Returns the "hash" column value; setHashHex writes it.
     */
    public String getHashHex() {
        return hash;
    }

    public long getId() {
        return id;
    }

    public String getIssuerID() {
        return issuerID;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getMaskedRealPan() {
        return maskedRealPan;
    }

    public int getNumberOfTokenPerDownload() {
        return numberOfTokenPerDownload;
    }

    public String getSaltHex() {
        return salt;
    }

    public String getTokenID() {
        return tokenID;
    }

    public String getTrack2DiscretionaryData() {
        return track2DiscretionaryData;
    }

    /**
     * get Token validity in minutes
     *
     * @return Token validity in minutes
     */
    public int getTtlMins() {
        return ttlMins;
    }

    /**
     * Wraps the masked entries in brackets and separates them with commas without spaces. For
     * example, ["0123456789AB", "abc"] becomes "[01234567...,abc]", and an empty list becomes
     * "[]". A null element is masked to null and appended as "null". A null list throws
     * NullPointerException at data.size().
     */
    public String maskListTLVString(List<String> data) {
        StringBuffer output = new StringBuffer();
        output.append("[");
        for (int i = 0; i < data.size(); i++) {
            output.append(maskTLVString(data.get(i)));
            if (i < data.size() - 1)
                output.append(",");
        }
        output.append("]");
        return output.toString();
    }

    /**
     * Only strings longer than 9 characters are cut. The first 8 characters are kept and "..." is
     * added, so "0123456789" becomes "01234567..." while a 9-character string is returned whole.
     * Null is returned as null.
     */
    public String maskTLVString(String data) {
        if (data != null && data.length() > 9)
            return data.substring(0, 8) + "...";

        return data;
    }

    public void setCardFaceIdex(String cardFaceIdex) {
        this.cardFaceIdex = cardFaceIdex;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public void setCummulativeAmount(long cummulativeAmount) {
        this.cummulativeAmount = cummulativeAmount;
    }

    public void setEncryptedTLVs(String encryptedTLVs) {
        this.encryptedTLVs = encryptedTLVs;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setHashHex(String hash) {
        this.hash = hash;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIssuerID(String issuerID) {
        this.issuerID = issuerID;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public void setMaskedRealPan(String maskedRealPan) {
        this.maskedRealPan = maskedRealPan;
    }

    public void setNumberOfTokenPerDownload(int numberOfTokenPerDownload) {
        this.numberOfTokenPerDownload = numberOfTokenPerDownload;
    }

    public void setSaltHex(String salt) {
        this.salt = salt;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public void setTrack2DiscretionaryData(String track2DiscretionaryData) {
        this.track2DiscretionaryData = track2DiscretionaryData;
    }

    public void setTtlMins(int ttlMins) {
        this.ttlMins = ttlMins;
    }

    /**
     * Print serializable object for debugging purpose
     *
     * @return debugging string
     */
    public String toDebugString() {
        // Puts one field on each line. Only encryptedTLVs is shortened; every other field,
        // including salt and hash, is printed in full. If a field is added to the class, this
        // method and toString need to list it in the same way.
        return "CardData{" +
                "\nid=" + id +
                "\nissuerID='" + issuerID + '\'' +
                "\ncardID='" + cardID + '\'' +
                "\ntokenID='" + tokenID + '\'' +
                "\nmaskedRealPan='" + maskedRealPan + '\'' +
                "\nmaskedPan='" + maskedPan + '\'' +
                "\ntrack2DiscretionaryData='" + track2DiscretionaryData + '\'' +
                "\nexpiry='" + expiry + '\'' +
                "\nencryptedTLVs='" + maskTLVString(encryptedTLVs) + '\'' +
                "\nnumberOfTokenPerDownload=" + numberOfTokenPerDownload +
                "\ncardState='" + cardState + '\'' +
                "\nttlMins=" + ttlMins +
                "\ncardFaceIdex='" + cardFaceIdex + '\'' +
                "\ncummulativeAmount=" + cummulativeAmount +
                "\nsalt=" + salt +
                "\nhash=" + hash +
                "\ncardVersion=" + cardVersion +
                "\n}";
    }

    @Override
    public String toString() {
        // Prints the same fields in the same order as toDebugString, but on one comma-separated
        // line. encryptedTLVs is shortened here too.
        return "CardData{" +
                "id=" + id +
                ", issuerID='" + issuerID + '\'' +
                ", cardID='" + cardID + '\'' +
                ", tokenID='" + tokenID + '\'' +
                ", maskedRealPan='" + maskedRealPan + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", track2DiscretionaryData='" + track2DiscretionaryData + '\'' +
                ", expiry='" + expiry + '\'' +
                ", encryptedTLVs='" + maskTLVString(encryptedTLVs) + '\'' +
                ", numberOfTokenPerDownload=" + numberOfTokenPerDownload +
                ", cardState='" + cardState + '\'' +
                ", ttlMins=" + ttlMins +
                ", cardFaceIdex='" + cardFaceIdex + '\'' +
                ", cummulativeAmount=" + cummulativeAmount +
                ", salt=" + salt +
                ", hash=" + hash +
                ", cardVersion=" + cardVersion +
                '}';
    }
}
