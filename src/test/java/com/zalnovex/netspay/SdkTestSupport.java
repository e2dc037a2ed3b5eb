/*
 * Tests call reset around each case so that every static singleton is rebuilt by the next
 * initialize, and pass a Result to a task as its callback. Result's fields are volatile because a
 * background thread writes them while the test thread polls done in await.
 */
package com.zalnovex.netspay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quamera.nofsdk.o.DeviceInfo;
import com.quamera.nofsdk.o.KeyCache;
import com.zalnovex.nets.hcesdk.callback.StatusCallback;
import com.zalnovex.nets.hcesdk.orm.DB;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.skb.SpongyCastleService;

import java.util.function.BooleanSupplier;

/** Resets the SDK's singletons between tests, and waits on background work as the main looper runs. */
public class SdkTestSupport {

    public static void reset() {
        NetspayService.INSTANCE = null;
        DeviceInfo.instance = null;
        SpongyCastleService.INSTANCE = null;
        // Releases the ORMLite helper only when a DB was open, so a test that never opened one
        // releases nothing.
        if (DB.db != null) {
            DB.db = null;
            OpenHelperManager.releaseHelper();
        }
        KeyCache.cache.clear();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1500 times, 10 ms apart (about 15 seconds), idling the main looper each
        // round so callbacks posted there can set the flag; the final idle runs anything posted as
        // the flag turned true.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a task reports. */
    public static class Result implements StatusCallback<String, String> {
        public volatile String success;
        public volatile String failure;
        public volatile boolean done;

        @Override
        public void success(String result) {
            success = result;
            done = true;
        }

        @Override
        public void failure(String result) {
            failure = result;
            done = true;
        }
    }
}
