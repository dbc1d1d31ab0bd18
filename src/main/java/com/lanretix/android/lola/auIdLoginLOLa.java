/*
 * The public au ID login API, where every instance method forwards unchanged to one shared
 * internal object, so all instances share the same initialization and stored data. The internal
 * object requires a successful init before any other call except getVersion; otherwise it throws
 * IllegalStateException instead of returning a Result. The nested classes are plain carriers:
 * parameters going in, Result and SecureString coming out, and callbacks for asynchronous
 * outcomes. ImageButton is the one nested class with logic. It lists and decodes login button
 * images from either the APK assets or the app's files directory, and builds a pressed/normal
 * drawable from a matching pair of images.
 */
package com.lanretix.android.lola;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;

import com.lanretix.android.lola.client.auIdLoginLOLaInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * au ID ログインを行うライブラリの公開APIです。
 *
 */
public class auIdLoginLOLa {
    /**
     * This is fetched once when the class loads and shared by every auIdLoginLOLa instance, so
     * creating several facades does not create separate login states.
     */
    private static final auIdLoginLOLaInternal internal = auIdLoginLOLaInternal.getInstance();

    /**
     * バージョン情報を公開します。
     *
     * @return バージョン
     */
    public String getVersion() {
        // This is the only method here that works before init; the internal version check has no
        // initialization guard.
        return internal.getVersion();
    }

    /**
     * LOLaライブラリを初期化します。<br>
     * <br>
     * {@link com.lanretix.android.lola.auIdLoginLOLa.Result}のコードが{@link com.lanretix.android.lola.auIdLoginLOLa.Result#LOLA_RESULT_NO_ERROR}でない場合は初期化に失敗です。<br>
     * <br>
     * x86ABI搭載端末の場合、{@link com.lanretix.android.lola.auIdLoginLOLa.Result}のコードは{@link com.lanretix.android.lola.auIdLoginLOLa.Result#LOLA_RESULT_ERR_NO_SUPPORT_ABI}となり、ライブラリの利用は出来ません。
     * <br>
     *
     * @param context コンテキスト
     * @param clientId クライアントID
     * @return 処理の結果
     */
    public Result init(Context context, String clientId) {
        // The internal side returns the first failed check as the Result, in this order: ABI,
        // context, clientId, server environment setting, app links prefix setting, then log
        // setting.
        return internal.init(context, clientId);
    }

    /**
     * リフレッシュトークンの端末内保持の有無を確認します。
     *
     * @return リフレッシュトークンを保持している場合true
     */
    public boolean refreshTokenExists() {
        // This throws IllegalStateException rather than returning false when init has not yet
        // succeeded.
        return internal.refreshTokenExists();
    }

    /**
     * auIDでのログイン認証を開始します。<br>
     * <br>
     *
     * @param activity 認証操作を行うアクティビティ
     * @param param 認証時に指定するパラメータ
     * @param callback 認証結果を受け取るコールバック
     * @return 処理の結果
     */
    public Result requestAuthentication(Activity activity, OidcParam param, OidcCallback callback) {
        // A null activity or callback gives a parameter-error Result immediately. A non-error
        // Result only means the request was handed on, and the authentication outcome reaches the
        // callback.
        return internal.requestAuthentication(activity, param, callback);
    }

    /**
     * 指定されたカスタムURLを使用してのログイン認証を開始します。<br>
     *<br>
     * @param activity 認証操作を行うアクティビティ
     * @param param 認証時に指定するパラメータ
     * @param customUrl カスタムURL
     * @param callback 認証結果を受け取るコールバック
     * @return 処理の結果
     */
    public Result requestAuthenticationWithCustomUrl(Activity activity, OidcParam param, String customUrl, OidcCallback callback) {
        // This is the same flow as requestAuthentication, but customUrl must also pass the
        // internal string-validity check, and it is stored on the option parameters after the OIDC
        // parameters are parsed.
        return internal.requestAuthenticationWithCustomUrl(activity, param, customUrl, callback);
    }

    /**
     * 認証トークン群を非同期で取得します。<br>
     *
     * @param param codeVerifierなどのパラメータ
     * @param callback 取得結果を受け取るコールバック
     * @return 処理の結果
     */
    public Result getAuthToken(AuthTokenParam param, AuthTokenCallback callback) {
        // Only callback is checked for null before forwarding; param is passed through as given.
        return internal.getAuthToken(param, callback);
    }

    /**
     * 既存のトークンを取り込み、トークン群を非同期で取得します。<br>
     * <br>
     *
     * @param tokenType トークン種別
     * @param token トークン
     * @param callback 取得結果を受け取るコールバック<br>
     * @return 処理の結果
     */
    public Result importAstCredential(String tokenType, String token, AuthTokenCallback callback) {
        // The checks run in order tokenType, token, then callback, and the first one that fails
        // produces the parameter-error Result.
        return internal.importAstCredential(tokenType, token, callback);
    }

