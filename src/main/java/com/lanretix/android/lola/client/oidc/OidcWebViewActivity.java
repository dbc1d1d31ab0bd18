/*
 * Loads the start URL from the intent in a WebView with JavaScript enabled and checks each
 * navigation for one that starts with the redirect URL. Such a navigation is not loaded. Instead,
 * onRedirect finishes the flow, loads a retry URL in the same WebView, or reports that the retry
 * failed. OidcManager is always called on a new thread, and every path except a successful retry
 * ends with exit().
 */
package com.lanretix.android.lola.client.oidc;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;

/**
 * Shows the authentication URL in a WebView where Custom Tabs can't be used. A navigation to the
 * redirect URL is handled as OidcCustomTabsActivity.onNewIntent handles the App Link; back cancels.
 */
public class OidcWebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.methodStart("");

        String startUrl = getIntent().getStringExtra("com.lanretix.android.lola.oidcWebViewStartUrl");
        final String redirectUrl = getIntent().getStringExtra("com.lanretix.android.lola.oidcWebViewRedirectUrl");

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Without a redirect URL every page loads normally; the prefix match also catches
                // the redirect with its query, which carries code and state.
                if (redirectUrl == null || !url.startsWith(redirectUrl)) {
                    return false;
                }
                onRedirect(Uri.parse(url));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(startUrl);

        LogUtil.methodEnd("");
    }

    private void onRedirect(final Uri uri) {
        LogUtil.methodStart("");
        OidcManager oidcManager = OidcManager.getInstance();
        if (!oidcManager.isRetryRequired(uri)) {
            // shouldOverrideUrlLoading runs on the main thread, so the OidcManager work is moved
            // onto its own thread.
            new Thread(() -> OidcManager.getInstance().finishAuthentication(uri)).start();
        } else {
            // 再試行時
            final OidcParam.OidcAuthzAuReqUrl retryUrl = oidcManager.getOidcAuthzAuReqRetryUrl(uri);
            if (retryUrl.asyncResult.getResultCode() == ResultConstants.A_SUCCESS.getResultCode()) {
                // The activity stays open to show the retry page, so exit() is skipped.
                webView.loadUrl(retryUrl.url);
                LogUtil.methodEnd("retry");
                return;
            }
            // A retry URL that could not be built ends the flow through retryFailed with that
            // URL's result.
            new Thread(() -> OidcManager.getInstance().retryFailed(retryUrl.asyncResult)).start();
        }
        exit();
        LogUtil.methodEnd("");
    }

    @Override
    public void onBackPressed() {
        LogUtil.methodStart("");
        // The cancel is started on its own thread and the activity closes without waiting for it.
        new Thread(() -> OidcManager.getInstance().cancelAuthentication()).start();
        exit();
        LogUtil.methodEnd("");
    }
}
