package com.zalnovex.nets.hcesdk.orm.database;

import mg.a_2;

/**
 * A transaction of a NOF card, in its own table "nof_transactions".
 */
@a_2(tableName = "nof_transactions")
public class NofTransactionData extends TransactionData {
}
