/*
 * Keeps the library's stored data and makes its server calls. Stored data live in one private
 * SharedPreferences file: the app's secure string, the refresh token and the last MDN, and the MDN
 * is also cached in memory. Token, verify and MDN calls all go through send(), which picks the URL
 * for the serverEnv given to init, and through errorOrSuccess and failure, which turn the outcome
 * into an AsyncResult. Every successful token answer overwrites the stored refresh token. init
 * must run before any other instance method, because prefs, clientId, userAgent and serverEnv are
 * set only there.
 */
package com.lanretix.android.lola.client.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.oidc.OidcManager;
import com.lanretix.android.lola.client.oidc.OidcParam;
import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.result.SyncResult;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton that keeps the library's data in the app's private SharedPreferences and
 * talks to the token, verification and MDN endpoints of the server environment. The refresh token
 * never leaves this class.
 */
public class SecureWrapper {
    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final SecureWrapper instance = new SecureWrapper();

    // URLs in the order of Constants.SERVER_ENV_LIST ("release", "develop")
    private static final List<String> TOKEN_URL_LIST = Arrays.asList(
            "https://auth.example/token", "http://localhost:18080/token");
    private static final List<String> VERIFY_URL_LIST = Arrays.asList(
            "https://auth.example/verify", "http://localhost:18080/verify");
    private static final List<String> MDN_URL_LIST = Arrays.asList(
            "https://mdn.example/mdn", "http://localhost:18080/mdn");

    private static final String PREFS_NAME = "com_lanretix_android_lola";
    private static final String KEY_SECURE_STRING = "secure_string";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_MDN = "mdn";
    /**
     * Applied separately to connecting and to reading, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    private SharedPreferences prefs;
    private String clientId;
    private String userAgent;
    private String serverEnv;
    /**
     * volatile so that an MDN written by getMdnByIP on one thread is seen by getOidcAuthzAuReqUrl
     * on another without locking.
     */
    private volatile String cachedMdn;

    private SecureWrapper() {
    }

    public static SecureWrapper getInstance() {
        return instance;
    }

    /**
     * Only init is synchronized; the other methods read these fields without a lock.
     */
    public synchronized SyncResult init(Context context, String clientId, String userAgent, String serverEnv) {
        LogUtil.methodStart("");
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.clientId = clientId;
        this.userAgent = userAgent;
        this.serverEnv = serverEnv;
        LogUtil.methodEnd("");
        return ResultConstants.S_CLIENT_NO_ERROR;
    }

    public SyncResult storeSecureString(String data) {
        // commit() writes synchronously and returns false on failure, which is reported as
        // S_CLIENT_ERR_STORE_STRING.
        boolean stored = prefs.edit().putString(KEY_SECURE_STRING, data).commit();
        return stored ? ResultConstants.S_CLIENT_NO_ERROR : ResultConstants.S_CLIENT_ERR_STORE_STRING;
    }

    /**
     * Nothing stored is a failed read.
     */
    public auIdLoginLOLa.SecureString getSecureString() {
        String data = prefs.getString(KEY_SECURE_STRING, null);
        SyncResult result = data != null ? ResultConstants.S_CLIENT_NO_ERROR : ResultConstants.S_CLIENT_ERR_GET_STRING;
        // The API number "09" goes into the message, so an empty store reads "S09-01".
        return new auIdLoginLOLa.SecureString(data, result.convertToResult("09"));
    }

    public boolean hasRefreshToken() {
        // Only checks that the key exists; the token itself is not checked.
        return prefs.contains(KEY_REFRESH_TOKEN);
    }

    public SyncResult clearAllCache() {
        cachedMdn = null;
        // Clears every key in this file, including the secure string and the stored MDN, not only
        // the refresh token.
        return prefs.edit().clear().commit() ? ResultConstants.S_CLIENT_NO_ERROR : ResultConstants.S_CLIENT_ERR_OTHER;
    }

