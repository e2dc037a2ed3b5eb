package com.zalnovex.netspay.skb;

/**
 * The key service is not in a state to do what was asked.
 */
public class SKBException extends Exception {

    public SKBException(String message) {
        super(message);
    }
}
