/*
 * Robolectric tests of the launcher's network paths against StubServers: theme listing, download
 * and apply, the heartbeat, analytics log upload, and behaviour with the server stopped. One
 * server is started per JVM and kept in the static servers field; the data folder DATA is where
 * the tests read what the server received. Helpers clear singletons through reflection, poll a
 * condition while draining the main looper, and write analytics log files with an older
 * modification time.
 */
package com.qualeren.metalboxlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LauncherServersTest {

    /**
     * Shared across tests in the JVM; null means not started, which the down-server test uses to
     * force a new start.
     */
    private static HttpServer servers;
    /**
     * new File with a null path throws, so class setup fails if the stub.data system property is
     * unset.
     */
    private static final File DATA = new File(System.getProperty("stub.data"));

    static void startServers() throws Exception {
        // Starting only when null keeps one server on stub.port for all tests; an unset stub.port
        // gives null from Integer.getInteger, and unboxing it throws.
        if (servers == null) {
            servers = StubServers.start(Integer.getInteger("stub.port"), new File(System.getProperty("stub.themes")), DATA);
        }
    }

    /** A new process gets new singletons; in one test JVM the old ones keep a finished test's context. */
    static void freshSingleton(Class<?> type) throws Exception {
        // Throws NoSuchFieldException if the type has no field of that name; the null target in
        // set works only because the field is static.
        Field instance = type.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // Polls for seconds × 10 rounds with 100 ms sleeps, e.g. 5 seconds gives at most 50
        // checks, idling the main looper each round so posted callbacks can change the condition.
        for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The final check turns a timeout into an assertion failure instead of a silent return.
        assertTrue(condition.call());
    }

    static File writeLog(Context context, String name) throws Exception {
        File log = new File(context.getFilesDir(), "analytics/" + name);
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "{\"type\":1}\n".getBytes());
        log.setLastModified(System.currentTimeMillis() - 60_000);
        return log;
    }

    @Test
    public void themeStoreListsDownloadsAndAppliesATheme() throws Exception {
        startServers();
        ThemeStoreActivity store = Robolectric.buildActivity(ThemeStoreActivity.class).setup().get();
        android.widget.LinearLayout list = store.findViewById(R.id.ll_theme_list);
        // The list fills after the network call, so the test polls up to 10 seconds for two
        // entries.
        waitFor(() -> list.getChildCount() == 2, 10);
        LauncherStartTest.findButton(list.getChildAt(0), store.getString(R.string.theme_download_and_apply)).performClick();
        // Download and apply on the first entry must unpack ember under filesDir/themes/ember and
        // make it active both in prefs and in native, where the active theme is the unpacked
        // folder's path.
        File manifest = new File(store.getFilesDir(), "themes/ember/manifest.json");
        android.content.SharedPreferences prefs = store.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE);
        waitFor(() -> "ember".equals(prefs.getString("active_theme", "")), 10);
        assertTrue(manifest.isFile());
        assertTrue(new File(manifest.getParentFile(), "textures/mblauncher_icon.png").isFile());
        assertEquals(manifest.getParent(), GL2JNILib.nativeGetActiveTheme());

        // Applying the second theme switches to neon; the first entry's button then reads
        // theme_apply, and applying it must switch back at once, since the asserts follow the
        // click with no wait.
        LauncherStartTest.findButton(list.getChildAt(1), store.getString(R.string.theme_download_and_apply)).performClick();
        waitFor(() -> "neon".equals(prefs.getString("active_theme", "")), 10);
        LauncherStartTest.findButton(list.getChildAt(0), store.getString(R.string.theme_apply)).performClick();
        assertEquals("ember", prefs.getString("active_theme", ""));
        assertEquals(manifest.getParent(), GL2JNILib.nativeGetActiveTheme());
    }

    @Test
    public void heartbeatArrivesWithTheAnonymousId() throws Exception {
        startServers();
        // Cleared so the manager is built for this test's launcher.
        freshSingleton(HeartbeatManager.class);
        MainActivity launcher = LauncherStartTest.startThroughPolicy("agree").get();
        String id = AnonymousIdUtil.getAnonymousId(launcher);
        File heartbeats = new File(DATA, "heartbeats.jsonl");
        // The server appends each accepted heartbeat body to heartbeats.jsonl, so finding the
        // anonymous id there proves the heartbeat carried it; up to 40 seconds are allowed.
        waitFor(() -> heartbeats.exists() && new String(Files.readAllBytes(heartbeats.toPath())).contains(id), 40);
        // The launcher must also record when the heartbeat was sent.
        waitFor(() -> HeartbeatManager.getLastHeartbeatTime(launcher) > 0, 5);
    }

    @Test
    public void analyticsLogsUploadWhenTriggeredOrForced() throws Exception {
        startServers();
        freshSingleton(AnalyticsUploader.class);
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsUploader uploader = AnalyticsUploader.getInstance();
        uploader.init(context);
        File first = writeLog(context, "analytics_1.jsonl");
        // One log is not enough for an unforced upload: the call returns false and the file stays.
        assertFalse(uploader.checkAndUploadSync(false));
        assertTrue(first.exists());

        // With four logs in total the unforced check uploads and deletes them, so the trigger lies
        // between two and four files.
        for (int i = 2; i <= 4; i++) writeLog(context, "analytics_" + i + ".jsonl");
        assertTrue(uploader.checkAndUploadSync(false));
        assertFalse(first.exists());
        // The first 18 characters of the generated name are dropped and only the rest is matched
        // against the stored uploads, so that prefix does not need to match.
        String zipName = AnalyticsUploader.generateZipFileName(context, 0).substring(18);
        File[] uploads = new File(DATA, "uploads").listFiles((d, n) -> n.endsWith(zipName));
        assertEquals(1, uploads.length);
        try (ZipFile zip = new ZipFile(uploads[0])) {
            // The single upload holds all four logs.
            assertEquals(4, zip.size());
        }

        // A lone new log stays below the trigger, so only force=true uploads it.
        File late = writeLog(context, "analytics_5.jsonl");
        assertFalse(uploader.checkAndUploadSync(false));
        assertTrue(uploader.checkAndUploadSync(true));
        assertFalse(late.exists());
    }

    @Test
    public void withTheServersDownTheStoreShowsLoadFailedAndLogsStay() throws Exception {
        startServers();
        // Stopping with delay 0 closes the listener at once, so later requests fail to connect.
        servers.stop(0);
        try {
            ThemeStoreActivity store = Robolectric.buildActivity(ThemeStoreActivity.class).setup().get();
            TextView error = store.findViewById(R.id.tv_error);
            waitFor(() -> error.getVisibility() == View.VISIBLE, 10);
            String shown = error.getText().toString();
            // theme_load_failed formatted with two empty arguments and trimmed gives its fixed
            // leading text; the shown message must start with that and end with
            // theme_check_network.
            assertTrue(shown.startsWith(store.getString(R.string.theme_load_failed, "", "").trim()));
            assertTrue(shown.endsWith(store.getString(R.string.theme_check_network)));

            freshSingleton(AnalyticsUploader.class);
            AnalyticsUploader.getInstance().init(store);
            File log = writeLog(store, "analytics_9.jsonl");
            // A forced upload with the server down returns false and keeps the log.
            assertFalse(AnalyticsUploader.getInstance().checkAndUploadSync(true));
            assertTrue(log.exists());
        } finally {
            // The stopped server is not reused: the field is cleared so startServers binds a new
            // one on the same port for later tests.
            servers = null;
            startServers();
        }
    }
}
