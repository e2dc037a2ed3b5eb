package com.zalnovex.nets.hcesdk.orm.database;

import mg.a_2;

/**
 * A token of a NOF card, in its own table "nof_token".
 */
@a_2(tableName = "nof_token")
public class NOFTokenData extends TokenData {
}
