/*
 * Base activity whose exit() finishes the screen, and on API 21 and above also removes its task
 * from the recent-apps list. Older versions only call finish().
 */
package com.lanretix.android.lola.client.oidc;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.lanretix.android.lola.client.util.LogUtil;

public class BaseActivity extends AppCompatActivity {
    protected void exit() {
        LogUtil.methodStart("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.i(">= LOLLIPOP");
            finishAndRemoveTask();
        } else {
            LogUtil.i("< LOLLIPOP");
            finish();
        }
        LogUtil.methodEnd("");
    }
}
