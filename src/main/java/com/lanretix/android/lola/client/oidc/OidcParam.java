/*
 * Holds the state of one authorization-code flow with PKCE. The constructor creates a random state
 * and code verifier, and a nonce unless one is given, and fixes the redirect URI. The getters
 * build the authorization URL from these values and the request options.
 * SecureWrapper.getAuthToken later sends code, codeVerifier and redirectUri to the token endpoint.
 * Building a URL reads codeVerifier and redirectUri, so it has to happen before
 * clearTokenRequestData.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.lanretix.android.lola.client.result.AsyncResult;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;
import com.lanretix.android.lola.client.wrapper.SecureWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Data of one authentication flow. code, codeVerifier and redirectUri are held URL-encoded, as the
 * token request sends them.
 */
public class OidcParam {
    /**
     * Host of the default redirect URI; it follows the app's App Links prefix.
     */
    private static final String APP_LINKS_HOST = "applinks.lola.example";
    /**
     * One generator shared by all instances for state, nonce and verifier.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public Activity activity;
    public OptionParam optionParam;
    public String code;
    public String codeVerifier;
    public String redirectUri;
    private String state;
    private String nonce;

    public OidcParam() {
    }

    public OidcParam(Activity activity, OptionParam optionParam) {
        this.activity = activity;
        this.optionParam = optionParam;
        // state and the verifier are always new; the nonce is new only when the options carry
        // none.
        state = randomString();
        nonce = Util.isStringValid(optionParam.nonce) ? optionParam.nonce : randomString();
        codeVerifier = randomString();
        String redirect = Util.isStringValid(optionParam.redirectUri) ? optionParam.redirectUri
                : "https://" + optionParam.appLinksPrefix + APP_LINKS_HOST + "/" + optionParam.appLinksId;
        try {
            // Stored encoded because getAuthToken appends it to the form body unchanged; if the
            // exception is caught, redirectUri stays null.
            redirectUri = URLEncoder.encode(redirect, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
        }
    }

    private static String randomString() {
        // 32 random bytes become a 43-character base64url string without padding, which is inside
        // the 43–128 length PKCE allows.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        // URL_SAFE uses - and _ in place of + and /, NO_PADDING drops the = signs, and NO_WRAP
        // keeps the result on one line.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Drops what only the redirect check needs.
     */
    public void clearAuthorizationData() {
        state = null;
        nonce = null;
        activity = null;
    }

    /**
     * Drops what only the token request needs.
     */
    public void clearTokenRequestData() {
        code = null;
        codeVerifier = null;
        redirectUri = null;
    }

    public boolean isStateValid(String state) {
        // Once clearAuthorizationData has run, every state is refused, including a replay of the
        // one that matched before.
        return this.state != null && this.state.equals(state);
    }

    /**
     * The authorization URL of the environment. eff_kid is sent only when above 0.
     */
    public OidcAuthzAuReqUrl getOidcAuthzAuReqUrl(String clientId, int effKid) {
        // Null when serverEnv is not in Constants.SERVER_ENV_LIST or the list has no entry for it.
        Object baseUrl = Util.getValueFromServerEnv(OidcConstants.AUTHZ_URL_LIST, optionParam.serverEnv);
        if (baseUrl == null) {
            return new OidcAuthzAuReqUrl(ResultConstants.A_CLIENT_UNEXPECTED, null);
        }
        Uri.Builder builder = buildQuery(String.valueOf(baseUrl), clientId);
        if (builder == null) {
            return new OidcAuthzAuReqUrl(ResultConstants.A_CLIENT_UNEXPECTED, null);
        }
        // Set only after SecureWrapper.getMdnByIP has cached an MDN, so without a mobile lookup no
        // mdn parameter is sent.
        String mdn = SecureWrapper.getInstance().getCachedMdn();
        if (Util.isStringValid(mdn)) {
            builder.appendQueryParameter("mdn", mdn);
        }
        if (effKid > 0) {
            builder.appendQueryParameter("eff_kid", String.valueOf(effKid));
        }
        return new OidcAuthzAuReqUrl(ResultConstants.A_SUCCESS, builder.build().toString());
    }

    /**
     * The same query on the app's custom URL.
     */
    public OidcAuthzAuReqUrl getOidcAuthzAuReqCustomUrl(String clientId) {
        Uri.Builder builder = buildQuery(optionParam.customUrl, clientId);
        if (builder == null) {
            return new OidcAuthzAuReqUrl(ResultConstants.A_CLIENT_UNEXPECTED, null);
        }
        return new OidcAuthzAuReqUrl(ResultConstants.A_SUCCESS, builder.build().toString());
    }

    private Uri.Builder buildQuery(String url, String clientId) {
        String challenge;
        String redirect;
        try {
            // code_challenge is base64url(SHA-256(verifier)), as S256 requires; the verifier is
            // plain ASCII because it is base64url.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            challenge = base64Url(digest);
            // Uri.Builder encodes query values itself, so the stored encoded redirect is decoded
            // first; otherwise it would be encoded twice.
            redirect = URLDecoder.decode(redirectUri, "UTF-8");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirect)
                .appendQueryParameter("scope", Util.isStringValid(optionParam.scope) ? optionParam.scope : "openid")
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256");
        // Optional parameters are left out when they are null or empty.
        appendIfValid(builder, "prompt", optionParam.prompt);
        appendIfValid(builder, "max_age", optionParam.maxAge);
        appendIfValid(builder, "cocoa", optionParam.cocoaParam);
        return builder;
    }

    private static void appendIfValid(Uri.Builder builder, String key, String value) {
        if (Util.isStringValid(value)) {
            builder.appendQueryParameter(key, value);
        }
    }

    /**
     * Options of one request, as OidcHelper parsed them, plus the app's settings from init.
     */
    public static class OptionParam {
        public String prompt;
        public String cocoaParam;
        public String scope;
        public String redirectUri;
        public String nonce;
        public String maxAge;
        public String customUrl;
        public String serverEnv;
        public String appLinksPrefix;
        public String appLinksId;
    }

    public static class OidcAuthzAuReqUrl {
        /**
         * url is null whenever asyncResult is not A_SUCCESS.
         */
        public final AsyncResult asyncResult;
        public final String url;

        public OidcAuthzAuReqUrl(AsyncResult asyncResult, String url) {
            this.asyncResult = asyncResult;
            this.url = url;
        }
    }
}
