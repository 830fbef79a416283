package com.Velvilia.djbulanbintangoffline;

import android.app.ActivityThread;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

/**
 * Store links. isAmazonDevice and isTelevision are asked without a Context: the first reads the
 * device's maker, the second the running application's UI mode.
 */
final class MarketUtils {
    private MarketUtils() {
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isTelevision() {
        // No Context is passed in, so the UI mode service is taken from the process's running
        // Application.
        UiModeManager uiModeManager = (UiModeManager) ActivityThread.currentApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** The app id that a "details?id=..." sublink names, or "". */
    static String extractAppId(String sublink) {
        // The sublink is parsed as a market: URI so that getQueryParameter can read id. For
        // example, "details?id=a.b" gives "a.b". Other sublinks, or one without an id, give "".
        String appId = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return appId != null ? appId : "";
    }

    /** The sublink's market link when something on the device opens it, or "". */
    static String resolveId(Context context, String sublink) {
        String link = "market://" + sublink;
        return opens(context, link) ? link : "";
    }

    /** Opens the link, or the fallback when nothing opens the link. */
    static void openLink(Context context, String link, String fallback) {
        // startActivity gets the fallback when no activity resolves the link. The fallback itself
        // is not checked before it is started.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(opens(context, link) ? link : fallback)));
    }

    private static boolean opens(Context context, String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).resolveActivity(context.getPackageManager()) != null;
    }
}
