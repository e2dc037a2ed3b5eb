/*
 * Holds the application context and the host URL in one static instance that initialize creates.
 * It keeps string settings through Codec in the preferences named by CONFIG. getInstance, and so
 * HostAdaptor.post, throws ServiceNotInitializedException until initialize has run.
 */
package com.zalnovex.netspay.api;

import android.content.Context;

import com.quamera.nofsdk.o.Codec;
import com.quamera.nofsdk.o.DeviceInfo;
import com.quamera.nofsdk.o.SecureServiceProvider;
import com.zalnovex.nets.hcesdk.exception.ServiceNotInitializedException;
import com.zalnovex.nets.hcesdk.orm.DB;
import com.zalnovex.netspay.skb.SpongyCastleService;

/**
 * The SDK's entry point: the calling app starts it with its context, the payment host's URL and
 * its application id, then runs the SDK's tasks (DiffieHellmanTask first).
 */
public class NetspayService {

    public static final String CONFIG = "NETSPAY_CONFIG";

    public static NetspayService INSTANCE;

    public final Context context;
    public final String hostUrl;

    public NetspayService(Context context, String hostUrl) {
        this.context = context;
        this.hostUrl = hostUrl;
    }

    public static NetspayService initialize(Context context, String hostUrl, String applicationId) {
        // Only the application context is kept, so an activity passed in is not held after the
        // call.
        Context appContext = context.getApplicationContext();
        DeviceInfo.initialize(appContext);
        SpongyCastleService.initialize(appContext);
        DB.initialise(appContext);
        // Calling initialize again replaces the instance and its host URL. References taken
        // earlier from getInstance keep the old one.
        INSTANCE = new NetspayService(appContext, hostUrl);
        // The application id goes under KEY_APP_ID in the CONFIG preferences, where get reads it
        // back.
        INSTANCE.store("KEY_APP_ID", applicationId);
        return INSTANCE;
    }

    public static NetspayService getInstance() throws ServiceNotInitializedException {
        if (INSTANCE == null) {
            throw new ServiceNotInitializedException();
        }
        return INSTANCE;
    }

    public String get(String key) {
        return Codec.getPref(context, CONFIG, key, null);
    }

    public Context getContext() {
        return context;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getPackageCodePath() {
        return context.getPackageCodePath();
    }

    public SecureServiceProvider getSecureServiceProvider() throws ServiceNotInitializedException {
        return SpongyCastleService.getInstance();
    }

    public void store(String key, String value) {
        Codec.setPref(context, CONFIG, key, value);
    }
}