    /**
     * 認証トークンを非同期でリフレッシュします。<br>
     *
     * @param callback トークン取得の結果を受け取るコールバック
     * @return リフレッシュ処理の実行結果
     */
    public Result refreshAuthToken(AuthTokenCallback callback) {
        return internal.refreshAuthToken(callback);
    }

    /**
     * LOLaのデータを削除します。<br>
     *
     * @return 処理の結果
     */
    public Result deleteData() {
        return internal.deleteData();
    }

    /**
     * auIDログイン用ボタンのデータを取得します。<br>
     * <br>
     * @return ボタンのデータ
     */
    public ImageButton getImageButton() {
        // The button data is built from the application context and server environment that were
        // recorded by the last successful init.
        return internal.getImageButton();
    }

    /**
     * データを保存します。<br>
     * セキュアなストレージにデータを保存します。<br>
     * <br>
     *
     * @param data 保存する文字列
     * @return 処理の結果
     */
    public Result storeSecureString(String data) {
        // Data is rejected if it is null or if it is longer than 12000 bytes in the platform
        // default charset. For example, 4001 characters that take three bytes each in UTF-8 make
        // 12003 bytes and are refused.
        return internal.storeSecureString(data);
    }

    /**
     * データを取得します。<br>
     * セキュアなストレージに保存されたデータを取得します。<br>
     * storeSecureStringで保存したデータを返します。<br>
     * <br>
     *
     * @return 保存したデータ
     */
    public SecureString getSecureString() {
        return internal.getSecureString();
    }

    /**
     * 取得したデータと処理の結果を保持するクラスです。<br>
     *
     */
    public static class SecureString {
        /**
         * The data and the result come as a pair and are read together; this class only holds them
         * and does no checking of its own.
         */
        String data;
        Result result;

        public SecureString(String data, Result result) {
            this.data = data;
            this.result = result;
        }

        public String getData() {
            return data;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * ライブラリが保持しているauIDログイン用ボタンのデータです。<br>
     */
    public static class ImageButton {

        /**
         * pathType chooses where path is resolved. PATH_TYPE_ASSETS means the APK assets; any
         * other value, including the default 0 and PATH_TYPE_DATA, means the app's files
         * directory.
         */
        public static final int PATH_TYPE_ASSETS = 1;		
        public static final int PATH_TYPE_DATA = 2;

        public String path = null;
        public int pathType;
        public String version;

        /**
         * 取得する結果：<br>
         * auIDログイン用ボタンのファイル名のリストを取得。<br>
         * <br>
         * @param context コンテキスト
         * @return ボタンのリスト
         */
        public List<String> getButtonList(Context context) {
            // An empty, modifiable ArrayList is returned for a null context, an asset listing
            // IOException, a missing directory, or a null listing. On success the result is
            // Arrays.asList over the file names, which is fixed-size, so add or remove on it
            // throws UnsupportedOperationException.
            List<String> ret = new ArrayList<String>();
            if (context == null) {
                return ret;
            }
            String[] files = null;
            if (pathType == PATH_TYPE_ASSETS) {
                try {
                    files = context.getAssets().list(path);
                } catch (IOException e) {
                    return ret;
                }
            } else {
                File dir = new File(context.getFilesDir(), path);
                if (dir.isDirectory()) {
                    files = dir.list();
                }
            }
            if (files == null) {
                return ret;
            }
            return Arrays.asList(files);
        }

        /**
         * 引数のボタン名に対応したBitmapを取得します。<br>
         * 
         * @param context コンテキスト
         * @param buttonName ボタン名
         * @return 取得したBitmap
         */
        public Bitmap getButtonBitmap(Context context, String buttonName) {
            // The file is opened at path + "/" + buttonName under the source chosen by pathType.
            // This returns null when the context or name is missing, when opening fails, or when
            // BitmapFactory cannot decode the stream.
            if (context == null) { return null; }
            if (buttonName == null || buttonName.equals("")) { return null; }

            InputStream is = null;
            if (pathType == PATH_TYPE_ASSETS) {
                try {
                    is = context.getAssets().open(path + "/" + buttonName);
                } catch (IOException e) {
                }
            } else {
                File f = new File(context.getFilesDir(), path + "/" + buttonName);
                try {
                    is = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                }
            }
            // The stream is null here whenever the open failed, because both catch blocks swallow
            // the exception.
            if (is == null) { return null; }
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                // The stream is closed in finally so it is released even if decoding throws; a
                // failure to close is ignored because decoding has already finished.
                try { is.close(); } catch (IOException e) { }
            }
        }

        /**
         * 引数のボタン名を元にStateListDrawableを取得します。<br>
         * 押下時には "_dark.png" の画像を使用します。<br>
         * 
         * @param context コンテキスト
         * @param buttonName ボタン名
         * @return StateListDrawable
         */
        public Drawable getButtonStateDrawable(Context context, String buttonName) {
            // The pressed image name is found by replacing everything from the last '.' with
            // "_dark.png". For example, "btn.png" becomes "btn_dark.png" and "btn.jpg" also
            // becomes "btn_dark.png". A name with no '.' makes substring throw
            // StringIndexOutOfBoundsException.
            if (context == null) { return null; }
            if (buttonName == null || buttonName.equals("")) { return null; }

            StateListDrawable stateList = null;
            String darkButton = buttonName.substring(0, buttonName.lastIndexOf('.')) + "_dark.png";

            Bitmap bitmapButton = getButtonBitmap(context, buttonName);
            Bitmap bitmapDarkButton = getButtonBitmap(context, darkButton);
            // Both images must decode; if either one is missing, null is returned instead of a
            // drawable with only one state.
            if (bitmapButton != null && bitmapDarkButton != null) {
                stateList = new StateListDrawable();
                // StateListDrawable uses the first state set that matches, and the empty set
                // matches every state, so the pressed entry has to be added before the default
                // one.
                stateList.addState(
                        new int[] {android.R.attr.state_pressed},
                        new BitmapDrawable(context.getResources(), bitmapDarkButton));
                stateList.addState(
                        new int[] {},
                        new BitmapDrawable(context.getResources(), bitmapButton));
            }
            return stateList;
        }

    }

