package com.zalnovex.nets.hcesdk.orm.database;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A transaction of a NOF card, in its own table "nof_transactions".
 */
@DatabaseTable(tableName = "nof_transactions")
public class NofTransactionData extends TransactionData {
}
