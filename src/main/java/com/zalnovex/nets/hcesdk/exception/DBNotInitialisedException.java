package com.zalnovex.nets.hcesdk.exception;

/**
 * DB.getInstance was called before DB.initialise.
 */
public class DBNotInitialisedException extends Exception {

    public DBNotInitialisedException() {
        super("DB not initialised");
    }
}
