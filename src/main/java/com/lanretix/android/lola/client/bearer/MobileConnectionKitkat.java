package com.lanretix.android.lola.client.bearer;

import android.net.ConnectivityManager;
import android.net.Network;

import com.lanretix.android.lola.client.util.LogUtil;

/**
 * Below API 21 no network can be requested or bound, so no mobile connection is reported and the
 * flow goes on without an MDN.
 */
public class MobileConnectionKitkat implements MobileConnection {

    MobileConnectionKitkat(ConnectivityManager connectivityManager) {
    }

    @Override
    public void changeToMobileConnection(Callback callback) {
        LogUtil.methodStart("");
        callback.onResult(false);
        LogUtil.methodEnd("");
    }

    @Override
    public Network getNetwork() {
        return null;
    }

    @Override
    public void restore() {
    }
}
