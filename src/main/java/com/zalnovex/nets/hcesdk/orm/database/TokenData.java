package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A token of a card, in table "token". createDt is the insert time that the expiry purge reads.
 */
@DatabaseTable(tableName = "token")
@Getter
@Setter
public class TokenData {

    @DatabaseField(generatedId = true, columnName = "id")
    public long id;

    @DatabaseField(columnName = "issuerID")
    public String issuerID;

    @DatabaseField(columnName = "cardOID")
    public String cardOID;

    @DatabaseField(columnName = "tokenID")
    public String tokenID;

    @DatabaseField(columnName = "createDt")
    public Date createDT;
}
