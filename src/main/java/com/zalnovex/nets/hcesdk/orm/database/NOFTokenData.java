package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A token of a NOF card, in its own table "nof_token".
 */
@DatabaseTable(tableName = "nof_token")
public class NOFTokenData extends TokenData {
}
