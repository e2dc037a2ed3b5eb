package com.zalnovex.nets.hcesdk.model;

import com.zalnovex.nets.hcesdk.orm.database.TransactionData;

import lombok.Getter;

/**
 * A stored transaction as the SDK hands it to its caller.
 */
@Getter
public class Transaction {

    public final TransactionData data;

    public Transaction(TransactionData data) {
        this.data = data;
    }
}
