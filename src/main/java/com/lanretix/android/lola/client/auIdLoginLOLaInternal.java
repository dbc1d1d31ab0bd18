/*
 * A process-wide singleton holds the library state and checks every public call before handing the
 * work to a Command. init runs its checks in a fixed order and returns the first failure. Only
 * when command.init succeeds does it record InitParams and set isInitialized. Every other public
 * method except getVersion throws IllegalStateException until then. Once initialized, each method
 * checks its own arguments, returns a parameter-error Result built with a fixed suffix for that
 * method, and otherwise forwards to command. All public methods synchronize on the single
 * instance, so calls from different threads run one at a time.
 */
package com.lanretix.android.lola.client;

import android.app.Activity;
import android.content.Context;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.command.Command;
import com.lanretix.android.lola.client.oidc.OidcHelper;
import com.lanretix.android.lola.client.oidc.OidcParam;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.util.Util;

public class auIdLoginLOLaInternal {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final auIdLoginLOLaInternal instance = new auIdLoginLOLaInternal();
    private static final String MSG_NON_INITIALIZED = "auIdLoginLola is not initialized";
    /**
     * This limit is measured in bytes from String.getBytes(), which uses the platform default
     * charset, not in characters.
     */
    private static final int MAX_SECURE_STRING_BYTE_LENGTH = 12000;

    /**
     * This stays null until init reaches Command.getInstance; the isInitialized guard keeps the
     * other methods from using it before then.
     */
    private Command command;
    /**
     * Only a successful init sets this to true, and nothing in this class sets it back to false,
     * so deleteData leaves the library initialized.
     */
    private boolean isInitialized = false;
    /**
     * The object itself is final, but its fields are overwritten by each successful init.
     */
    private final InitParams initParams = new InitParams();

    private auIdLoginLOLaInternal() {
        // Avoid instantiation
    }

    public static synchronized auIdLoginLOLaInternal getInstance() {
        return instance;
    }

    public synchronized auIdLoginLOLa.Result init(Context context, String clientId) {
        LogUtil.methodStart("lolaVersion=" + getVersion());

        // x86ABIは非対応
        if (Util.isX86Abi()) {
            LogUtil.methodEnd("x86 device");
            return ResultConstants.S_CLIENT_NO_SUPPORT_ABI
                    .convertToResult("00");
        }

        if (context == null) {
            LogUtil.methodEnd("context is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("00");
        }

        if (!Util.isStringValid(clientId)) {
            LogUtil.methodEnd("clientId is invalid");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("00");
        }

        // The server environment is read through the context and must be one of
        // Constants.SERVER_ENV_LIST; otherwise the first setting error is returned.
        String serverEnv = Util.getServerEnv(context);
        if (!isServerEnvValid(serverEnv)) {
            LogUtil.methodEnd("severEnv settings is invalid");
            return ResultConstants.S_CLIENT_ERR_SETTING_00
                    .convertToResult("00");
        }

        // The prefix has to match the environment (see isAppLinksPrefixValid); a mismatch returns
        // the second setting error.
        String appLinksPrefix = Util.getAppLinksPrefix(context);
        if (!isAppLinksPrefixValid(serverEnv, appLinksPrefix)) {
            LogUtil.methodEnd("app links prefix settings is invalid");
            return ResultConstants.S_CLIENT_ERR_SETTING_01
                    .convertToResult("00");
        }

        // The log setting is judged against the server environment; this failure returns without a
        // methodEnd log entry.
        if (!LogUtil.isLogSettingValid(serverEnv)) {
            return ResultConstants.S_CLIENT_ERR_SETTING_02
                    .convertToResult("00");
        }

        String userAgent = Util.getUserAgent(context.getPackageName());
        LogUtil.release_e("UserAgent=" + userAgent);
        command = Command.getInstance();
        // The command and initParams, which getImageButton uses later, both get the application
        // context, so no Activity passed in is kept alive.
        auIdLoginLOLa.Result result = command.init(context.getApplicationContext(), clientId, userAgent, serverEnv);
        // The init parameters and isInitialized are set only when command.init reports
        // LOLA_RESULT_NO_ERROR. A later failed init leaves the earlier successful state in place,
        // and command has already been replaced before this check.
        if (result.getCode() == auIdLoginLOLa.Result.LOLA_RESULT_NO_ERROR) {
            initParams.clientId = clientId;
            initParams.serverEnv = serverEnv;
            initParams.appLinksPrefix = appLinksPrefix;
            initParams.appLinksId = context.getPackageName();
            initParams.context = context.getApplicationContext();
            isInitialized = true;

            LogUtil.release_e("clientId=" + clientId
                    + " serverEnv=" + serverEnv
                    + " appLinksPrefix=" + appLinksPrefix
                    + " appLinksId=" + initParams.appLinksId);
        }
        LogUtil.methodEnd("");
        return result;
    }

    public synchronized boolean refreshTokenExists() {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }
        boolean result = command.refreshTokenExists();
        LogUtil.methodEnd(String.valueOf(result));
        return result;
    }

