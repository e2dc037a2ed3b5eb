package com.quamera.nofsdk.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The card-registration settings, and the start of the registration screen. NetspayService must be
 * started and its device key exchange done before the screen is opened.
 */
public class NofService {

    private static String nofWebRegistrationUrl;
    private static int navigationIcon;
    private static Drawable navigationBgColor;
    private static Registration registration;

    public static Drawable getNavigationBgColor() {
        return navigationBgColor;
    }

    public static int getNavigationIcon() {
        return navigationIcon;
    }

    public static String getNofWebRegistrationUrl() {
        return nofWebRegistrationUrl;
    }

    public static Registration getRegistrationInstace() {
        return registration;
    }

    /**
     * Shows the screen's toolbar in this colour; null hides it unless an icon is set.
     */
    public static void setNavigationBgColor(Integer color) {
        navigationBgColor = color == null ? null : new ColorDrawable(color);
    }

    /**
     * Shows the screen's toolbar with this drawable resource as its navigation icon; 0 for none.
     */
    public static void setNavigationIcon(int iconResId) {
        navigationIcon = iconResId;
    }

    public static void setNofWebRegistrationUrl(String url) {
        nofWebRegistrationUrl = url;
    }

    /**
     * Opens the registration screen; its result goes to the given Registration.
     */
    public static void startRegistration(Context context, Registration registration) {
        NofService.registration = registration;
        Intent intent = new Intent(context, NofRegistrationWebViewActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
