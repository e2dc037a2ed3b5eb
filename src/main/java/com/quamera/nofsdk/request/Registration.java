package com.quamera.nofsdk.request;

/**
 * The calling app's callback for the result of a card registration: the registration id on
 * success, or an error code.
 */
public interface Registration {

    void onResult(boolean isSuccess, String message);
}
