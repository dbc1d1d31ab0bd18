package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanretix.android.lola.client.util.LogUtil;

/**
 * Receives the redirect App Link and hands its URI to the running OidcCustomTabsActivity, whose
 * onNewIntent takes it.
 */
public class AppLinksReceiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.methodStart("");

        Intent intent = new Intent(this, OidcCustomTabsActivity.class);
        intent.setData(getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

        LogUtil.methodEnd("");
    }
}
