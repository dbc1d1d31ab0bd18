/*
 * Drives OIDC sign-in through auIdLoginLOLa against a local SignInServer, with Robolectric shadows
 * for Chrome, the connectivity service and activity starts. requestAuthentication starts a worker
 * that asks ConnectivityManager for a mobile network, and answerNetwork answers it. nextStarted
 * catches each Intent the code starts, and openCustomTab or startWebViewFlow builds the flow
 * activity. TestSupport.authorize gets the server's redirect for an authorization URL, and deliver
 * brings it back through AppLinksReceiveActivity. Recorder keeps the single OidcCallback result
 * and whether it came on the main looper.
 */
package com.lanretix.android.lola;

import static com.lanretix.android.lola.auIdLoginLOLa.Result.LOLA_ERR_CONNECTION;
import static com.lanretix.android.lola.auIdLoginLOLa.Result.LOLA_ERR_DISPLAY_TEXT;
import static com.lanretix.android.lola.auIdLoginLOLa.Result.LOLA_ERR_NEED_RELOGIN;
import static com.lanretix.android.lola.auIdLoginLOLa.Result.LOLA_RESULT_ERR_PARAM;
import static com.lanretix.android.lola.auIdLoginLOLa.Result.LOLA_RESULT_NO_ERROR;
import static com.lanretix.android.lola.auIdLoginLOLa.Result.LOLA_USER_CANCEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.android.lola.client.oidc.AppLinksReceiveActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.lanretix.android.lola.client.oidc.OidcWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import signin.SignInServer;

