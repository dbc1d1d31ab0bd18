/*
 * Fixed result values that the library returns. Each one pairs a public code from
 * auIdLoginLOLa.Result with a two-digit detail. The S_ values are synchronous results, and the A_
 * values are asynchronous results that put "A" into the message. Several values share one public
 * code; for example, details 07 to 14 all report LOLA_ERR_DISPLAY_TEXT, and only the detail in the
 * message tells them apart.
 */
package com.lanretix.android.lola.client.result;

import static com.lanretix.android.lola.auIdLoginLOLa.Result.*;

public class ResultConstants {
    // 同期処理結果
    public static final SyncResult S_CLIENT_NO_ERROR = new SyncResult(LOLA_RESULT_NO_ERROR, "00");
    public static final SyncResult S_CLIENT_ERR_PARAM = new SyncResult(LOLA_RESULT_ERR_PARAM, "00");
    /**
     * Synchronous details count per public code: the three setting errors are 00, 01 and 02, and
     * the other codes use 00.
     */
    public static final SyncResult S_CLIENT_ERR_SETTING_00 = new SyncResult(LOLA_RESULT_ERR_SETTING, "00");
    public static final SyncResult S_CLIENT_ERR_SETTING_01 = new SyncResult(LOLA_RESULT_ERR_SETTING, "01");
    public static final SyncResult S_CLIENT_ERR_SETTING_02 = new SyncResult(LOLA_RESULT_ERR_SETTING, "02");
    public static final SyncResult S_CLIENT_ERR_OTHER = new SyncResult(LOLA_RESULT_ERR_OTHER, "00");
    public static final SyncResult S_CLIENT_ILLEGAL_FUNCTION_CALL = new SyncResult(LOLA_RESULT_ERR_ILLEGAL_FUNCTION_CALL, "00");
    public static final SyncResult S_CLIENT_ALREADY_STARTED = new SyncResult(LOLA_RESULT_ERR_ALREADY_STARTED, "00");
    public static final SyncResult S_CLIENT_NO_SUPPORT_ABI = new SyncResult(LOLA_RESULT_ERR_NO_SUPPORT_ABI, "00");
    public static final SyncResult S_CLIENT_ERR_STORE_STRING = new SyncResult(LOLA_RESULT_ERR_STORE_OR_GET_STRING, "00");
    /**
     * Storing and reading the secure string share one public code and differ only in the detail,
     * 00 or 01.
     */
    public static final SyncResult S_CLIENT_ERR_GET_STRING = new SyncResult(LOLA_RESULT_ERR_STORE_OR_GET_STRING, "01");

    // 非同期処理結果
    public static final AsyncResult A_SUCCESS = new AsyncResult(LOLA_RESULT_NO_ERROR, "00");
    /**
     * Asynchronous details run from 01 to 14 across all codes, so each one names a single cause.
     * SecureWrapper compares results to A_SUCCESS by reference, so each value must stay a single
     * shared instance.
     */
    public static final AsyncResult A_CLIENT_ERR_CONNECTION = new AsyncResult(LOLA_ERR_CONNECTION, "01");
    public static final AsyncResult A_CLIENT_USER_CANCEL = new AsyncResult(LOLA_USER_CANCEL, "02");
    public static final AsyncResult A_SECURE_STORAGE_NEED_CLEAR = new AsyncResult(LOLA_ERR_NEED_DELETE_DATA, "03");
    /**
     * Both 04 and 05 ask for a new login. refreshAuthToken uses 05 in place of 07 when the server
     * answers invalid_grant.
     */
    public static final AsyncResult A_CCA_ERR_REQUEST_PARAM_EXPIRED = new AsyncResult(LOLA_ERR_NEED_RELOGIN, "04");
    public static final AsyncResult A_CCA_ERR_REFRESH_TOKEN_INVALID = new AsyncResult(LOLA_ERR_NEED_RELOGIN, "05");
    public static final AsyncResult A_CLIENT_REFRESH_TOKEN_NOT_EXIST = new AsyncResult(LOLA_ERR_REFRESH_TOKEN_DOES_NOT_EXIST, "06");
    public static final AsyncResult A_CCA_ERR_OTHER = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "07");
    public static final AsyncResult A_CLIENT_UNEXPECTED = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "08");
    public static final AsyncResult A_CLIENT_CUSTOM_TABS_INVALID = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "09");
    public static final AsyncResult A_CLIENT_ERR_OIDC_RES_URI_NULL = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "10");
    public static final AsyncResult A_CLIENT_ERR_OIDC_RES_STATE_INVALID = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "11");
    public static final AsyncResult A_CLIENT_ERR_OIDC_RES_CODE_INVALID = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "12");
    public static final AsyncResult A_CLIENT_ERR_FORCED_CANCEL = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "13");
    public static final AsyncResult A_CLIENT_ERR_LAUNCH_CUSTOM_TABS_FAILED = new AsyncResult(LOLA_ERR_DISPLAY_TEXT, "14");

    private ResultConstants() {
    }
}
