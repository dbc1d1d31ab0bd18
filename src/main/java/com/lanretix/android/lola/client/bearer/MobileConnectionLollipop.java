/*
 * Asks ConnectivityManager for a cellular network with internet capability and, once one is
 * available, binds the whole process to it, so later connections use that line. A request can end
 * in three ways: onAvailable, onUnavailable, or a 10-second timer on the main looper. report()
 * lets only the first of these reach the callback. getNetwork returns the bound network until
 * restore() unbinds the process, unregisters the request and clears it.
 */
package com.lanretix.android.lola.client.bearer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.lola.client.util.LogUtil;

/**
 * Requests a cellular network and binds the process to it until restore().
 */
public class MobileConnectionLollipop implements MobileConnection {
    /**
     * How long requestNetwork may take before no mobile network is reported; 10000 ms is 10
     * seconds.
     */
    private static final long REQUEST_TIMEOUT_MS = 10000;

    private final ConnectivityManager connectivityManager;
    /**
     * Kept so that the timeout and restore() unregister the same callback object that
     * requestNetwork registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private Network network;
    /**
     * Set by the first of onAvailable, onUnavailable or the timer; nothing in this class resets
     * it.
     */
    private boolean isReported;

    MobileConnectionLollipop(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void changeToMobileConnection(final Callback callback) {
        LogUtil.methodStart("");
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                // An onAvailable that comes after the timeout or onUnavailable is ignored, so the
                // process is not bound once the caller has already heard false.
                if (!report()) {
                    return;
                }
                network = available;
                // The process is bound before the callback runs, so the caller's next request
                // already goes out over the cellular network.
                bindProcess(available);
                callback.onResult(true);
            }

            @Override
            public void onUnavailable() {
                if (report()) {
                    callback.onResult(false);
                }
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);

        // No answer in time means no mobile network.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (report()) {
                    // On timeout the pending request is released here, because nothing else
                    // unregisters it on this path.
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    callback.onResult(false);
                }
            }
        }, REQUEST_TIMEOUT_MS);
        LogUtil.methodEnd("");
    }

    /**
     * synchronized because the network callbacks and the main-looper timer can run on different
     * threads; the first call returns true and every later one false.
     */
    private synchronized boolean report() {
        boolean first = !isReported;
        isReported = true;
        return first;
    }

    private void bindProcess(Network target) {
        // bindProcessToNetwork exists from API 23; API 21 and 22 use the static
        // setProcessDefaultNetwork. Both unbind when given null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(target);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(target);
        }
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    public void restore() {
        LogUtil.methodStart("");
        // Unbinding first returns traffic to the default network before the cellular request is
        // released.
        bindProcess(null);
        connectivityManager.unregisterNetworkCallback(networkCallback);
        network = null;
        LogUtil.methodEnd("");
    }
}