/**
 * Sign-in through the facade. The test plays the device and the browser only: Chrome on the
 * package manager, the answer to the mobile network request, opening the authorization URL at the
 * stand-in and delivering the redirect App Link.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
    private static final String CHROME = "com.android.chrome";
    /**
     * Expected prefix of each authorization URL the flow builds after initDevelop; assertions
     * compare by startsWith with a trailing question mark.
     */
    private static final String AUTHORIZE = "http://localhost:18080/authorize";
    private static final String MDN = "09012345678";

    private SignInServer server;
    private auIdLoginLOLa lola;
    private Activity host;
    private ConnectivityManager cm;
    /**
     * Requests already answered, so answerNetwork picks only a request made since its last call.
     */
    private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();
    /** The URL the last Custom Tab was opened on. */
    private String tabUrl;

    @Before
    public void setUp() throws IOException {
        server = TestSupport.startServer(null);
        // Known to the stand-in, but looked up only over a mobile network.
        server.registerMdn("127.0.0.1", MDN);
        lola = TestSupport.initDevelop();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void customTabsSignInThenTokens() throws Exception {
        installChrome(true, true);
        Recorder cb = new Recorder();
        ActivityController<OidcCustomTabsActivity> tabs = startCustomTabsFlow(cb, false);

        Uri auth = Uri.parse(tabUrl);
        assertTrue(tabUrl, tabUrl.startsWith(AUTHORIZE + "?"));
        assertEquals(TestSupport.CLIENT_ID, auth.getQueryParameter("client_id"));
        assertEquals("code", auth.getQueryParameter("response_type"));
        assertEquals("S256", auth.getQueryParameter("code_challenge_method"));
        // S256 sends the base64url SHA-256 of the verifier without padding: 32 bytes give 43
        // characters.
        assertEquals(43, auth.getQueryParameter("code_challenge").length());
        assertNotNull(auth.getQueryParameter("nonce"));
        String redirectUri = auth.getQueryParameter("redirect_uri");
        assertEquals("https://test.applinks.lola.example/" + host.getPackageName(), redirectUri);
        String state = auth.getQueryParameter("state");
        assertNotNull(state);
        assertNull("no mobile network, no MDN", auth.getQueryParameter("mdn"));

        // Returns the redirect URL the server answers with; it must carry a code and echo the
        // state sent.
        String redirect = TestSupport.authorize(tabUrl);
        Uri back = Uri.parse(redirect);
        assertTrue(redirect, redirect.startsWith(redirectUri + "?"));
        assertEquals(state, back.getQueryParameter("state"));
        assertNotNull(back.getQueryParameter("code"));

        deliver(tabs, redirect);
        // The callback gets the whole redirect URI, query included, and the Custom Tabs activity
        // finishes after reporting.
        assertEquals(redirect, succeeded(cb).toString());
        assertTrue(tabs.get().isFinishing());

        // The code and verifier of this sign-in are exchanged: the stand-in checks PKCE S256.
        TestSupport.TokenCallback tokens = new TestSupport.TokenCallback();
        assertEquals(LOLA_RESULT_NO_ERROR, lola.getAuthToken(null, tokens).getCode());
        TestSupport.waitUntil(() -> tokens.done);
        TestSupport.succeeded(tokens);
        assertNotNull(tokens.accessToken);
        assertEquals(3600, tokens.expiresIn);
    }

    @Test
    public void mobileNetworkMdnAndEffKidRetry() throws Exception {
        installChrome(true, true);
        Recorder cb = new Recorder();
        ActivityController<OidcCustomTabsActivity> tabs = startCustomTabsFlow(cb, true);
        assertEquals(MDN, Uri.parse(tabUrl).getQueryParameter("mdn"));
        assertNull(Uri.parse(tabUrl).getQueryParameter("eff_kid"));

        String first = TestSupport.authorize(tabUrl);
        // The first authorization, with mdn and no eff_kid, comes back with error_description
        // HNY50001. The assertions below show the flow retries with eff_kid instead of failing.
        assertEquals("HNY50001", Uri.parse(first).getQueryParameter("error_description"));
        deliver(tabs, first);

        // The activity stays and relaunches the Custom Tab on the retry URL.
        Intent relaunch = nextStarted();
        assertEquals(CHROME, relaunch.getPackage());
        Uri retry = relaunch.getData();
        // The retry must carry the eff_kid the server holds for this MDN and still carry the mdn.
        assertEquals(String.valueOf(server.effKid(MDN)), retry.getQueryParameter("eff_kid"));
        assertEquals(MDN, retry.getQueryParameter("mdn"));
        assertFalse(tabs.get().isFinishing());
        // Shown again and covered by the new tab: that is no cancel.
        tabs.restart().resume().pause().stop();

        String second = TestSupport.authorize(retry.toString());
        deliver(tabs, second);
        assertEquals(second, succeeded(cb).toString());
        // The mobile network was given back.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void redirectErrorsEndInFailure() throws Exception {
        installChrome(true, true);
        // A redirect whose state differs from the one sent ends in LOLA_ERR_DISPLAY_TEXT.
        assertEquals(LOLA_ERR_DISPLAY_TEXT, failWith("?code=abc&state=other").getCode());

        // An error redirect puts error and error_description into the message; of the three cases
        // here, only HNY50006 gives LOLA_ERR_NEED_RELOGIN.
        auIdLoginLOLa.Result other = failWith("?error=access_denied&error_description=HNY50099");
        assertEquals(LOLA_ERR_DISPLAY_TEXT, other.getCode());
        assertTrue(other.getMessage(), other.getMessage().contains("access_denied"));
        assertTrue(other.getMessage(), other.getMessage().contains("HNY50099"));

        auIdLoginLOLa.Result expired = failWith("?error=invalid_request&error_description=HNY50006");
        assertEquals(LOLA_ERR_NEED_RELOGIN, expired.getCode());
    }

    @Test
    public void returningWithoutRedirectCancels() throws Exception {
        installChrome(true, true);
        Recorder cb = new Recorder();
        ActivityController<OidcCustomTabsActivity> tabs = startCustomTabsFlow(cb, false);

        // Coming back to the front with no redirect delivered is how a user leaving the browser
        // looks to the activity.
        tabs.restart().resume();
        await(cb);
        assertEquals(LOLA_USER_CANCEL, cb.failure.getCode());
        assertTrue(tabs.get().isFinishing());
    }

    @Test
    public void webViewWithoutCustomTabsService() throws Exception {
        // Chrome is enabled but offers no Custom Tabs service, so the flow is expected to fall
        // back to OidcWebViewActivity.
        installChrome(true, false);
        Recorder cb = new Recorder();
        OidcWebViewActivity web = startWebViewFlow(cb, true);
        WebView view = webViewOf(web);
        String start = shadowOf(view).getLastLoadedUrl();
        assertTrue(start, start.startsWith(AUTHORIZE + "?"));
        assertEquals(MDN, Uri.parse(start).getQueryParameter("mdn"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // shouldOverrideUrlLoading returns false for a page that the WebView loads itself. It
        // returns true for a redirect the activity handles: the eff_kid retry, which it loads in
        // the same view, and the final redirect, which ends the flow.
        assertFalse("other pages stay in the WebView", client.shouldOverrideUrlLoading(view, AUTHORIZE));

        // The eff_kid retry loads in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, TestSupport.authorize(start)));
        String retry = shadowOf(view).getLastLoadedUrl();
        assertEquals(String.valueOf(server.effKid(MDN)), Uri.parse(retry).getQueryParameter("eff_kid"));
        assertFalse(web.isFinishing());

        String redirect = TestSupport.authorize(retry);
        assertTrue(client.shouldOverrideUrlLoading(view, redirect));
        assertEquals(redirect, succeeded(cb).toString());
        assertTrue(web.isFinishing());

        Recorder back = new Recorder();
        OidcWebViewActivity again = startWebViewFlow(back, false);
        // A back press before any redirect reports LOLA_USER_CANCEL and finishes the activity.
        again.onBackPressed();
        await(back);
        assertEquals(LOLA_USER_CANCEL, back.failure.getCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedBeforeTheBrowser() throws Exception {
        // A disabled Chrome package ends the flow with LOLA_ERR_DISPLAY_TEXT before any network
        // request or activity start.
        installChrome(false, true);
        assertEquals(LOLA_ERR_DISPLAY_TEXT, failedStart().getCode());

        installChrome(true, true);
        // init accepts this client id, but the flow started with it still fails before the
        // browser.
        assertEquals(LOLA_RESULT_NO_ERROR, lola.init(host.getApplication(), "unregistered-client").getCode());
        assertEquals(LOLA_ERR_DISPLAY_TEXT, failedStart().getCode());

        // Brings back the registered client, then stops the server, so the step before the browser
        // fails with a connection error.
        lola = TestSupport.initDevelop();
        server.stop();
        assertEquals(LOLA_ERR_CONNECTION, failedStart().getCode());
    }

    @Test
    public void customUrlCarriesTheSameQuery() throws Exception {
        installChrome(true, true);
        // A null URL is refused through the returned Result, before any flow starts.
        assertEquals(LOLA_RESULT_ERR_PARAM,
                lola.requestAuthenticationWithCustomUrl(host, null, null, new Recorder()).getCode());

        // Another name for the stand-in's authorization endpoint, so the query must be a real one.
        String custom = "http://127.0.0.1:18080/authorize";
        auIdLoginLOLa.OidcParam param = new auIdLoginLOLa.OidcParam();
        param.scope = "openid profile";
        param.prompt = "login";
        Recorder cb = new Recorder();
        assertEquals(LOLA_RESULT_NO_ERROR,
                lola.requestAuthenticationWithCustomUrl(host, param, custom, cb).getCode());
        // No MDN lookup for a custom URL: the flow goes straight on to the Custom Tab.
        ActivityController<OidcCustomTabsActivity> tabs = openCustomTab(nextStarted());
        Uri url = Uri.parse(tabUrl);
        assertTrue(tabUrl, tabUrl.startsWith(custom + "?"));
        // Exactly these nine names: scope and prompt from OidcParam join the flow's own
        // parameters, and no mdn is added.
        assertEquals(new HashSet<>(Arrays.asList("response_type", "client_id", "redirect_uri", "scope",
                        "state", "nonce", "code_challenge", "code_challenge_method", "prompt")),
                url.getQueryParameterNames());
        assertEquals("openid profile", url.getQueryParameter("scope"));

        deliver(tabs, TestSupport.authorize(tabUrl));
        assertNotNull(succeeded(cb).getQueryParameter("code"));
    }

    // ---- the device's and the browser's part ----

    private void installChrome(boolean enabled, boolean customTabsService) {
        // Installs Chrome with the given enabled flag. With customTabsService set, it also
        // registers a service for the CustomTabsService action; the tests show this decides
        // between Custom Tabs and the WebView.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = CHROME;
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = CHROME;
        chrome.applicationInfo.enabled = enabled;
        ShadowPackageManager pm = shadowOf(host.getPackageManager());
        pm.installPackage(chrome);
        if (customTabsService) {
            ComponentName service = new ComponentName(CHROME, CHROME + ".CustomTabsConnectionService");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    /** Answers the flow's request for a mobile network once the worker has made it. */
    private void answerNetwork(boolean mobile) throws InterruptedException {
        ConnectivityManager.NetworkCallback[] request = new ConnectivityManager.NetworkCallback[1];
        TestSupport.waitUntil(() -> {
            for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
                // HashSet.add returns false for a callback seen before, so each call answers the
                // first request not yet answered.
                if (answered.add(c)) {
                    request[0] = c;
                    return true;
                }
            }
            return false;
        });
        if (mobile) {
            // onAvailable hands the flow a shadow Network as the mobile one; onUnavailable lets it
            // go on without an MDN.
            request[0].onAvailable(ShadowNetwork.newInstance(7));
        } else {
            request[0].onUnavailable();
        }
    }

    /** The next activity started, from any thread. */
    private Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so each call yields the next
        // start; the assignment in the condition keeps the non-null one.
        TestSupport.waitUntil(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        return next[0];
    }

    private ActivityController<OidcCustomTabsActivity> startCustomTabsFlow(Recorder cb, boolean mobile)
            throws InterruptedException {
        assertEquals(LOLA_RESULT_NO_ERROR, lola.requestAuthentication(host, null, cb).getCode());
        answerNetwork(mobile);
        return openCustomTab(nextStarted());
    }

    /** Shows the activity, which opens the Custom Tab in Chrome; the tab then covers it. */
    private ActivityController<OidcCustomTabsActivity> openCustomTab(Intent intent) throws InterruptedException {
        assertEquals(OidcCustomTabsActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, and during these the activity starts Chrome with
        // the URL from its extra.
        ActivityController<OidcCustomTabsActivity> tabs =
                Robolectric.buildActivity(OidcCustomTabsActivity.class, intent).setup();
        Intent tab = nextStarted();
        assertEquals(CHROME, tab.getPackage());
        tabUrl = tab.getDataString();
        assertEquals(intent.getStringExtra("com.lanretix.android.lola.oidcAuthenticationUrl"), tabUrl);
        // Pause and stop model the tab covering the activity, so a later restart without a
        // redirect reads as a return from the browser.
        tabs.pause().stop();
        return tabs;
    }

    /** The redirect as the system delivers an App Link: to AppLinksReceiveActivity, on to the flow. */
    private void deliver(ActivityController<OidcCustomTabsActivity> tabs, String redirect)
            throws InterruptedException {
        // Only create is run: the receiver relays the URI and finishes at once. CLEAR_TOP with
        // SINGLE_TOP sends the relay to the existing flow activity through newIntent.
        Activity receiver = Robolectric.buildActivity(AppLinksReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create().get();
        assertTrue(receiver.isFinishing());
        Intent relay = nextStarted();
        assertEquals(OidcCustomTabsActivity.class.getName(), relay.getComponent().getClassName());
        assertEquals(redirect, relay.getDataString());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking checks that both flags are set while allowing others.
        assertEquals(flags, relay.getFlags() & flags);
        tabs.newIntent(relay);
    }

    private OidcWebViewActivity startWebViewFlow(Recorder cb, boolean mobile) throws InterruptedException {
        assertEquals(LOLA_RESULT_NO_ERROR, lola.requestAuthentication(host, null, cb).getCode());
        answerNetwork(mobile);
        Intent intent = nextStarted();
        assertEquals(OidcWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String start = intent.getStringExtra("com.lanretix.android.lola.oidcWebViewStartUrl");
        assertEquals(intent.getStringExtra("com.lanretix.android.lola.oidcWebViewRedirectUrl"),
                Uri.parse(start).getQueryParameter("redirect_uri"));
        return Robolectric.buildActivity(OidcWebViewActivity.class, intent).setup().get();
    }

    private static WebView webViewOf(Activity activity) {
        // Assumes the activity's WebView is the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A flow that ends with the given redirect query on the redirect URI. */
    private auIdLoginLOLa.Result failWith(String query) throws InterruptedException {
        Recorder cb = new Recorder();
        ActivityController<OidcCustomTabsActivity> tabs = startCustomTabsFlow(cb, false);
        // The redirect is built from the flow's own redirect_uri and the given query, without
        // asking the server.
        deliver(tabs, Uri.parse(tabUrl).getQueryParameter("redirect_uri") + query);
        await(cb);
        // A failing flow must not also report a URI.
        assertNull(cb.uri);
        return cb.failure;
    }

    /** A flow that fails before any network request or activity. */
    private auIdLoginLOLa.Result failedStart() throws InterruptedException {
        Recorder cb = new Recorder();
        assertEquals(LOLA_RESULT_NO_ERROR, lola.requestAuthentication(host, null, cb).getCode());
        await(cb);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        return cb.failure;
    }

    private static void await(Recorder cb) throws InterruptedException {
        TestSupport.waitUntil(() -> cb.done);
        // Whatever thread ended the flow, the result must arrive on the main looper.
        assertTrue("callback on the main looper", cb.onMain);
    }

    private static Uri succeeded(Recorder cb) throws InterruptedException {
        await(cb);
        // Comparing the message instead of the object makes a failure show the library's reason.
        assertNull(cb.failure == null ? null : cb.failure.getMessage());
        return cb.uri;
    }

    private static class Recorder implements auIdLoginLOLa.OidcCallback {
        /**
         * volatile, so the polling thread sees the write; uri, failure and onMain are set before
         * done, so they are visible once done reads true.
         */
        volatile boolean done;
        boolean onMain;
        Uri uri;
        auIdLoginLOLa.Result failure;

        @Override
        public void onSuccess(Uri uri) {
            this.uri = uri;
            finish();
        }

        @Override
        public void onFailure(auIdLoginLOLa.Result result) {
            failure = result;
            finish();
        }

        private void finish() {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }
}
