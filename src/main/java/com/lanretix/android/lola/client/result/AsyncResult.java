package com.lanretix.android.lola.client.result;

import com.lanretix.android.lola.auIdLoginLOLa;

/**
 * Result of an asynchronous API. Server errors add the ccaErrType and ccaErrCode the server gave to
 * the message.
 */
public class AsyncResult extends SyncResult {

    AsyncResult(int resultCode, String detail) {
        super(resultCode, detail, "A");
    }

    public auIdLoginLOLa.Result convertToResult(String api, String ccaErrCode) {
        return convertToResult(api, null, ccaErrCode);
    }

    public auIdLoginLOLa.Result convertToResult(String api, String ccaErrType, String ccaErrCode) {
        String message = convertToResult(api).getMessage();
        if (ccaErrType != null) {
            message += " " + ccaErrType;
        }
        if (ccaErrCode != null) {
            message += " " + ccaErrCode;
        }
        return new auIdLoginLOLa.Result(getResultCode(), message);
    }
}
