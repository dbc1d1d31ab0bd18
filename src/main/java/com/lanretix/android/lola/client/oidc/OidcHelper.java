/*
 * Validates caller-supplied OIDC parameters and converts them for OidcManager.
 * parseRequestAuthenticationOptionParam copies authentication options into an OptionParam and puts
 * an empty string in place of each value Util.isStringValid rejects. prepareGetAuthToken checks
 * the token-exchange input and stores URL-encoded copies in a new OidcParam created by
 * OidcManager. It returns a SyncResult that the caller tags with its API number.
 */
package com.lanretix.android.lola.client.oidc;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.result.SyncResult;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OidcHelper {
    static public void parseRequestAuthenticationOptionParam(auIdLoginLOLa.OidcParam in,
                                                             OidcParam.OptionParam out) {
        LogUtil.methodStart("");

        // A null input yields an OptionParam whose six fields are all empty strings.
        if (in == null) {
            out.prompt = "";
            out.cocoaParam = "";
            out.scope = "";
            out.redirectUri = "";
            out.nonce = "";
            out.maxAge = "";
            LogUtil.methodEnd("in = null");
            return;
        }

        out.prompt = (Util.isStringValid(in.prompt)) ? in.prompt : "";
        // For example, a cocoaParam of "x" becomes "atloginseqoff_true x". A rejected cocoaParam
        // yields "", so the flag is added only when a value is present.
        out.cocoaParam = (Util.isStringValid(in.cocoaParam)) ?
                // atloginseqoff_true " " は cocoaParamの先頭に付加する
                "atloginseqoff_true" + " " + in.cocoaParam : "";
        out.scope = (Util.isStringValid(in.scope)) ? in.scope : "";
        out.redirectUri = (Util.isStringValid(in.redirectUri)) ? in.redirectUri : "";
        out.nonce = (Util.isStringValid(in.nonce)) ? in.nonce : "";
        out.maxAge = (Util.isStringValid(in.maxAge)) ? in.maxAge : "";

        LogUtil.methodEnd("");
    }

    public static SyncResult prepareGetAuthToken(auIdLoginLOLa.AuthTokenParam param) {
        LogUtil.methodStart("");

        OidcParam oidcParam = OidcManager.getInstance().getOidcParam();

        // A null param means reuse the code, verifier and redirect URI OidcManager already holds.
        // If any of the three is not valid, the result is S_CLIENT_ILLEGAL_FUNCTION_CALL.
        if (param == null) {
            if (oidcParam != null &&
                    Util.isStringValid(oidcParam.code) &&
                    Util.isStringValid(oidcParam.codeVerifier) &&
                    Util.isStringValid(oidcParam.redirectUri)) {
                LogUtil.methodEnd("param is null NoError");
                return ResultConstants.S_CLIENT_NO_ERROR;
            }
            LogUtil.methodEnd("param is null Error");
            return ResultConstants.S_CLIENT_ILLEGAL_FUNCTION_CALL;
        }

        // If any one of the three fields is rejected, the result is S_CLIENT_ERR_PARAM and the
        // stored OidcParam is left untouched.
        if (!Util.isStringValid(param.code) ||
                !Util.isStringValid(param.codeVerifier) ||
                !Util.isStringValid(param.redirectUri)) {
            LogUtil.methodEnd("param is not set");
            return ResultConstants.S_CLIENT_ERR_PARAM;
        }

        // The stored OidcParam is replaced before encoding. Each value is stored URL-encoded, so a
        // redirect URI "a b/c" is kept as "a+b%2Fc".
        oidcParam = OidcManager.getInstance().initOidcParam();
        try {
            oidcParam.code = URLEncoder.encode(param.code, "UTF-8");
            oidcParam.codeVerifier = URLEncoder.encode(param.codeVerifier, "UTF-8");
            oidcParam.redirectUri = URLEncoder.encode(param.redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.methodEnd(e.getMessage());
            return ResultConstants.S_CLIENT_ERR_OTHER;
        }

        LogUtil.methodEnd("");
        return ResultConstants.S_CLIENT_NO_ERROR;
    }
}
