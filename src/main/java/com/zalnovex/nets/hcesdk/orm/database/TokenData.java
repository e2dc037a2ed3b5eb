package com.zalnovex.nets.hcesdk.orm.database;

import dg.e_2;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import mg.a_2;

/**
 * A token of a card, in table "token". createDt is the insert time that the expiry purge reads.
 */
@a_2(tableName = "token")
@Getter
@Setter
public class TokenData {

    @e_2(generatedId = true, columnName = "id")
    public long id;

    @e_2(columnName = "issuerID")
    public String issuerID;

    @e_2(columnName = "cardOID")
    public String cardOID;

    @e_2(columnName = "tokenID")
    public String tokenID;

    @e_2(columnName = "createDt")
    public Date createDT;
}
