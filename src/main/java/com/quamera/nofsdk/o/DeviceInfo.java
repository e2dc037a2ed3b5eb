package com.quamera.nofsdk.o;

import android.content.Context;
import android.provider.Settings;

import com.zalnovex.netspay.api.NetspayService;

import java.util.UUID;

/**
 * The device's id as the host knows it: ANDROID_ID, or where the platform gives none, an id that
 * the SDK makes once and keeps.
 */
public class DeviceInfo {

    public static DeviceInfo instance;

    public final String deviceId;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public static void initialize(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = Codec.getPref(context, NetspayService.CONFIG, "KEY_DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                Codec.setPref(context, NetspayService.CONFIG, "KEY_DEVICE_ID", deviceId);
            }
        }
        instance = new DeviceInfo(deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }
}
