/*
 * Static helpers that check for Chrome and open a URL in a Chrome Custom Tab. All three are pinned
 * to the Chrome package name. isChromeEnabled reports whether that package is installed and
 * enabled. canChromeUseForCustomTabs reports whether it exposes the Custom Tabs service.
 * launchCustomTabs opens the URL and returns false instead of throwing when no activity can handle
 * it.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.lanretix.android.lola.client.util.LogUtil;

public class CustomTabsHelper {
    private static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";
    /**
     * Returns false in two cases: Chrome is missing (NameNotFoundException is logged), or Chrome
     * is installed but disabled.
     */
    static boolean isChromeEnabled(final Context context) {
        LogUtil.methodStart("");

        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(CHROME_PACKAGE, 0);
            LogUtil.methodEnd("" + info.enabled);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printStackTrace(e);
            LogUtil.e(e.getMessage());
        }

        LogUtil.methodEnd("false");
        return false; // Chrome is not installed
    }

    static boolean canChromeUseForCustomTabs(final Context context) {
        LogUtil.methodStart("");

        final PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
        intent.setPackage(CHROME_PACKAGE);

        // A null ResolveInfo means Chrome registers no service for the Custom Tabs connection
        // action.
        ResolveInfo info = pm.resolveService(intent, 0);
        if (info != null) {
            LogUtil.methodEnd("true");
            return true;
        }
        LogUtil.methodEnd("false");
        return false;
    }

    static boolean launchCustomTabs(final String url, final Activity activity) {
        LogUtil.methodStart(url);

        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // With the package fixed, no other browser is offered. If Chrome cannot handle the
            // intent, launchUrl throws ActivityNotFoundException, which is caught below and turned
            // into false.
            customTabsIntent.intent.setPackage(CHROME_PACKAGE);
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            LogUtil.printStackTrace(e);
            LogUtil.methodEnd("false");
            return false;
        }

        LogUtil.methodEnd("true");
        return true;
    }
}
