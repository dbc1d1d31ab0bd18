/*
 * Static helpers for the client. They read the app's manifest meta-data, check strings and ABIs,
 * build the User-Agent, and pick a per-environment value from lists ordered like
 * Constants.SERVER_ENV_LIST.
 */
package com.lanretix.android.lola.client.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.android.lola.client.Constants;
import com.lanretix.android.lola.client.auIdLoginLOLaInternal;

import java.util.List;

public class Util {
    private static final String META_SERVER_ENV = "com.lanretix.android.lola.serverEnv";
    private static final String META_APP_LINKS_PREFIX = "com.lanretix.android.lola.appLinksPrefix";

    private Util() {
    }

    public static boolean isX86Abi() {
        // True when any supported ABI, such as x86 or x86_64, starts with x86, even when an ARM
        // ABI is listed as well.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStringValid(String s) {
        return s != null && !s.isEmpty();
    }

    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // An app with no meta-data at all gets null, the same as for a missing key.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printStackTrace(e);
            return null;
        }
    }

    /**
     * One of Constants.SERVER_ENV_LIST, or null or another value when the app's meta-data is wrong.
     */
    public static String getServerEnv(Context context) {
        return getMetaData(context, META_SERVER_ENV);
    }

    /**
     * An absent prefix reads as "".
     */
    public static String getAppLinksPrefix(Context context) {
        String prefix = getMetaData(context, META_APP_LINKS_PREFIX);
        // Mapping null to "" lets OidcParam join the prefix straight onto the host.
        return prefix == null ? "" : prefix;
    }

    public static String getUserAgent(String packageName) {
        // Produces "LOLa/<library version> (<package>; Android <release>)".
        return "LOLa/" + auIdLoginLOLaInternal.getInstance().getVersion() + " (" + packageName + "; Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * list holds one value per entry of Constants.SERVER_ENV_LIST, in its order. Null for an
     * environment the list lacks.
     */
    public static Object getValueFromServerEnv(List<?> list, String serverEnv) {
        // "develop" gives index 1, so the second entry is returned; a null or unknown name gives
        // -1 and therefore null.
        int index = Constants.SERVER_ENV_LIST.indexOf(serverEnv);
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }
}
