/*
 * Tests init on the facade. It reads server settings from manifest meta-data set through
 * TestSupport.setMetaData, and it rejects null or empty arguments. Bad settings are rejected with
 * a detail code at the end of the message. A device whose ABI list holds only x86_64 is refused
 * before any other check, and an Activity passed as context is not kept after it is destroyed. The
 * last test shows that a facade callback reaches the native method of the Mono bridge class.
 */
package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import jalnoria.LOLaServicecs_ReflshTokenCallback;
import mono.com.kddi.android.ast.auIdLogin_IASTListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final auIdLoginLOLa lola = new auIdLoginLOLa();

    @Test
    public void initReadsBothEnvironmentsFromMetaData() {
        TestSupport.initDevelop();
        // Adds a release entry with an empty prefix after initDevelop set the develop one; with
        // both present, init is expected to succeed.
        TestSupport.setMetaData("release", "");
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_NO_ERROR, lola.init(app, TestSupport.CLIENT_ID).getCode());
    }

    @Test
    public void initFromAnActivityKeepsNoDestroyedActivity() throws InterruptedException {
        TestSupport.setMetaData("develop", "test.");
        WeakReference<Activity> activity = initFromActivityThenDestroyIt();
        // Up to 20 rounds of gc with 50 ms pauses give the collector about a second to clear the
        // weak reference; any strong reference left in the library keeps it set.
        for (int i = 0; i < 20 && activity.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull("the library still holds the destroyed activity", activity.get());
    }

    /**
     * In its own method so that no local variable in the caller's frame still points at the
     * controller or the activity while it collects.
     */
    private WeakReference<Activity> initFromActivityThenDestroyIt() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_NO_ERROR,
                lola.init(controller.get(), TestSupport.CLIENT_ID).getCode());
        controller.pause().stop().destroy();
        return new WeakReference<>(controller.get());
    }

    @Test
    public void initRejectsBadArguments() {
        TestSupport.setMetaData("develop", "test.");
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_ERR_PARAM, lola.init(null, TestSupport.CLIENT_ID).getCode());
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_ERR_PARAM, lola.init(app, "").getCode());
    }

    @Test
    public void initRejectsSettingsWithTheirDetail() {
        // Each row gives server env, prefix and the expected suffix after the last dash: null and
        // staging give 00, develop with no prefix or release with a prefix gives 01.
        assertSetting(null, "", "00");
        assertSetting("staging", "", "00");
        assertSetting("develop", "", "01");
        assertSetting("release", "test.", "01");
        ShadowLog.setLoggable("LOLa", Log.DEBUG);
        assertSetting("release", "", "02");
    }

    private void assertSetting(String serverEnv, String prefix, String detail) {
        TestSupport.setMetaData(serverEnv, prefix);
        auIdLoginLOLa.Result result = lola.init(app, TestSupport.CLIENT_ID);
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_ERR_SETTING, result.getCode());
        assertTrue(result.getMessage(), result.getMessage().endsWith("-" + detail));
    }

    @Test
    public void initOnX86IsRefusedBeforeAnyOtherCheck() {
        String[] abis = Build.SUPPORTED_ABIS;
        // Replaced only for this test and restored in finally. Null arguments give ERR_PARAM
        // elsewhere, so getting the ABI error here shows that check runs first.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64"});
        try {
            assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_ERR_NO_SUPPORT_ABI, lola.init(null, null).getCode());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    @Test
    public void bridgeClassesRunAgainstTheMonoStandIns() throws InterruptedException {
        new auIdLogin_IASTListenerImplementor().monodroidAddReference(this);
        TestSupport.initDevelop();
        // No refresh token is stored, so the facade answers through the bridge's onFailure, whose
        // native half only a Mono host binds.
        assertEquals(auIdLoginLOLa.Result.LOLA_RESULT_NO_ERROR,
                lola.refreshAuthToken(new LOLaServicecs_ReflshTokenCallback()).getCode());
        // Idles the main looper for up to 15 s. When the Java side of the bridge calls its native
        // n_onFailure, the UnsatisfiedLinkError that names it marks success.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (UnsatisfiedLinkError e) {
                assertTrue(e.getMessage(), e.getMessage().contains("n_onFailure"));
                return;
            }
            Thread.sleep(10);
        }
        fail("the bridge was not called back");
    }
}
