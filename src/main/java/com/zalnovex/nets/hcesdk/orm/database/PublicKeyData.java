package com.zalnovex.nets.hcesdk.orm.database;

import dg.e_2;

import lombok.Getter;
import lombok.Setter;
import mg.a_2;

/**
 * An issuer's public key, in table "public_key": one row for each issuer.
 */
@a_2(tableName = "public_key")
@Getter
@Setter
public class PublicKeyData {

    @e_2(generatedId = true, columnName = "id")
    public long id;

    @e_2(columnName = "issuer_id")
    public String issuerID;

    @e_2(columnName = "exponent")
    public String exponent;

    @e_2(columnName = "modulus")
    public String modulus;

    @e_2(columnName = "indexNumber")
    public String indexNumber;

    @e_2(columnName = "checkValue")
    public String checkValue;
}
