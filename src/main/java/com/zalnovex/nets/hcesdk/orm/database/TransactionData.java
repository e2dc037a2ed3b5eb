package com.zalnovex.nets.hcesdk.orm.database;

import dg.e_2;

import lombok.Getter;
import lombok.Setter;
import mg.a_2;

/**
 * A transaction of a card, in table "transactions". uploaded is 0 until the row is uploaded.
 */
@a_2(tableName = "transactions")
@Getter
@Setter
public class TransactionData {

    @e_2(generatedId = true, columnName = "ID")
    public long id;

    @e_2(columnName = "issuerId")
    public String issuerID;

    @e_2(columnName = "cardID")
    public String cardID;

    @e_2(columnName = "tokenID")
    public String tokenID;

    @e_2(columnName = "atc")
    public String atc;

    @e_2(columnName = "uploaded")
    public int uploaded;

    @e_2(columnName = "merchantName")
    public String merchantName;

    @e_2(columnName = "merchantLocation")
    public String merchantLocation;

    @e_2(columnName = "approvalCode")
    public String approvalCode;

    @e_2(columnName = "status")
    public String status;

    @e_2(columnName = "dateTime")
    public String dateTime;

    @e_2(columnName = "terminalId")
    public String terminalId;

    @e_2(columnName = "stan")
    public String stan;

    @e_2(columnName = "responseCode")
    public String responseCode;

    @e_2(columnName = "redemptionAmt")
    public String redemptionAmt;

    @e_2(columnName = "loyaltyProvider")
    public String loyaltyProvider;
}
