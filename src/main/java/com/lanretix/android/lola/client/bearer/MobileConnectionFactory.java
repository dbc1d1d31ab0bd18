/*
 * Chooses a MobileConnection for the running platform: devices below Lollipop get
 * MobileConnectionKitkat, and all others get MobileConnectionLollipop, each built around the
 * caller's ConnectivityManager.
 */
package com.lanretix.android.lola.client.bearer;

import android.net.ConnectivityManager;
import android.os.Build;

import com.lanretix.android.lola.client.util.LogUtil;

public class MobileConnectionFactory
{
    public static MobileConnection getInstance(ConnectivityManager connectivityManager)
    {
        LogUtil.methodStart("");
        MobileConnection mobileConnection;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            mobileConnection = new MobileConnectionKitkat(connectivityManager);
        }
        else
        {
            LogUtil.methodEnd("Lollipop");
            mobileConnection = new MobileConnectionLollipop(connectivityManager);
        }

        return mobileConnection;
    }
}
