/*
 * Runs the client's public API calls through one process-wide instance that keeps a single busy
 * flag. The synchronous calls init, deleteData, storeSecureString and getSecureString return an
 * already-started result while an asynchronous call is in flight. The asynchronous calls go
 * through startApi, which sets the flag and runs the work on a new thread. That work ends in
 * finishApi, which clears the flag and posts the caller's callback to the main looper. Results are
 * tagged with a two-digit API number, from "00" for init to "09" for getSecureString, passed as
 * the first argument of convertToResult.
 */
package com.lanretix.android.lola.client.command;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.lola.auIdLoginLOLa;
import com.lanretix.android.lola.client.button.ButtonImage;
import com.lanretix.android.lola.client.oidc.OidcHelper;
import com.lanretix.android.lola.client.oidc.OidcManager;
import com.lanretix.android.lola.client.oidc.OidcParam;
import com.lanretix.android.lola.client.result.ResultConstants;
import com.lanretix.android.lola.client.result.SyncResult;
import com.lanretix.android.lola.client.util.LogUtil;
import com.lanretix.android.lola.client.wrapper.SecureWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Command {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final Command instance = new Command();
    public static Command getInstance() {
        return instance;
    }
    private final SecureWrapper mSecureWrapper = SecureWrapper.getInstance();
    /**
     * The busy flag is read and written only inside synchronized methods of this instance. As a
     * result, the check-then-set in startApi cannot interleave with the guarded checks in the
     * other calls.
     */
    private boolean mIsApiRunning;

    /**
     * Refused while any asynchronous call runs; otherwise returns the wrapper's result tagged
     * "00". aContext must be non-null because getApplicationContext is called on it.
     */
    public synchronized auIdLoginLOLa.Result init(final Context aContext,
                                                  final String clientId,
                                                  final String userAgent,
                                                  final String serverEnv) {
        LogUtil.methodStart("");

        if (mIsApiRunning) {
            LogUtil.methodEnd("RESULT_ALREADY_STARTED");
            return ResultConstants.S_CLIENT_ALREADY_STARTED.convertToResult("00");
        }

        SyncResult result = mSecureWrapper.init(aContext.getApplicationContext(),
                clientId, userAgent, serverEnv);

        LogUtil.methodEnd("");
        return result.convertToResult("00");
    }

    /**
     * Neither synchronized nor checked against the busy flag, so it answers even while an
     * asynchronous call is in flight.
     */
    public boolean refreshTokenExists() {
        return mSecureWrapper.hasRefreshToken();
    }

    /**
     * The returned Result only says whether the flow started. The outcome reaches callback later
     * on the main thread: the redirect Uri on success, or a result carrying the CCA error type and
     * code on failure. The busy flag stays set until OidcManager invokes one of the two callback
     * methods, not when the worker thread ends.
     */
    public auIdLoginLOLa.Result requestAuthentication(final Activity activity,
                                                      final String clientId,
                                                      final OidcParam.OptionParam param,
                                                      final auIdLoginLOLa.OidcCallback callback) {
        LogUtil.methodStart("");

        LogUtil.methodEnd("");
        return startApi("02", new Runnable() {
            @Override
            public void run() {
                OidcManager.getInstance().startAuthentication(activity, clientId, param,
                        new OidcManager.Callback() {
                            @Override
                            public void onSuccess(Uri uri) {
                                LogUtil.methodStart(uri.toString());

                                auIdLoginLOLa.Result result =
                                        ResultConstants.A_SUCCESS.convertToResult("02");
                                finishApi(callback, result, uri);

                                LogUtil.methodEnd("");
                            }

                            @Override
                            public void onFailure(OidcManager.OidcFailureResult failureResult) {
                                LogUtil.methodStart("");

                                auIdLoginLOLa.Result result =
                                        failureResult.result.convertToResult("02",
                                                failureResult.ccaErrType,
                                                failureResult.ccaErrCode);
                                finishApi(callback, result, null);

                                LogUtil.methodEnd("");
                            }
                        });
            }
        });
    }

    /**
     * Parameters are checked and stored synchronously before the busy check. An invalid
     * AuthTokenParam therefore returns an error tagged "03" without setting the flag or starting a
     * thread. A null param passes only if OidcManager already holds a code, verifier and redirect
     * URI.
     */
    public auIdLoginLOLa.Result getAuthToken(final auIdLoginLOLa.AuthTokenParam authTokenParam,
                                             final auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.methodStart("");

        final SyncResult prepareResult = OidcHelper.prepareGetAuthToken(authTokenParam);
        if (prepareResult != ResultConstants.S_CLIENT_NO_ERROR) {
            LogUtil.methodEnd("optionParam is invalid");
            return prepareResult.convertToResult("03");
        }

        LogUtil.methodEnd("");
        return startApi("03", new Runnable() {
            @Override
            public void run() {
                LogUtil.methodStart("");

                SecureWrapper.ApiResult apiResult = mSecureWrapper.getAuthToken();

                // The error code is taken from the wrapper's ApiResult. Success or failure is
                // decided later in finishApi by comparing the result code with A_SUCCESS.
                auIdLoginLOLa.Result result = apiResult.asyncResult.convertToResult("03",
                        apiResult.ccaErrCode);

                // Runs after both success and failure, so stored OIDC data never outlives one
                // token exchange attempt. It runs before finishApi clears the busy flag, so it
                // cannot wipe the data of a flow started right after.
                OidcManager.getInstance().deleteData();
                finishApi(callback, result, apiResult.tokenInfo);

                LogUtil.methodEnd("");
            }
        });
    }

    /**
     * Both values are URL-encoded on the caller's thread, before the busy check. A null tokenType
     * or token makes URLEncoder throw NullPointerException rather than return an error result.
     */
    public auIdLoginLOLa.Result importAstCredential(final String tokenType,
                                                    final String token,
                                                    final auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.methodStart("");

        final String encodedTokenType;
        final String encodedToken;
        try {
            encodedTokenType = URLEncoder.encode(tokenType, "UTF-8");
            encodedToken = URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.methodEnd(e.getMessage());
            return ResultConstants.S_CLIENT_ERR_OTHER.convertToResult("04");
        }

        LogUtil.methodEnd("");
        return startApi("04", new Runnable() {
            @Override
            public void run() {
                LogUtil.methodStart("");

                // The wrapper takes the token first and the type second, the reverse of this
                // method's parameter order.
                SecureWrapper.ApiResult apiResult =
                        mSecureWrapper.importTokenFromAST(encodedToken, encodedTokenType);
                auIdLoginLOLa.Result result =
                        apiResult.asyncResult.convertToResult("04", apiResult.ccaErrCode);
                finishApi(callback, result, apiResult.tokenInfo);

                LogUtil.methodEnd("");
            }
        });
    }

    /**
     * Has no local validation, so whether a refresh is possible is decided entirely by the wrapper
     * on the worker thread.
     */
    public auIdLoginLOLa.Result refreshAuthToken(final auIdLoginLOLa.AuthTokenCallback callback) {
        LogUtil.methodStart("");

        LogUtil.methodEnd("");
        return startApi("05", new Runnable() {
            @Override
            public void run() {
                LogUtil.methodStart("");

                SecureWrapper.ApiResult apiResult = mSecureWrapper.refreshAuthToken();
                auIdLoginLOLa.Result result = apiResult.asyncResult.convertToResult("05",
                        apiResult.ccaErrCode);
                finishApi(callback, result, apiResult.tokenInfo);

                LogUtil.methodEnd("");
            }
        });
    }

    /**
     * The OIDC data is deleted whatever the cache clear returned. The returned result reflects
     * only clearAllCache.
     */
    public synchronized auIdLoginLOLa.Result deleteData() {
        LogUtil.methodStart("");

        if (mIsApiRunning) {
            LogUtil.methodEnd("RESULT_ALREADY_STARTED");
            return ResultConstants.S_CLIENT_ALREADY_STARTED.convertToResult("06");
        }

        SyncResult result = mSecureWrapper.clearAllCache();
        OidcManager.getInstance().deleteData();

        LogUtil.methodEnd("");
        return result.convertToResult("06");
    }

    /**
     * Synchronized but not checked against the busy flag, so a button can be fetched during an
     * asynchronous call.
     */
    public synchronized auIdLoginLOLa.ImageButton getImageButton(final Context context,
                                                                 final String serverEnv) {
        LogUtil.methodStart("");

        ButtonImage buttonImage = ButtonImage.getInstance();

        LogUtil.methodEnd("");
        return buttonImage.getImageButton(context, serverEnv);
    }

    public synchronized auIdLoginLOLa.Result storeSecureString(final String secureString) {
        LogUtil.methodStart("");

        if (mIsApiRunning) {
            LogUtil.methodEnd("RESULT_ALREADY_STARTED");
            return ResultConstants.S_CLIENT_ALREADY_STARTED.convertToResult("08");
        }

        SyncResult result = mSecureWrapper.storeSecureString(secureString);

        LogUtil.methodEnd("");
        return result.convertToResult("08");
    }

    public synchronized auIdLoginLOLa.SecureString getSecureString() {
        LogUtil.methodStart("");

        // While busy, it returns a SecureString with a null value and the already-started result
        // tagged "09".
        if (mIsApiRunning) {
            LogUtil.methodEnd("RESULT_ALREADY_STARTED");
            return new auIdLoginLOLa.SecureString(
                    null,
                    ResultConstants.S_CLIENT_ALREADY_STARTED.convertToResult("09"));
        }

        auIdLoginLOLa.SecureString result = mSecureWrapper.getSecureString();

        LogUtil.methodEnd("");
        return result;
    }

    /**
     * Because the check and set happen under the instance lock, only one of two concurrent callers
     * can start. For example, getAuthToken called during requestAuthentication gets
     * S_CLIENT_ALREADY_STARTED tagged "03". S_CLIENT_NO_ERROR means the thread was started, not
     * that the work succeeded.
     */
    private synchronized auIdLoginLOLa.Result startApi(final String lastTwoDigitOfApiNumber,
                                                       final Runnable runnable) {
        LogUtil.methodStart("");
        if (mIsApiRunning) {
            LogUtil.methodEnd("RESULT_ALREADY_STARTED");
            return ResultConstants.S_CLIENT_ALREADY_STARTED.convertToResult(lastTwoDigitOfApiNumber);
        }

        mIsApiRunning = true;
        new Thread(runnable).start();

        LogUtil.methodEnd("");
        return ResultConstants.S_CLIENT_NO_ERROR.convertToResult(lastTwoDigitOfApiNumber);
    }

    private synchronized void finishApi(final auIdLoginLOLa.OidcCallback callback,
                                        final auIdLoginLOLa.Result result,
                                        final Uri uri) {
        LogUtil.methodStart("");
        // The flag is cleared before the callback is posted. A callback may therefore start a new
        // API call straight away.
        mIsApiRunning = false;

        // Posting to the main looper makes callbacks run on the UI thread whichever worker thread
        // finishes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.getCode() == ResultConstants.A_SUCCESS.getResultCode()) {
                    callback.onSuccess(uri);
                } else {
                    callback.onFailure(result);
                }
                LogUtil.methodEnd("");
            }
        });
        LogUtil.methodEnd("");
    }

    /**
     * On success, tokenInfo is dereferenced for five fields, so the wrapper must supply a non-null
     * TokenInfo whenever its result is A_SUCCESS. Any other code sends the whole Result to
     * onFailure.
     */
    private synchronized void finishApi(final auIdLoginLOLa.AuthTokenCallback callback,
                                        final auIdLoginLOLa.Result result,
                                        final SecureWrapper.TokenInfo tokenInfo) {
        LogUtil.methodStart("");
        mIsApiRunning = false;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.getCode() == ResultConstants.A_SUCCESS.getResultCode()) {
                    callback.onSuccess(tokenInfo.access_token, tokenInfo.expires_in,
                            tokenInfo.id_token, tokenInfo.auone_token, tokenInfo.auone_url);
                } else {
                    callback.onFailure(result);
                }
                LogUtil.methodEnd("");
            }
        });
        LogUtil.methodEnd("");
    }
}
