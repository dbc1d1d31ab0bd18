package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import signin.SignInServer;

/** What the tests share: the app's meta-data, init, the stand-in on the develop port, waiting. */
final class TestSupport {
    static final String CLIENT_ID = "some-client-id";

    private TestSupport() {
    }

    static void setMetaData(String serverEnv, String appLinksPrefix) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.lanretix.android.lola.serverEnv", serverEnv);
        metaData.putString("com.lanretix.android.lola.appLinksPrefix", appLinksPrefix);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** An app set to "develop", initialised as an app does it. */
    static auIdLoginLOLa initDevelop() {
        setMetaData("develop", "test.");
        auIdLoginLOLa lola = new auIdLoginLOLa();
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_NO_ERROR,
                lola.init(RuntimeEnvironment.getApplication(), CLIENT_ID).getCode());
        return lola;
    }

    /** The sign-in stand-in on the port the develop URLs name, knowing CLIENT_ID. */
    static SignInServer startServer(File buttonDir) throws IOException {
        SignInServer server = new SignInServer(18080, buttonDir);
        server.registerClient(CLIENT_ID);
        server.start();
        return server;
    }

    /** The authorization request as the browser makes it; returns where the stand-in redirects. */
    static String authorize(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        try {
            assertEquals(302, con.getResponseCode());
            return con.getHeaderField("Location");
        } finally {
            con.disconnect();
        }
    }

    /** Runs what worker threads post to the main looper until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Fails with the failure's message unless the callback got onSuccess. */
    static void succeeded(TokenCallback cb) {
        assertNull(cb.failure == null ? null : cb.failure.getMessage());
    }

    /** Records what an AuthTokenCallback receives. */
    static class TokenCallback implements auIdLoginLOLa.AuthTokenCallback {
        volatile boolean done;
        String accessToken;
        long expiresIn;
        String[] rest;
        auIdLoginLOLa.Result failure;

        @Override
        public void onSuccess(String accessToken, long expiresIn, String refreshToken, String idToken, String scope) {
            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
            this.rest = new String[] {refreshToken, idToken, scope};
            done = true;
        }

        @Override
        public void onFailure(auIdLoginLOLa.Result result) {
            failure = result;
            done = true;
        }
    }
}
