package com.lanretix.android.lola.client.bearer;

import android.net.Network;

/**
 * Switches the process onto the mobile (cellular) network for a lookup that must come from it, and
 * back again with restore().
 */
public interface MobileConnection {
    void changeToMobileConnection(Callback callback);

    Network getNetwork();

    void restore();

    interface Callback {
        /**
         * Called once: true when the process now uses the mobile network, false when none came.
         */
        void onResult(boolean isConnected);
    }
}