    /**
     * The activity is checked first, then the callback; param is not checked here and goes
     * straight to OidcHelper, which fills optionParam from it.
     */
    public synchronized auIdLoginLOLa.Result requestAuthentication(Activity activity,
                                                                   auIdLoginLOLa.OidcParam param, auIdLoginLOLa.OidcCallback callback) {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }
        if (activity == null) {
            LogUtil.methodEnd("activity is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("02");
        }

        if (callback == null) {
            LogUtil.methodEnd("callback is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("02");
        }

        // A fresh OptionParam is created on every call, so values from an earlier request cannot
        // carry over.
        OidcParam.OptionParam optionParam = new OidcParam.OptionParam();
        OidcHelper.parseRequestAuthenticationOptionParam(param, optionParam);
        auIdLoginLOLa.Result result = doRequestAuthentication(activity,
                initParams.clientId, optionParam, callback);
        LogUtil.methodEnd("");
        return result;
    }

    public synchronized auIdLoginLOLa.Result requestAuthenticationWithCustomUrl(Activity activity,
            auIdLoginLOLa.OidcParam param, String customUrl, auIdLoginLOLa.OidcCallback callback) {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }
        if (activity == null) {
            LogUtil.methodEnd("activity is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("02");
        }

        if (callback == null) {
            LogUtil.methodEnd("callback is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("02");
        }

        if (!Util.isStringValid(customUrl)) {
            LogUtil.methodEnd("customUrl is " + customUrl);
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("02");
        }

        OidcParam.OptionParam optionParam = new OidcParam.OptionParam();
        OidcHelper.parseRequestAuthenticationOptionParam(param, optionParam);
        // customUrl is set after parsing, so it replaces whatever the parse left in that field.
        optionParam.customUrl = customUrl;
        auIdLoginLOLa.Result result = doRequestAuthentication(activity, initParams.clientId, optionParam, callback);
        LogUtil.methodEnd("");
        return result;
    }

    public synchronized auIdLoginLOLa.Result getAuthToken(auIdLoginLOLa.AuthTokenParam param,
            auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }

        if (callback == null) {
            LogUtil.methodEnd("callback is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("03");
        }

        // param is forwarded even when it is null; only the callback is checked.
        auIdLoginLOLa.Result result = command.getAuthToken(param, callback);
        LogUtil.methodEnd("");
        return result;
    }

    public synchronized auIdLoginLOLa.Result importAstCredential(String tokenType, String token,
            auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }

        if (!Util.isStringValid(tokenType)) {
            LogUtil.methodEnd("tokeType is invalid");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("04");
        }

        if (!Util.isStringValid(token)) {
            LogUtil.methodEnd("token is invalid");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("04");
        }

        if (callback == null) {
            LogUtil.methodEnd("callback is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("04");
        }

        auIdLoginLOLa.Result result = command.importAstCredential(tokenType, token, callback);
        LogUtil.methodEnd("");
        return result;
    }

    public synchronized auIdLoginLOLa.Result refreshAuthToken(auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }

        if (callback == null) {
            LogUtil.methodEnd("callback is null");
            return ResultConstants.S_CLIENT_ERR_PARAM
                    .convertToResult("05");
        }

        auIdLoginLOLa.Result result = command.refreshAuthToken(callback);
        LogUtil.methodEnd("");
        return result;
    }

    public synchronized auIdLoginLOLa.Result deleteData() {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }

        auIdLoginLOLa.Result result = command.deleteData();
        LogUtil.methodEnd("");
        return result;
    }