    public String getCachedMdn() {
        return cachedMdn;
    }

    public void clearCachedMdn() {
        cachedMdn = null;
    }

    /**
     * Exchanges the code of the last authentication (held URL-encoded in OidcParam) for tokens.
     */
    public ApiResult getAuthToken() {
        LogUtil.methodStart("");
        OidcParam oidcParam = OidcManager.getInstance().getOidcParam();
        // The values are appended as held, already URL-encoded by OidcParam; requestToken adds
        // client_id.
        ApiResult result = requestToken("grant_type=authorization_code"
                + "&code=" + oidcParam.code
                + "&code_verifier=" + oidcParam.codeVerifier
                + "&redirect_uri=" + oidcParam.redirectUri);
        LogUtil.methodEnd("");
        return result;
    }

    public ApiResult importTokenFromAST(String encodedToken, String encodedTokenType) {
        LogUtil.methodStart("");
        // The caller passes both tokens already encoded; only the fixed grant type is encoded
        // here.
        ApiResult result = requestToken("grant_type=" + encode("urn:ietf:params:oauth:grant-type:token-exchange")
                + "&subject_token=" + encodedToken
                + "&subject_token_type=" + encodedTokenType);
        LogUtil.methodEnd("");
        return result;
    }

    public ApiResult refreshAuthToken() {
        LogUtil.methodStart("");
        String refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null);
        if (refreshToken == null) {
            LogUtil.methodEnd("no refresh token");
            return new ApiResult(ResultConstants.A_CLIENT_REFRESH_TOKEN_NOT_EXIST, null);
        }
        ApiResult result = requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
        // invalid_grant means the server no longer accepts the stored token, so it is reported as
        // 05 (log in again) instead of the generic 07, and ccaErrCode stays set for the message.
        if ("invalid_grant".equals(result.ccaErrCode)) {
            result.asyncResult = ResultConstants.A_CCA_ERR_REFRESH_TOKEN_INVALID;
        }
        LogUtil.methodEnd("");
        return result;
    }

    public ApiResult verifyApplication() {
        LogUtil.methodStart("");
        ApiResult result;
        try {
            // A POST carrying only client_id; a success returns nothing beyond A_SUCCESS.
            result = errorOrSuccess(send(VERIFY_URL_LIST, "client_id=" + encode(clientId)));
        } catch (IOException | JSONException e) {
            result = failure(e);
        }
        LogUtil.methodEnd("");
        return result;
    }

    /**
     * Looks up the MDN of the mobile line. The caller has bound the process to network, so the
     * request goes out over it. A refresh token stored for another MDN must be deleted first.
     */
    public ApiResult getMdnByIP(Network network) {
        LogUtil.methodStart("");
        ApiResult result;
        try {
            // A null form body makes this a GET.
            JSONObject json = send(MDN_URL_LIST, null);
            result = errorOrSuccess(json);
            // This reference comparison works because errorOrSuccess returns the A_SUCCESS
            // instance itself.
            if (result.asyncResult == ResultConstants.A_SUCCESS) {
                // A missing mdn field throws JSONException, which failure() reports as unexpected.
                String mdn = json.getString("mdn");
                String storedMdn = prefs.getString(KEY_MDN, null);
                // Example: a refresh token was stored with MDN A and the line now answers B, so
                // A_SECURE_STORAGE_NEED_CLEAR is returned and neither the stored nor the cached
                // MDN changes. Without a refresh token, or on the first lookup, the new MDN is
                // stored.
                if (hasRefreshToken() && storedMdn != null && !storedMdn.equals(mdn)) {
                    LogUtil.methodEnd("refresh token of another MDN");
                    return new ApiResult(ResultConstants.A_SECURE_STORAGE_NEED_CLEAR, null);
                }
                prefs.edit().putString(KEY_MDN, mdn).commit();
                cachedMdn = mdn;
            }
        } catch (IOException | JSONException e) {
            result = failure(e);
        }
        LogUtil.methodEnd("");
        return result;
    }

    private ApiResult requestToken(String formBody) {
        try {
            // client_id is encoded and appended to every token request here.
            JSONObject json = send(TOKEN_URL_LIST, formBody + "&client_id=" + encode(clientId));
            ApiResult result = errorOrSuccess(json);
            if (result.asyncResult != ResultConstants.A_SUCCESS) {
                return result;
            }
            TokenInfo tokenInfo = new TokenInfo();
            // access_token, expires_in, id_token and refresh_token are required, and a missing one
            // fails the call as unexpected; the auone fields may be absent and stay null.
            tokenInfo.access_token = json.getString("access_token");
            tokenInfo.expires_in = json.getLong("expires_in");
            tokenInfo.id_token = json.getString("id_token");
            tokenInfo.auone_token = json.optString("auone_token", null);
            tokenInfo.auone_url = json.optString("auone_url", null);
            // The new refresh token replaces the old one before the result returns, and it is not
            // put into TokenInfo.
            prefs.edit().putString(KEY_REFRESH_TOKEN, json.getString("refresh_token")).commit();
            result.tokenInfo = tokenInfo;
            return result;
        } catch (IOException | JSONException e) {
            return failure(e);
        }
    }

    /**
     * An I/O failure is a connection error; an answer that is not the expected JSON is unexpected.
     */
    private static ApiResult failure(Exception e) {
        LogUtil.printStackTrace(e);
        return new ApiResult(e instanceof IOException ? ResultConstants.A_CLIENT_ERR_CONNECTION
                : ResultConstants.A_CLIENT_UNEXPECTED, null);
    }

    /**
     * An answer with "error" is a server error, its code kept for the message.
     */
    private static ApiResult errorOrSuccess(JSONObject json) {
        if (json.has("error")) {
            LogUtil.e("server error " + json.optString("error") + " " + json.optString("error_description"));
            // Only the error value is kept as ccaErrCode; error_description goes to the debug log
            // only.
            return new ApiResult(ResultConstants.A_CCA_ERR_OTHER, json.optString("error"));
        }
        return new ApiResult(ResultConstants.A_SUCCESS, null);
    }

    /**
     * GET when formBody is null, else POST of the form. Error statuses are read too: their body
     * carries the error JSON.
     */
    private JSONObject send(List<String> urlList, String formBody) throws IOException, JSONException {
        // For an environment the list lacks, this becomes the string "null", which URL rejects
        // with MalformedURLException, an IOException, so failure() reports it as a connection
        // error.
        URL url = new URL(String.valueOf(Util.getValueFromServerEnv(urlList, serverEnv)));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestProperty("User-Agent", userAgent);
            if (formBody != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A status of 400 or above delivers its body on the error stream; a missing stream is
            // reported as unexpected through JSONException.
            InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            if (is == null) {
                throw new JSONException("no body");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int length;
            try {
                // read returns -1 at end of stream; a read of 0 bytes just continues.
                while ((length = is.read(buff)) >= 0) {
                    body.write(buff, 0, length);
                }
            } finally {
                is.close();
            }
            // The whole body must be one JSON object; anything else throws JSONException.
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // disconnect runs on success and on failure alike.
            con.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static class ApiResult {
        public AsyncResult asyncResult;
        /**
         * The server's error value, set only when the answer carried "error"; it stays set when
         * refreshAuthToken changes the result to 05.
         */
        public String ccaErrCode;
        /**
         * Set only by a successful token request.
         */
        public TokenInfo tokenInfo;

        ApiResult(AsyncResult asyncResult, String ccaErrCode) {
            this.asyncResult = asyncResult;
            this.ccaErrCode = ccaErrCode;
        }
    }

    /**
     * Named as the token response fields.
     */
    public static class TokenInfo {
        public String access_token;
        public long expires_in;
        public String id_token;
        public String auone_token;
        public String auone_url;
    }
}
