package com.quamera.nofsdk.request;

import com.quamera.nofsdk.o.Logger;

/**
 * STAND-IN for the device-integrity engine, which is not part of this SDK: it only logs the
 * activity events that the SDK reports to it.
 */
public class VGuardService {

    public static void onActivityPaused() {
        Logger.log(VGuardService.class.getName(), "onActivityPaused");
    }
}
