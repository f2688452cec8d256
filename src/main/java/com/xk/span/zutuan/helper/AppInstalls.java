/*
 * Asks PackageManager for the package's info with no flags; a returned value means installed, and
 * NameNotFoundException means not installed.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells whether another app is installed. */
public class AppInstalls {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
