package com.lanretix.android.lola;

import static com.lanretix.android.lola.auIdLoginLOLa.Result.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import signin.SignInServer;

/** Issue 3: the token jobs and the secure string store, through the facade, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    private static final String REDIRECT = "https://test.app.example/cb?x=1";
    private static final String SUBJECT = "ast token+/=1";
    private SignInServer server;
    private auIdLoginLOLa lola;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        server.registerSubjectToken(SUBJECT);
        lola = TestSupport.initDevelop();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void secureStringIsKeptAcrossInit() {
        assertEquals(LOLA_RESULT_NO_ERROR, lola.storeSecureString("some text").getCode());
        assertEquals("some text", lola.getSecureString().getData());
        lola = TestSupport.initDevelop();
        auIdLoginLOLa.SecureString read = lola.getSecureString();
        assertEquals(LOLA_RESULT_NO_ERROR, read.getResult().getCode());
        assertEquals("some text", read.getData());
    }

    @Test
    public void getAuthTokenExchangesIssuedCode() throws Exception {
        assertFalse(lola.refreshTokenExists());
        String verifier = "verifier-0123456789-0123456789-0123456789-abc";
        final boolean[] onMain = new boolean[1];
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback() {
            @Override
            public void onSuccess(String at, long exp, String rt, String id, String scope) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                super.onSuccess(at, exp, rt, id, scope);
            }
        };
        await(lola.getAuthToken(param(authorize(s256(verifier), "nonce-42"), verifier, REDIRECT), cb), cb);
        TestSupport.succeeded(cb);
        assertTrue(onMain[0]);
        assertTrue(cb.accessToken.length() > 20);
        assertEquals(3600, cb.expiresIn);
        // Command passes id_token, auone_token, auone_url in the last three places
        String claims = claims(cb.rest[0]);
        assertTrue(claims, claims.contains("\"aud\":\"" + TestSupport.CLIENT_ID + "\""));
        assertTrue(claims, claims.contains("\"nonce\":\"nonce-42\""));
        assertEquals("http://localhost:18080/auone?token=" + cb.rest[1], cb.rest[2]);
        assertTrue(lola.refreshTokenExists());
    }

    @Test
    public void getAuthTokenWithWrongVerifierFails() throws Exception {
        String verifier = "verifier-0123456789-0123456789-0123456789-abc";
        String code = authorize(s256(verifier), "n");
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        await(lola.getAuthToken(param(code, verifier + "x", REDIRECT), cb), cb);
        assertEquals(LOLA_ERR_DISPLAY_TEXT, cb.failure.getCode());
        assertTrue(cb.failure.getMessage(), cb.failure.getMessage().contains("invalid_grant"));
        assertFalse(lola.refreshTokenExists());
    }

    @Test
    public void parameterErrors() {
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        assertEquals(LOLA_RESULT_ERR_ILLEGAL_FUNCTION_CALL, lola.getAuthToken(null, cb).getCode());
        for (int i = 0; i < 3; i++) {
            String[] f = {"code", "verifier", REDIRECT};
            f[i] = "";
            assertEquals(LOLA_RESULT_ERR_PARAM, lola.getAuthToken(param(f[0], f[1], f[2]), cb).getCode());
        }
        assertEquals(LOLA_RESULT_ERR_PARAM, lola.storeSecureString(null).getCode());
        char[] big = new char[12001];
        Arrays.fill(big, 'a');
        assertEquals(LOLA_RESULT_ERR_PARAM, lola.storeSecureString(new String(big)).getCode());
        assertEquals(LOLA_RESULT_NO_ERROR, lola.storeSecureString(new String(big, 0, 12000)).getCode());
        assertFalse(cb.done);
    }

    @Test
    public void importAstCredentialUsesTokenExchange() throws Exception {
        TestSupport.TokenCallback cb = importAst();
        TestSupport.succeeded(cb);
        assertEquals(3600, cb.expiresIn);
        String sub = "\"sub\":\"ex-" + s256("subject:" + SUBJECT).substring(0, 22) + "\"";
        assertTrue(claims(cb.rest[0]), claims(cb.rest[0]).contains(sub));
        assertTrue(lola.refreshTokenExists());
    }

    @Test
    public void refreshAuthTokenRotatesRefreshToken() throws Exception {
        TestSupport.TokenCallback first = importAst();
        String old = storedRefreshToken();
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        await(lola.refreshAuthToken(cb), cb);
        TestSupport.succeeded(cb);
        assertNotEquals(first.accessToken, cb.accessToken);
        assertNotEquals(old, storedRefreshToken());
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:18080/token").openConnection();
        con.setDoOutput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(("grant_type=refresh_token&client_id=" + TestSupport.CLIENT_ID + "&refresh_token="
                    + URLEncoder.encode(old, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(400, con.getResponseCode());
        assertTrue(read(con.getErrorStream()).contains("invalid_grant"));
    }

    @Test
    public void refreshAuthTokenFailures() throws Exception {
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        await(lola.refreshAuthToken(cb), cb);
        assertEquals(LOLA_ERR_REFRESH_TOKEN_DOES_NOT_EXIST, cb.failure.getCode());

        importAst();
        server.stop();
        server = TestSupport.startServer(null); // a fresh stand-in knows no refresh token
        cb = new TestSupport.TokenCallback();
        await(lola.refreshAuthToken(cb), cb);
        assertEquals(LOLA_ERR_NEED_RELOGIN, cb.failure.getCode());
    }

    @Test
    public void deleteDataRemovesEverything() throws Exception {
        importAst();
        assertEquals(LOLA_RESULT_NO_ERROR, lola.storeSecureString("some text").getCode());
        assertEquals(LOLA_RESULT_NO_ERROR, lola.deleteData().getCode());
        assertFalse(lola.refreshTokenExists());
        auIdLoginLOLa.SecureString read = lola.getSecureString();
        assertEquals(LOLA_RESULT_ERR_STORE_OR_GET_STRING, read.getResult().getCode());
        assertNull(read.getData());
    }

    @Test
    public void secondAsyncCallWhileOneRunsIsRefused() throws Exception {
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        TestSupport.TokenCallback cb2 = new TestSupport.TokenCallback();
        auIdLoginLOLa.Result started = lola.importAstCredential("urn:test:ast", SUBJECT, cb);
        assertEquals(LOLA_RESULT_ERR_ALREADY_STARTED, lola.refreshAuthToken(cb2).getCode());
        await(started, cb);
        TestSupport.succeeded(cb);
        assertFalse(cb2.done);
    }

    @Test
    public void stoppedServerGivesConnectionError() throws Exception {
        server.stop();
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        await(lola.importAstCredential("urn:test:ast", SUBJECT, cb), cb);
        assertEquals(LOLA_ERR_CONNECTION, cb.failure.getCode());
    }

    private TestSupport.TokenCallback importAst() throws InterruptedException {
        TestSupport.TokenCallback cb = new TestSupport.TokenCallback();
        await(lola.importAstCredential("urn:test:ast", SUBJECT, cb), cb);
        TestSupport.succeeded(cb);
        return cb;
    }

    private static void await(auIdLoginLOLa.Result started, TestSupport.TokenCallback cb)
            throws InterruptedException {
        assertEquals(started.getMessage(), LOLA_RESULT_NO_ERROR, started.getCode());
        TestSupport.waitUntil(() -> cb.done);
    }

    private static auIdLoginLOLa.AuthTokenParam param(String code, String verifier, String redirectUri) {
        auIdLoginLOLa.AuthTokenParam p = new auIdLoginLOLa.AuthTokenParam();
        p.code = code;
        p.codeVerifier = verifier;
        p.redirectUri = redirectUri;
        return p;
    }

    /** The browser's part: the stand-in's authorization redirect, not followed; returns its code. */
    private static String authorize(String challenge, String nonce) throws Exception {
        Uri location = Uri.parse(TestSupport.authorize("http://localhost:18080/authorize?response_type=code"
                + "&client_id=" + TestSupport.CLIENT_ID + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")
                + "&code_challenge=" + challenge + "&code_challenge_method=S256&state=st&nonce=" + nonce));
        assertEquals("st", location.getQueryParameter("state"));
        return location.getQueryParameter("code");
    }

    private static String storedRefreshToken() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com_lanretix_android_lola", Context.MODE_PRIVATE)
                .getString("refresh_token", null);
    }

    private static String claims(String idToken) {
        return new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
    }

    private static String s256(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        return out.toString("UTF-8");
    }
}
