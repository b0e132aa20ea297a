/*
 * Checks through PackageManager whether packages are installed and whether this widget's version
 * is high enough to refresh, and opens store links.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.App;

public class AppInstallUtils {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that
            // exception is the only signal used.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP_PACKAGE);
    }

    public static void openMarketUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The flag is needed when the context is not an Activity. Any failure to start, such
            // as no app handling the URL, is printed and swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshing needs this widget to be at least the main app's minimum supported version.
     */
    public static boolean isRefreshEnabled(Context context) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The minimum starts at 0 in App, so refresh stays enabled until a higher one is set.
            // In the rules test, a minimum of 2 drops the periodic tick and a minimum of 1 lets it
            // through.
            return versionCode >= App.getInstance().getSupportMiniVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
