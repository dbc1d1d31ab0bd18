/*
 * Runs an OpenID Connect authorization-code flow from one shared instance. startAuthentication
 * checks connectivity and app verification, then builds the request URL through OidcParam and
 * opens it in a WebView activity or a Custom Tabs activity, depending on the OS level and on
 * Chrome support. The redirect comes back through finishAuthentication, or through the cancel and
 * retry hooks, which check error parameters, state and code. Each terminal path ends in
 * finishSuccess or finishFailed; both stop the lifecycle spy, clear the cached MDN, reset
 * clientId, and fire the stored Callback once before dropping it. Because oidcParam, clientId,
 * callback and activitySpy are instance fields of the singleton, a new startAuthentication
 * overwrites those of any flow still running.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.android.lola.client.bearer.MobileConnection;
import com.lanretix.android.lola.client.bearer.MobileConnectionFactory;
import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;
import com.lanretix.android.lola.client.wrapper.SecureWrapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;

public class OidcManager {

    /**
     * Created eagerly, so every caller shares the one set of fields below across flows.
     */
    private static final OidcManager instance = new OidcManager();

    /**
     * Set by startAuthentication or initOidcParam and nulled by deleteData. Building the URL and
     * handling the redirect both read it, so it must be non-null while a flow is active.
     */
    private OidcParam oidcParam;

    private String clientId;

    /**
     * Fired at most once per flow, because both finish methods null it right after invoking it.
     */
    private Callback callback;

    /**
     * Only the Custom Tabs path sets this. ActivitySpyForOidc.stop() nulls it, so a non-null value
     * means a spy is still registered.
     */
    private ActivitySpyForOidc activitySpy;

    /**
     * Package-private and reached through the accessors below; doAuthenticationCustomTabs resets
     * it to INIT before each launch.
     */
    ResumeState resumeState = ResumeState.INIT;

    private OidcManager() {
    }

    public static OidcManager getInstance() {
        return instance;
    }

    public OidcParam getOidcParam() {
        return oidcParam;
    }

    OidcParam initOidcParam() {
        LogUtil.methodStart("");

        // Wipes the authorization and token request data of any earlier instance before replacing
        // it, so nothing from a previous flow stays reachable.
        deleteData();
        oidcParam = new OidcParam();

        LogUtil.methodEnd("");

        return getOidcParam();
    }

    void setResumeState(ResumeState resumeState) {
        this.resumeState = resumeState;
    }

    ResumeState getResumeState() {
        return resumeState;
    }

    /**
     * OpenId Connect認証を開始します。
     * @param activity アクティビティ
     * @param clientId クライアントID
     * @param optionParam 任意で指定するパラメータが格納されたインスタンス。不要な場合は空のインスタンスを渡してください
     * @param callback 認証終了時に実行するCallbackインスタンス
     */
    public void startAuthentication(Activity activity, String clientId, OidcParam.OptionParam optionParam, Callback callback) {
        LogUtil.methodStart("");

        // Built before any check, so each early failure below clears this new instance through
        // finishFailed and deleteData.
        oidcParam = new OidcParam(activity, optionParam);

        this.callback = callback;

        this.clientId = clientId;

        // The cached MDN is also cleared in both finish methods, so each flow begins and ends
        // without one.
        SecureWrapper.getInstance().clearCachedMdn();

        // This makes a blocking HEAD request. An exception or a response code of -1 both count as
        // disconnected.
        if (!isNetworkConnect(oidcParam.optionParam.serverEnv)) {
            // ネットワークが繋がっていない場合NG
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_ERR_CONNECTION));
            LogUtil.methodEnd("Network disconnects");
            return;
        }

        SecureWrapper.ApiResult verifyRet = SecureWrapper.getInstance().verifyApplication();
        // Only the result code is compared. Any non-success verification result goes to the
        // callback unchanged.
        if (verifyRet.asyncResult.getResultCode() != ResultConstants.A_SUCCESS.getResultCode()) {
            // Verifyアプリ認証NG
            finishFailed(new OidcFailureResult(verifyRet.asyncResult));
            LogUtil.methodEnd("Application Verify failed");
            return;
        }

        // Order of the checks: below M the WebView is always used, whatever Chrome's state. From M
        // on, a disabled Chrome is a failure, a Chrome that can't serve Custom Tabs falls back to
        // the WebView, and otherwise Custom Tabs is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android SdkVersion < 23 の場合はWebViewを使用する
            doAuthenticationWebView(clientId, activity);
            LogUtil.methodEnd("< M use webview");
            return;
        }

        if (!CustomTabsHelper.isChromeEnabled(activity)) {
            // Chromeが有効でない場合NG
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_CUSTOM_TABS_INVALID));
            LogUtil.methodEnd("Chrome disable");
            return;
        }

        if (!CustomTabsHelper.canChromeUseForCustomTabs(activity)) {
            // Chrome version is old. WebViewを使用する
            doAuthenticationWebView(clientId, activity);
            LogUtil.methodEnd("Chrome version is old. use webview.");
            return;
        }

        doAuthenticationCustomTabs(clientId, activity);

        LogUtil.methodEnd("");
    }

    public void deleteData() {
        LogUtil.methodStart("");
        // A second call finds oidcParam null and does nothing.
        if (oidcParam != null) {
            oidcParam.clearAuthorizationData();
            oidcParam.clearTokenRequestData();
            oidcParam = null;
        }
        LogUtil.methodEnd("");
    }

    private OidcParam.OidcAuthzAuReqUrl getAuthenticationUrl(String clientId, int ccaEffKid) {
        LogUtil.methodStart("");

        OidcParam.OidcAuthzAuReqUrl reqUrl;
        // A custom URL takes precedence and ignores ccaEffKid. Otherwise eff_kid goes into the CCA
        // URL: 0 on the first attempt, or the value parsed from the redirect on a retry.
        if (Util.isStringValid(oidcParam.optionParam.customUrl)) {
            // カスタムURLの指定がある場合はCCA認証URLを作成しない
            reqUrl = oidcParam.getOidcAuthzAuReqCustomUrl(clientId);
        } else {
            reqUrl = oidcParam.getOidcAuthzAuReqUrl(clientId, ccaEffKid);
        }

        LogUtil.methodEnd("");

        return reqUrl;
    }

    /**
     * WebViewで認証処理をします。
     *
     * @param clientId 払い出されたクライアントIDが渡されます
     * @param activity アクティビティ
     */
    private void doAuthenticationWebView(String clientId, Activity activity) {
        LogUtil.methodStart("");

        if (!Util.isStringValid(oidcParam.optionParam.customUrl)) {
            // カスタムURLの指定がない場合はCCA認証URLを作成するので、MDNをチェック
            AsyncResult mdnRst = getMdnByIp(activity);
            // Only A_SECURE_STORAGE_NEED_CLEAR stops the flow here; any other MDN result, failures
            // included, lets authentication go on.
            if (mdnRst.getResultCode() == ResultConstants.A_SECURE_STORAGE_NEED_CLEAR.getResultCode()) {
                finishFailed(new OidcFailureResult(ResultConstants.A_SECURE_STORAGE_NEED_CLEAR));
                LogUtil.methodEnd("Need Delete Data");
                return;
            }
        }

        OidcParam.OidcAuthzAuReqUrl reqUrl = getAuthenticationUrl(clientId, 0);
        if (reqUrl.asyncResult.getResultCode() != ResultConstants.A_SUCCESS.getResultCode()) {
            finishFailed(new OidcFailureResult(reqUrl.asyncResult));
            LogUtil.methodEnd("url invalid url=" + reqUrl.url);
            return;
        }

        String redirectUri;
        try {
            // The stored redirect URI is URL-encoded and is decoded before it is passed as an
            // extra. UTF-8 is a charset every Java runtime must support, so the catch is not
            // expected to run.
            redirectUri = URLDecoder.decode(oidcParam.redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_UNEXPECTED));
            LogUtil.e(e.getMessage());
            return;
        }

        LogUtil.i("CCA OIDC_AUTHZ_AU_REQ WebView");
        // No activitySpy is registered on this path, so destroying the WebView activity does not
        // reach cancelAuthenticationForced.
        Intent intent = new Intent(activity, OidcWebViewActivity.class);
        intent.putExtra("com.lanretix.android.lola.oidcWebViewStartUrl", reqUrl.url);
        intent.putExtra("com.lanretix.android.lola.oidcWebViewRedirectUrl", redirectUri);
        activity.startActivity(intent);

        LogUtil.methodEnd("");
    }

    /**
     * Custom Tabsで認証処理をします。
     *
     * @param clientId 払い出されたクライアントIDが渡されます
     * @param activity アクティビティ
     */
    private void doAuthenticationCustomTabs(String clientId, Activity activity) {
        LogUtil.methodStart("");

        if (!Util.isStringValid(oidcParam.optionParam.customUrl)) {
            // カスタムURLの指定がない場合はCCA認証URLを作成するので、MDNをチェック
            AsyncResult mdnRst = getMdnByIp(activity);
            // Same rule as the WebView path: only the need-clear code ends the flow.
            if (mdnRst.getResultCode() == ResultConstants.A_SECURE_STORAGE_NEED_CLEAR.getResultCode()) {
                finishFailed(new OidcFailureResult(ResultConstants.A_SECURE_STORAGE_NEED_CLEAR));
                LogUtil.methodEnd("Need Delete Data");
                return;
            }
        }

        OidcParam.OidcAuthzAuReqUrl reqUrl = getAuthenticationUrl(clientId, 0);
        if (reqUrl.asyncResult.getResultCode() != ResultConstants.A_SUCCESS.getResultCode()) {
            finishFailed(new OidcFailureResult(reqUrl.asyncResult));
            LogUtil.methodEnd("url invalid url=" + reqUrl.url);
            return;
        }

        // Resetting to INIT keeps a state set during an earlier flow from carrying into this one.
        setResumeState(ResumeState.INIT);

        startCustomTabsActivity(reqUrl.url);

        LogUtil.methodEnd("");
    }

    /**
     * Asks MobileConnection to switch to the mobile network. The callback records whether the
     * switch worked and, if it did, fetches the MDN over that network; without a mobile connection
     * it reports A_SUCCESS so authentication continues. The calling thread blocks on the latch
     * until the callback runs, and the one-element arrays let the lambda hand its results back.
     */
    private AsyncResult getMdnByIp(Activity activity) {
        LogUtil.methodStart("");
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] isMobileConnection = new boolean[1];
        AsyncResult[] rst = new AsyncResult[1];
        MobileConnection mobileConn = MobileConnectionFactory.getInstance(
                (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
        mobileConn.changeToMobileConnection(isConnected -> {
            LogUtil.methodStart("isMobileConnection=" + isConnected);
            isMobileConnection[0] = isConnected;
            if (isConnected) {
                rst[0] = SecureWrapper.getInstance().getMdnByIP(mobileConn.getNetwork()).asyncResult;
            } else {
                rst[0] = ResultConstants.A_SUCCESS;
            }
            latch.countDown();
            LogUtil.methodEnd("");
        });

        try {
            // There is no timeout, so this waits until the callback counts down or the thread is
            // interrupted. On an interrupt the result becomes A_CLIENT_UNEXPECTED, which callers
            // don't treat as need-clear, so the flow still proceeds.
            latch.await();
            // 回線を元に戻す
            if (isMobileConnection[0]) {
                // The network is restored only if the switch succeeded; restoring is skipped when
                // it never changed.
                mobileConn.restore();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            LogUtil.e("InterruptedException");
            rst[0] = ResultConstants.A_CLIENT_UNEXPECTED;
            // 回線を元に戻す
            if (isMobileConnection[0]) {
                mobileConn.restore();
            }
        }

        LogUtil.methodEnd("");
        return rst[0];
    }

    /**
     * 特定のエラーコードの場合はリトライ可能
     * @param uri リダイレクトURL
     * @return true:リトライ可能 false:リトライ不可能
     */
    boolean isRetryRequired(Uri uri) {

        // Only error_description is read, and the error parameter is ignored. Exactly the two
        // listed values return true, while an absent, empty or other description returns false.
        LogUtil.methodStart("uri=" + uri.toString());

        boolean retryRequired = false;

        String ccaErrorDesc = uri.getQueryParameter("error_description");
        if (Util.isStringValid(ccaErrorDesc)) {
            if ("HNY50001".equals(ccaErrorDesc)
                    || "HNY50101".equals(ccaErrorDesc)) {
                retryRequired = true;
            }
        }

        LogUtil.methodEnd("retryRequired=" + retryRequired);

        return retryRequired;
    }

    /**
     * 認証再実行用のURLを取得します。
     *
     * @param uri eff_kid要求エラーが返されたリダイレクトURL
     * @return 更新された認証URL
     */
    OidcParam.OidcAuthzAuReqUrl getOidcAuthzAuReqRetryUrl(Uri uri) {
        LogUtil.methodStart("");

        OidcParam.OidcAuthzAuReqUrl reqUrl;
        // eff_kid must be a decimal integer. For example, eff_kid=3 rebuilds the URL with 3, while
        // a missing value or one like "3a" yields A_CLIENT_UNEXPECTED with a null url. clientId
        // and oidcParam must still be set, since both finish methods clear them.
        String ccaEffKidStr = uri.getQueryParameter("eff_kid");
        try {
            if (Util.isStringValid(ccaEffKidStr)) {
                int ccaEffKid = Integer.parseInt(ccaEffKidStr);
                reqUrl = getAuthenticationUrl(clientId, ccaEffKid);
            } else {
                reqUrl = new OidcParam.OidcAuthzAuReqUrl(ResultConstants.A_CLIENT_UNEXPECTED, null);
            }
        } catch (NumberFormatException e) {
            LogUtil.e("NumberFormatException : ccaEffKid=" + ccaEffKidStr);
            reqUrl = new OidcParam.OidcAuthzAuReqUrl(ResultConstants.A_CLIENT_UNEXPECTED, null);
        }

        LogUtil.methodEnd("reqUrl=" + reqUrl.url);

        return reqUrl;
    }

    void finishAuthentication(Uri uri) {
        LogUtil.methodStart("");

        // A missing redirect fails at once, before any parameter is read.
        if (uri == null) {
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_ERR_OIDC_RES_URI_NULL));
            LogUtil.methodEnd("uri is null");
            return;
        }

        LogUtil.i("uri=" + uri.toString());

        String ccaError = uri.getQueryParameter("error");
        String ccaErrorDesc = uri.getQueryParameter("error_description");

        // Errors are checked before state, so an error redirect is reported as a CCA error even if
        // its state would not match. Either parameter alone is enough, and the missing one is
        // passed on as an empty string; for example, error=x with no description gives
        // A_CCA_ERR_OTHER with "x" and "".
        if (Util.isStringValid(ccaError) || Util.isStringValid(ccaErrorDesc)) {
            // CCAエラーの場合

            String errorCode = "";
            String errorDescription = "";

            if (Util.isStringValid(ccaError)) {
                errorCode = ccaError;
            }

            if (Util.isStringValid(ccaErrorDesc)) {
                errorDescription = ccaErrorDesc;
            }

            // Only an exact match on the description picks the expired-parameter result; the error
            // value plays no part here.
            if ("HNY50006".equals(errorDescription)) {
                // パラメータ期限切れエラー
                finishFailed(new OidcFailureResult(ResultConstants.A_CCA_ERR_REQUEST_PARAM_EXPIRED, errorCode, errorDescription));
            } else {
                // その他のエラー
                finishFailed(new OidcFailureResult(ResultConstants.A_CCA_ERR_OTHER, errorCode, errorDescription));
            }

            LogUtil.methodEnd("CCA error");
            return;
        }

        // oidcParam is null once deleteData has run, for example after an earlier failure already
        // finished this flow.
        if (oidcParam == null) {
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_UNEXPECTED));
            LogUtil.methodEnd("oidcParam is null");
            return;
        }

        String state = uri.getQueryParameter("state");
        // OidcParam checks the returned state before any code is accepted.
        if (!oidcParam.isStateValid(state)) {
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_ERR_OIDC_RES_STATE_INVALID));
            LogUtil.methodEnd("state is invalid");
            return;
        }

        String code = uri.getQueryParameter("code");
        if (!Util.isStringValid(code)) {
            finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_ERR_OIDC_RES_CODE_INVALID));
            LogUtil.methodEnd("code is invalid");
            return;
        }

        // The code must be stored before finishSuccess, because only clearAuthorizationData runs
        // there and the caller reads the code from oidcParam.
        oidcParam.code = code;

        finishSuccess(uri);

        LogUtil.methodEnd("");
    }

    void cancelAuthentication() {
        LogUtil.methodStart("");

        // finishFailed would also stop the spy, but stop() nulls the field, so its own check is
        // then skipped.
        if (activitySpy != null) {
            activitySpy.stop();
        }

        finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_USER_CANCEL));

        LogUtil.methodEnd("user cancel");
    }

    /**
     * Reached from the spy when OidcCustomTabsActivity is destroyed before the redirect receiver
     * was created.
     */
    void cancelAuthenticationForced() {
        LogUtil.methodStart("");

        if (activitySpy != null) {
            activitySpy.stop();
        }

        finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_ERR_FORCED_CANCEL));

        LogUtil.methodEnd("forced cancel");
    }

    void launchCustomTabsFailed() {
        LogUtil.methodStart("");

        // Used when the Custom Tabs activity can't be launched; it ends the flow with a fixed
        // result.
        finishFailed(new OidcFailureResult(ResultConstants.A_CLIENT_ERR_LAUNCH_CUSTOM_TABS_FAILED));

        LogUtil.methodEnd("launch CustomTabs failed");
    }

    void retryFailed(AsyncResult asyncResult) {
        LogUtil.methodStart("");

        // The result from the failed retry URL build is passed to the callback unchanged.
        finishFailed(new OidcFailureResult(asyncResult));

        LogUtil.methodEnd("retry failed");
    }

    private void startCustomTabsActivity(String reqUrl) {
        LogUtil.methodStart("");

        LogUtil.i("CCA OIDC_AUTHZ_AU_REQ CustomTabs");

        Intent intent = new Intent();
        intent.putExtra("com.lanretix.android.lola.oidcAuthenticationUrl", reqUrl);
        // The component is named explicitly with the host activity's package, so the intent
        // targets this app's own OidcCustomTabsActivity.
        intent.setClassName(oidcParam.activity.getPackageName(), OidcCustomTabsActivity.class.getName());

        oidcParam.activity.startActivity(intent);

        // The spy is registered right after launch so it sees the Custom Tabs activity's
        // destruction. stop() on any finish path removes it, and a spy still left from an
        // earlier flow is removed here before the new one.
        if (activitySpy != null) {
            activitySpy.stop();
        }
        activitySpy = new ActivitySpyForOidc(oidcParam.activity);
        activitySpy.start();

        LogUtil.methodEnd("");
    }

    private void finishSuccess(Uri uri) {
        LogUtil.methodStart("");

        if (activitySpy != null) {
            activitySpy.stop();
        }

        // Unlike finishFailed, this keeps oidcParam and only clears its authorization data below.
        SecureWrapper.getInstance().clearCachedMdn();

        // Success only runs clearAuthorizationData and keeps oidcParam, so the stored code stays
        // readable through getOidcParam. finishFailed drops it entirely.
        if (oidcParam != null) {
            oidcParam.clearAuthorizationData();
        }

        // The callback is nulled after use, so a later cancel or destroy event that reaches
        // finishFailed finds no callback and only logs.
        if (callback != null) {
            callback.onSuccess(uri);
            callback = null;
        } else {
            LogUtil.e("callback is null");
        }

        clientId = null;

        LogUtil.methodEnd("uri=" + uri);
    }

    private void finishFailed(OidcFailureResult failureResult) {
        LogUtil.methodStart("");

        if (activitySpy != null) {
            activitySpy.stop();
        }

        SecureWrapper.getInstance().clearCachedMdn();

        // Drops oidcParam entirely, so a redirect handled after this takes the oidcParam-null
        // branch in finishAuthentication.
        deleteData();

        if (callback != null) {
            callback.onFailure(failureResult);
            callback = null;
        } else {
            LogUtil.e("callback is null");
        }

        clientId = null;

        LogUtil.methodEnd("");
    }

    /**
     * Registered on the Application, so it sees every activity in the process. If
     * AppLinksReceiveActivity is created, the redirect has arrived and the spy removes itself; if
     * OidcCustomTabsActivity is destroyed first, the flow is force-cancelled. As an inner class,
     * it clears the outer activitySpy field when stopped.
     */
    class ActivitySpyForOidc implements Application.ActivityLifecycleCallbacks {

        private final Activity activity;

        ActivitySpyForOidc(Activity activity) {
            this.activity = activity;
        }

        void start() {
            LogUtil.methodStart("");

            activity.getApplication().registerActivityLifecycleCallbacks(this);

            LogUtil.methodEnd("");
        }

        void stop() {
            LogUtil.methodStart("");

            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            // Clearing the outer reference makes the null checks in the finish and cancel methods
            // skip a second unregister.
            activitySpy = null;

            LogUtil.methodEnd("");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtil.methodStart("activity = " + activity.getClass().getSimpleName());
            // Unregistering here means the later destruction of the Custom Tabs activity no longer
            // triggers a forced cancel.
            if (activity instanceof AppLinksReceiveActivity) {
                stop();
            }
            LogUtil.methodEnd("");
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtil.methodStart("activity = " + activity.getClass().getSimpleName());

            if (activity instanceof OidcCustomTabsActivity) {
                // cancelAuthenticationForced stops this spy itself before failing the flow.
                cancelAuthenticationForced();
            }

            LogUtil.methodEnd("");
        }
    }

    /**
     * Read and written through getResumeState and setResumeState; doAuthenticationCustomTabs
     * resets it to INIT.
     */
    enum ResumeState {
        INIT,
        WAIT_CANCEL
    }

    /**
     * Per flow, the finish methods call at most one of these, and at most once, because the stored
     * reference is nulled after the call.
     */
    public interface Callback {
        void onSuccess(Uri uri);
        void onFailure(OidcFailureResult failureResult);
    }

    private boolean isNetworkConnect(String serverEnv) {
        LogUtil.methodStart("");
        HttpURLConnection con = null;
        try {
            URL url = new URL(getConnectCheckUrl(serverEnv));
            con = (HttpURLConnection)url.openConnection();
            // Timeouts are 2000 ms to connect and 1000 ms to read. HEAD keeps the check to
            // headers only; input stays enabled, since reading the status code is input.
            con.setConnectTimeout(2000);
            con.setReadTimeout(1000);
            con.setRequestMethod("HEAD");
            con.setDoOutput(false);
            con.connect();
            int responseCode = con.getResponseCode();

            // getResponseCode returns -1 when the reply is not valid HTTP. Any real status, even
            // 404 or 500, counts as connected.
            if (responseCode == -1) {
                LogUtil.methodEnd("");
                return false;
            } else {
                LogUtil.methodEnd("true responseCode=" + responseCode);
                return true;
            }
        } catch (Exception e) {
            LogUtil.methodEnd("false " + e.getMessage());
            return false;
        } finally {
            if (con != null) {
                LogUtil.i("HttpURLConnection is closed");
                // The finally block disconnects on every path, including the early returns and
                // exceptions above.
                con.disconnect();
            }
        }
    }

    private String getConnectCheckUrl(String serverEnv) {

        // The check URL is looked up per server environment, and the fixed default is used when
        // that environment has no entry.
        Object url = Util.getValueFromServerEnv(OidcConstants.CONNECT_CHECK_URL_LIST, serverEnv);
        if (url == null) {
            return "https://check.example/res/latest_version.json";
        } else {
            return String.valueOf(url);
        }
    }

    /**
     * The one-argument constructor is used for client-side failures and leaves both CCA fields
     * null. finishAuthentication uses the three-argument one, putting the redirect's error value
     * in ccaErrType and error_description in ccaErrCode.
     */
    public static class OidcFailureResult {
        public AsyncResult result;            // 非同期処理結果
        public String ccaErrType;             // CCAエラー区分
        public String ccaErrCode;             // CCAエラー種類

        OidcFailureResult(AsyncResult result) {
            this(result, null, null);
        }

        OidcFailureResult(AsyncResult result, String ccaErrType, String ccaErrCode) {
            this.result = result;
            this.ccaErrType = ccaErrType;
            this.ccaErrCode = ccaErrCode;
        }

    }
}