    /**
     * au ID OIDCの認証パラメータです。
     */
    public static class OidcParam {
        /**
         * Every field starts as null; the internal side turns this object into its own option
         * parameters before the request is made.
         */
        public String prompt = null;
        public String cocoaParam = null;
        public String scope = null;
        public String redirectUri = null;
        public String nonce = null;
        public String maxAge = null;
    }

    /**
     * 認証トークン取得のためのパラメータクラスです。
     */
    public static class AuthTokenParam {
        /**
         * These values are not checked before they are passed on to the token request.
         */
        public String code;
        public String codeVerifier;
        public String redirectUri;
    }

    /**
     * 処理結果のコードとメッセージを持つクラスです。
     * 
     */
    public static class Result {
        // lolaclient結果コード定義先頭
        public static final int LOLA_RESULT_NO_ERROR = 0x00;						// 成功
        /**
         * Codes 0x00 to 0x0a are result codes for the call itself; codes 0x33 to 0x38 further down
         * are a separate group of error codes.
         */
        public static final int LOLA_RESULT_ERR_PARAM = 0x01;						// パラメータが誤っている
        public static final int LOLA_RESULT_ERR_SETTING = 0x02;						// 各種設定値が誤っている
        public static final int LOLA_RESULT_ERR_OTHER = 0x03;						// 予期しないエラーが発生
        public static final int LOLA_RESULT_ERR_ILLEGAL_FUNCTION_CALL = 0x04; 		// 不正な呼び出しが発生
        public static final int LOLA_RESULT_ERR_ALREADY_STARTED = 0x05;				// 既に開始済み
        public static final int LOLA_RESULT_ERR_NO_SUPPORT_ABI = 0x06;				// 非対応のABIであるx86
        public static final int LOLA_RESULT_ERR_OTHER2 = 0x07;
        public static final int LOLA_RESULT_ERR_LINK = 0x08;
        public static final int LOLA_RESULT_ERR_STORE_OR_GET_STRING = 0x09;
        /**
         * LOLA_RESULT_ERR_NEED_DELETE_DATA (0x0a) and LOLA_ERR_NEED_DELETE_DATA (0x37) have
         * similar names but different values, so compare against the one for the group you mean.
         */
        public static final int LOLA_RESULT_ERR_NEED_DELETE_DATA = 0x0a;

        // lolaclientエラーコード定義
        public static final int LOLA_ERR_DISPLAY_TEXT = 0x33;
        public static final int LOLA_ERR_NEED_RELOGIN = 0x34;
        public static final int LOLA_ERR_CONNECTION = 0x35;
        public static final int LOLA_USER_CANCEL = 0x36;
        public static final int LOLA_ERR_NEED_DELETE_DATA = 0x37;
        public static final int LOLA_ERR_REFRESH_TOKEN_DOES_NOT_EXIST = 0x38;

        /**
         * Both fields are final and set only in the constructor, so a Result cannot change after
         * it is created.
         */
        private final int code;
        private final String message;

        public Result(int code, String errorMessage) {
            this.code = code;
            this.message = errorMessage;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * 認証トークンを取り扱うコールバックです。
     */
    public interface AuthTokenCallback {
        /**
         * 成功時のコールバックです。<br>
         * 
         * @param accessToken	アクセストークン
         * @param expiresIn		有効期限
         * @param refreshToken	リフレッシュトークン
         * @param idToken		IdToken
         * @param scope			スコープ
         */
        void onSuccess(String accessToken, long expiresIn, String refreshToken, String idToken, String scope);

        /**
         * 失敗時のコールバックです。<br>
         * 
         * @param result 処理の結果
         */
        void onFailure(Result result);
    }

    /**
     * 認証後に取得した結果のコールバックです。<br>
     */
    public interface OidcCallback {
        /**
         * 成功時のコールバックです。<br>
         * 
         * @param uri 認証結果のURI
         */
        void onSuccess(Uri uri);

        /**
         * 失敗時のコールバックです。<br>
         * 
         * @param result 処理の結果
         */
        void onFailure(Result result);
    }
}
