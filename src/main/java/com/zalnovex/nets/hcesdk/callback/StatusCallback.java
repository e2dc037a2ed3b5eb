package com.zalnovex.nets.hcesdk.callback;

/**
 * The caller's callback for a task's result.
 */
public interface StatusCallback<S, F> {

    void success(S result);

    void failure(F result);
}
