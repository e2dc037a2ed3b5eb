package com.zalnovex.nets.hcesdk.exception;

/**
 * A service was asked for before it was started.
 */
public class ServiceNotInitializedException extends Exception {

    public ServiceNotInitializedException() {
        super("Service not initialized");
    }
}
