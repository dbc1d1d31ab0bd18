/*
 * Exercises the button images from getImageButton: the built-in asset set, a newer set downloaded
 * from a local SignInServer, and the fallback when the digest is wrong or the server is gone.
 * offer writes a zip and latest_version.json into the server's folder. getAndWaitForUpdate calls
 * the facade, then waits on ButtonImage's private mIsUpdateRunning flag. Each call returns the
 * button as it stood before its own update, so a test needs a second call to see what the update
 * installed.
 */
package com.lanretix.android.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.lanretix.android.lola.auIdLoginLOLa.ImageButton;
import com.lanretix.android.lola.client.button.ButtonImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class ImageButtonTest {
    private static final String LOGIN = "auid_login.png";
    private static final String DARK = "auid_login_dark.png";

    @Rule public TemporaryFolder buttonDir = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private auIdLoginLOLa lola;
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        lola = TestSupport.initDevelop();
        // The server serves files from buttonDir, so offer must write there before getImageButton
        // is called.
        server = TestSupport.startServer(buttonDir.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void builtInButtonThroughFacade() throws Exception {
        offer("000001", null);
        ImageButton button = getAndWaitForUpdate();
        assertButton(button, 1, "000001");
        Bitmap login = button.getButtonBitmap(context, LOGIN);
        Bitmap dark = button.getButtonBitmap(context, DARK);
        assertNotNull(login);
        assertNotNull(dark);
        assertFalse("the pressed image must differ", login.sameAs(dark));

        // The cast holds only if getButtonStateDrawable returns a StateListDrawable; the pressed
        // state must show the dark bitmap and an empty state set the login bitmap.
        StateListDrawable states = (StateListDrawable) button.getButtonStateDrawable(context, LOGIN);
        states.setState(new int[] {android.R.attr.state_pressed});
        assertTrue(shown(states).sameAs(dark));
        states.setState(new int[0]);
        assertTrue(shown(states).sameAs(login));
        // the stand-in offers nothing newer, so the built-in button stays
        assertButton(getAndWaitForUpdate(), 1, "000001");
    }

    @Test
    public void updateToServerVersion() throws Exception {
        offer("000002", null);
        // The first call still reports the built-in 000001, because the download of 000002 runs
        // after it returns. The second call sees the new set, unpacked under filesDir in the
        // a000002 folder taken from the zip entry prefix.
        assertButton(getAndWaitForUpdate(), 1, "000001");

        ImageButton button = getAndWaitForUpdate();
        assertButton(button, 2, "000002");
        assertTrue(new File(context.getFilesDir(), "com_lanretix_android_lola/a000002/" + DARK).isFile());
        for (String name : button.getButtonList(context)) {
            assertNotNull(name, button.getButtonBitmap(context, name));
        }
    }

    @Test
    public void wrongSha256KeepsBuiltIn() throws Exception {
        // A fixed string replaces the digest offer would compute, so it does not match the
        // archive, and the test expects no a000002 folder under filesDir.
        offer("000002", String.format("%064d", 0));
        assertBuiltInAfterUpdate();
        assertFalse(new File(context.getFilesDir(), "com_lanretix_android_lola/a000002").exists());
    }

    @Test
    public void serverStoppedKeepsBuiltIn() throws Exception {
        offer("000002", null);
        server.stop();
        assertBuiltInAfterUpdate();
    }

    /**
     * Two calls are needed: the first returns before its update ends, so only the second shows
     * that the failed update left the built-in set.
     */
    private void assertBuiltInAfterUpdate() throws Exception {
        assertButton(getAndWaitForUpdate(), 1, "000001");
        assertButton(getAndWaitForUpdate(), 1, "000001");
    }

    /**
     * In these tests pathType is 1 for the built-in set and 2 after a download; the same relative
     * path names both the assets folder and the filesDir folder.
     */
    private void assertButton(ImageButton button, int pathType, String version) {
        assertEquals(pathType, button.pathType);
        assertEquals("com_lanretix_android_lola/a" + version, button.path);
        assertEquals(version, button.version);
        assertEquals(new HashSet<>(Arrays.asList(LOGIN, DARK)), new HashSet<>(button.getButtonList(context)));
    }

    /** getImageButton, then waits until the background update it started has finished. */
    private ImageButton getAndWaitForUpdate() throws Exception {
        ImageButton button = lola.getImageButton();
        ButtonImage image = ButtonImage.getInstance();
        // Reads the private field by its name on each poll, so renaming it in ButtonImage breaks
        // this wait.
        TestSupport.waitUntil(() -> !ReflectionHelpers.<Boolean>getField(image, "mIsUpdateRunning"));
        return button;
    }

    private static Bitmap shown(StateListDrawable states) {
        return ((BitmapDrawable) states.getCurrent()).getBitmap();
    }

    /** Puts a<version>.zip (the built-in images) and latest_version.json in the stand-in's folder. */
    private void offer(String version, String sha256) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {LOGIN, DARK}) {
                // Entries go under a<version>/ so the archive unpacks into the folder that
                // assertButton expects. Their content is the a000001 assets whatever version is
                // offered.
                out.putNextEntry(new ZipEntry("a" + version + "/" + name));
                try (InputStream in = context.getAssets().open("com_lanretix_android_lola/a000001/" + name)) {
                    in.transferTo(out);
                }
            }
        }
        byte[] bytes = zip.toByteArray();
        if (sha256 == null) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // Signum 1 makes BigInteger read the digest as unsigned, and %064x keeps leading
            // zeros, so a digest whose first byte is 0x0a still yields 64 characters starting with
            // 0a.
            sha256 = String.format("%064x", new BigInteger(1, digest));
        }
        Files.write(new File(buttonDir.getRoot(), "a" + version + ".zip").toPath(), bytes);
        String json = "{\"button_version\":\"" + version + "\",\"button_sha256\":\"" + sha256 + "\"}";
        Files.write(new File(buttonDir.getRoot(), "latest_version.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }
}
