/*
 * Hosts the browser step of an OIDC flow. It opens the authorization URL in a Chrome Custom Tab,
 * receives the redirect through onNewIntent, and reports the outcome to OidcManager. Each
 * notification that ends the flow runs on a new thread while the activity exits at once. A shared
 * resume state detects a return without a redirect: onResume in INIT moves to WAIT_CANCEL, and
 * onResume in any other state cancels authentication. A redirect that needs a retry fetches a new
 * URL and opens a fresh tab instead of finishing.
 */
package com.lanretix.android.lola.client.oidc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.ActionBar;

import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;

public class OidcCustomTabsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.methodStart("");

        // When the activity is restored from saved state, the tab is not launched a second time.
        if (savedInstanceState != null) {
            LogUtil.methodEnd("savedInstanceState != null");
            return;
        }

        Intent intent = getIntent();
        String oidcAuthenticationUrl =
                intent.getStringExtra("com.lanretix.android.lola.oidcAuthenticationUrl");
        // If the tab cannot be opened, OidcManager is told of the failure off the main thread and
        // the activity closes.
        if (!CustomTabsHelper.launchCustomTabs(oidcAuthenticationUrl, this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().launchCustomTabsFailed();
                }
            }).start();
            exit();
        }

        LogUtil.methodEnd("");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.methodStart("");

        OidcManager oidcManager = OidcManager.getInstance();
        // Redirects that need no retry are handed to finishAuthentication with the intent's data
        // Uri.
        if (!oidcManager.isRetryRequired(intent.getData())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().finishAuthentication(intent.getData());
                }
            }).start();
            exit();
        } else {
            // 再試行時
            final OidcParam.OidcAuthzAuReqUrl oidcAuthzAuReqUrl =
                    OidcManager.getInstance().getOidcAuthzAuReqRetryUrl(intent.getData());
            if (oidcAuthzAuReqUrl.asyncResult.getResultCode() ==
                    ResultConstants.A_SUCCESS.getResultCode()) {
                // The state is reset to INIT before the new tab opens. The onResume that follows
                // this onNewIntent then only moves to WAIT_CANCEL. Without the reset, the state
                // would still be WAIT_CANCEL and that onResume would cancel the retry.
                OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
                boolean launched
                        = CustomTabsHelper.launchCustomTabs(oidcAuthzAuReqUrl.url, this);

                // Passing 0 for both animations removes the transition when the retry tab opens.
                overridePendingTransition(0, 0);

                if (!launched) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OidcManager.getInstance().launchCustomTabsFailed();
                            LogUtil.e("could not launch customTabs. retry failed.");
                        }
                    }).start();

                    exit();
                }
            } else {
                // Fetching the retry URL failed, so its asyncResult is passed to retryFailed and
                // the activity closes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OidcManager.getInstance().retryFailed(oidcAuthzAuReqUrl.asyncResult);
                        LogUtil.e("retry Url is inValid.");
                    }
                }).start();

                exit();
            }
        }
        LogUtil.methodEnd("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.methodStart("");

        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else { // 30
                // deprecated setSystemUiVisibility
                WindowInsetsController controller = decorView.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars());
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A first resume after a launch only arms the state. A second resume without a redirect in
        // between means the user came back from the tab, so the flow is cancelled and the state
        // reset for the next flow.
        if (OidcManager.getInstance().getResumeState().equals(OidcManager.ResumeState.INIT)) {
            LogUtil.i("ResumeState=INIT");
            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.WAIT_CANCEL);
        } else {
            LogUtil.i("ResumeState=WAIT_CANCEL");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OidcManager.getInstance().cancelAuthentication();
                }
            }).start();

            OidcManager.getInstance().setResumeState(OidcManager.ResumeState.INIT);
            exit();
        }

        LogUtil.methodEnd("");
    }
}