    /**
     * This needs neither init nor command, so it is safe to call before init, for example for the
     * log line at the start of init.
     */
    public synchronized String getVersion() {
        return "01.03.03a";
    }

    public synchronized auIdLoginLOLa.ImageButton getImageButton() {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }
        // The application context and server environment stored by the last successful init are
        // used here, not anything passed by the caller.
        auIdLoginLOLa.ImageButton button = command.getImageButton(initParams.context, initParams.serverEnv);
        LogUtil.methodEnd("");
        return button;
    }

    public synchronized auIdLoginLOLa.Result storeSecureString(String data) {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }

        if (data == null) {
            LogUtil.methodEnd("data is null");
            return ResultConstants.S_CLIENT_ERR_PARAM.convertToResult("08");
        }

        // This is checked only after the null check. For example, 12000 ASCII characters make
        // exactly 12000 bytes and pass, while one more byte fails with the same parameter-error
        // Result as null.
        if (data.getBytes().length > MAX_SECURE_STRING_BYTE_LENGTH) {
            LogUtil.methodEnd("data is too long");
            return ResultConstants.S_CLIENT_ERR_PARAM.convertToResult("08");
        }

        auIdLoginLOLa.Result result = command.storeSecureString(data);

        LogUtil.methodEnd("");
        return result;
    }

    public synchronized auIdLoginLOLa.SecureString getSecureString() {
        LogUtil.methodStart("");
        if (isInitialized == false) {
            LogUtil.methodEnd(MSG_NON_INITIALIZED);
            throw new IllegalStateException(MSG_NON_INITIALIZED);
        }
        auIdLoginLOLa.SecureString ret = command.getSecureString();
        LogUtil.methodEnd("");
        return ret;
    }

    private boolean isServerEnvValid(String env) {
        LogUtil.methodStart("");
        boolean ret = Constants.SERVER_ENV_LIST.contains(env);
        LogUtil.methodEnd(String.valueOf(ret));
        return ret;
    }

    /**
     * Both values must be in their allowed lists before they are paired. For example, "release" is
     * valid only with an empty prefix, and any other listed environment is valid only with
     * "test.", so "release" with "test." is rejected.
     */
    private boolean isAppLinksPrefixValid(String env, String prefix) {
        LogUtil.methodStart("");
        if (!Constants.SERVER_ENV_LIST.contains(env)) {
            LogUtil.methodEnd("");
            return false;
        }
        if (!Constants.APP_LINKS_PREFIX_LIST.contains(prefix)) {
            LogUtil.methodEnd("");
            return false;
        }

        // release環境はプレフィックスなし、それ以外は "test." を要求する
        boolean ret;
        if (env.equals("release")) {
            ret = prefix.equals("");
        } else {
            ret = prefix.equals("test.");
        }
        LogUtil.methodEnd(String.valueOf(ret));
        return ret;
    }

    private auIdLoginLOLa.Result doRequestAuthentication(Activity activity,
                                                         String clientId, OidcParam.OptionParam param, auIdLoginLOLa.OidcCallback callback) {
        LogUtil.methodStart("");
        // The stored environment, prefix and package name overwrite these fields on every request,
        // so callers cannot change them through OidcParam.
        param.serverEnv = initParams.serverEnv;
        param.appLinksPrefix = initParams.appLinksPrefix;
        param.appLinksId = initParams.appLinksId;
        auIdLoginLOLa.Result result = command.requestAuthentication(activity, clientId, param, callback);
        LogUtil.methodEnd("");
        return result;
    }

    /**
     * Written only by a successful init and read by the authentication and image button paths;
     * context always holds the application context.
     */
    private static class InitParams {
        String clientId;
        String serverEnv;
        String appLinksPrefix;
        String appLinksId;
        Context context;
    }
}
