/*
 * Maps one transaction row: every field is a string except the generated id and the uploaded flag.
 * Some column names differ from their field names, such as issuerId for issuerID and ID for id.
 * Queries built through k_2, q_2 or p_2 must therefore name the columns, not the fields.
 */
package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;
import lombok.Setter;

/**
 * A transaction of a card, in table "transactions". uploaded is 0 until the row is uploaded.
 */
@DatabaseTable(tableName = "transactions")
@Getter
@Setter
public class TransactionData {

    @DatabaseField(generatedId = true, columnName = "ID")
    public long id;

    @DatabaseField(columnName = "issuerId")
    public String issuerID;

    @DatabaseField(columnName = "cardID")
    public String cardID;

    @DatabaseField(columnName = "tokenID")
    public String tokenID;

    @DatabaseField(columnName = "atc")
    public String atc;

    /**
     * A Java int starts at 0, so a row created without setting this field counts as not uploaded.
     */
    @DatabaseField(columnName = "uploaded")
    public int uploaded;

    @DatabaseField(columnName = "merchantName")
    public String merchantName;

    @DatabaseField(columnName = "merchantLocation")
    public String merchantLocation;

    @DatabaseField(columnName = "approvalCode")
    public String approvalCode;

    @DatabaseField(columnName = "status")
    public String status;

    @DatabaseField(columnName = "dateTime")
    public String dateTime;

    @DatabaseField(columnName = "terminalId")
    public String terminalId;

    @DatabaseField(columnName = "stan")
    public String stan;

    @DatabaseField(columnName = "responseCode")
    public String responseCode;

    @DatabaseField(columnName = "redemptionAmt")
    public String redemptionAmt;

    @DatabaseField(columnName = "loyaltyProvider")
    public String loyaltyProvider;
}
