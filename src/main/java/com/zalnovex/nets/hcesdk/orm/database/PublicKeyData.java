/*
 * Maps one row of table "public_key", all as strings: the issuer id, the key's exponent and
 * modulus, an index number and a check value. The id is generated by the database on insert.
 */
package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;
import lombok.Setter;

/**
 * An issuer's public key, in table "public_key": one row for each issuer.
 */
@DatabaseTable(tableName = "public_key")
@Getter
@Setter
public class PublicKeyData {

    @DatabaseField(generatedId = true, columnName = "id")
    public long id;

    @DatabaseField(columnName = "issuer_id")
    public String issuerID;

    @DatabaseField(columnName = "exponent")
    public String exponent;

    @DatabaseField(columnName = "modulus")
    public String modulus;

    @DatabaseField(columnName = "indexNumber")
    public String indexNumber;

    @DatabaseField(columnName = "checkValue")
    public String checkValue;
}
