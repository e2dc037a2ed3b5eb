package com.zalnovex.netspay.skb;

/**
 * The WBK was agreed already.
 */
public class WBKAlreadyInitializedException extends Exception {

    public WBKAlreadyInitializedException(String message) {
        super(message);
    }
}
