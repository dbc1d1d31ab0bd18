package com.lanretix.android.lola.client.result;

import com.lanretix.android.lola.auIdLoginLOLa;

/**
 * Result of a synchronous step: one public auIdLoginLOLa.Result code and a two-digit detail that
 * tells results with the same code apart. The instances live in ResultConstants.
 */
public class SyncResult {
    private final int resultCode;
    private final String detail;
    private final String kind;

    SyncResult(int resultCode, String detail) {
        this(resultCode, detail, "S");
    }

    SyncResult(int resultCode, String detail, String kind) {
        this.resultCode = resultCode;
        this.detail = detail;
        this.kind = kind;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * The message reads kind, API number and detail, e.g. "S00-01" for the second setting error of
     * init.
     */
    public auIdLoginLOLa.Result convertToResult(String api) {
        return new auIdLoginLOLa.Result(resultCode, kind + api + "-" + detail);
    }
}
