/*
 * Checks that a new auIdLoginLOLa, in a process where init has never succeeded, answers getVersion
 * but throws IllegalStateException from each other call in the list. Wrapping every call as a
 * Runnable lets one loop assert the same outcome, and null or dummy arguments work because the
 * state check is expected before any argument is used.
 */
package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own (surefire reuseForks=false), where init has never succeeded. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {
    @Test
    public void onlyGetVersionWorksBeforeInit() {
        auIdLoginLOLa lola = new auIdLoginLOLa();
        assertEquals("01.03.03a", lola.getVersion());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.TokenCallback callback = new TestSupport.TokenCallback();
        Runnable[] calls = {
            lola::refreshTokenExists,
            () -> lola.requestAuthentication(activity, null, null),
            () -> lola.requestAuthenticationWithCustomUrl(activity, null, "https://custom.example/", null),
            () -> lola.getAuthToken(null, callback),
            () -> lola.importAstCredential("type", "token", callback),
            () -> lola.refreshAuthToken(callback),
            lola::deleteData,
            lola::getImageButton,
            () -> lola.storeSecureString("text"),
            lola::getSecureString,
        };
        for (Runnable call : calls) {
            try {
                // When a call returns normally, fail throws an AssertionError, which the catch
                // does not take, so the test stops at the first call that skipped the state check.
                call.run();
                fail("no IllegalStateException");
            } catch (IllegalStateException expected) {
                // as documented
            }
        }
    }
}
