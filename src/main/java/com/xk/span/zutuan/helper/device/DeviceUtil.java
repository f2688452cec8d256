/*
 * Reads Settings.Secure.ANDROID_ID through the content resolver and turns a null result into an
 * empty string, so callers always get non-null text.
 */
package com.xk.span.zutuan.helper.device;

import android.content.Context;
import android.provider.Settings;

/** Device identity sent with server requests. */
public class DeviceUtil {

    /** The device's ANDROID_ID, or "" when it is not available. */
    public static String getDeviceInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
