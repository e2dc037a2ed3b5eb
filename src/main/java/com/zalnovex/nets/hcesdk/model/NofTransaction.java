package com.zalnovex.nets.hcesdk.model;

import com.zalnovex.nets.hcesdk.orm.database.NofTransactionData;

/**
 * A stored NOF transaction as the SDK hands it to its caller.
 */
public class NofTransaction extends Transaction {

    public NofTransaction(NofTransactionData data) {
        super(data);
    }
}
