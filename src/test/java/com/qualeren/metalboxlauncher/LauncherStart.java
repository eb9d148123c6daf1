/*
 * main starts the stub servers, runs only Host.launcher through JUnitCore so the Robolectric
 * runner hosts it, prints each failure's trace, and exits with 0 on success or 1 otherwise.
 * Host.launcher prints one start: line per step; its checks are printed rather than asserted, so
 * only an exception fails the run.
 */
package com.qualeren.metalboxlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import servers.StubServers;

/**
 * The launcher's start. Robolectric is its host here: this starts the stub servers, then
 * Gapplication and MainActivity on SDK 35 from a fresh app state. The policy screen comes first and
 * is agreed through its own button; the launcher then runs, its renderer driven as the GL thread
 * would drive it, until the app list, the textures and the first heartbeat have gone out.
 * Run: mvn -q test-compile exec:exec@start
 */
public class LauncherStart {

    public static void main(String[] args) throws Exception {
        // Integer.getInteger gives null when stub.port is unset, and unboxing it into int then
        // throws.
        int port = Integer.getInteger("stub.port");
        StubServers.start(port, new File(System.getProperty("stub.themes")), new File(System.getProperty("stub.data")));
        System.out.println("start: stub servers on http://127.0.0.1:" + port);
        // Request.method selects the single launcher test, so Host's RobolectricTestRunner
        // provides the Android environment around it.
        Result result = new JUnitCore().run(Request.method(Host.class, "launcher"));
        result.getFailures().forEach(failure -> System.out.println("start failed: " + failure.getTrace()));
        // The exit code carries the test's outcome and the exit also ends the servers started
        // above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        /**
         * Runs about millis milliseconds of a main-thread-plus-render loop: each round drains the
         * looper, runs one frame and sleeps 16 ms, so 1000 ms gives roughly 60 frames.
         */
        private static void run(long millis, Runnable frame) throws InterruptedException {
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                frame.run();
                Thread.sleep(16);
            }
        }

        private static String read(File file) throws Exception {
            // A missing file reads as empty, so the contains checks stay false until the file
            // appears.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }

        @org.junit.Test
        public void launcher() throws Exception {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // MainActivity starts the policy screen for a result; that screen is built from the
            // same intent and its result is passed back by hand with receiveResult.
            ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
            PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, request.intent).setup().get();
            // The policy text is the first child of the local_privacy_scroll ScrollView; only its
            // first line is printed.
            TextView text = (TextView) ((android.widget.ScrollView) policy.findViewById(R.id.local_privacy_scroll)).getChildAt(0);
            System.out.println("start: policy screen shown: " + text.getText().toString().split("\n")[0]);
            LauncherStartTest.findButton(policy.getWindow().getDecorView(), policy.getString(R.string.agree)).performClick();
            shadowOf(main.get()).receiveResult(request.intent, shadowOf(policy).getResultCode(), null);
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity launcher = main.get();
            System.out.println("start: policy agreed, launcher up with its GL view: " + (launcher.mView != null));

            // The surface callbacks are called directly with null GL and config objects and a
            // 1080×1920 size, as a GL thread would call them before drawing.
            launcher.mView.renderer.onSurfaceCreated(null, null);
            launcher.mView.renderer.onSurfaceChanged(null, 1080, 1920);
            File nativeLog = new File(launcher.getFilesDir(), "native_calls.log");
            File heartbeats = new File(System.getProperty("stub.data"), "heartbeats.jsonl");
            String id = AnonymousIdUtil.getAnonymousId(launcher);
            // Up to 60 one-second rounds of frames, ending early once native has logged
            // initFixedTextures and the server has received a heartbeat with this id.
            for (int s = 0; s < 60 && !(read(nativeLog).contains("initFixedTextures") && read(heartbeats).contains(id)); s++) {
                run(1000, () -> launcher.mView.renderer.onDrawFrame(null));
            }
            System.out.println("start: app list handed to native: " + read(nativeLog).contains("initAppList"));
            System.out.println("start: fixed textures handed to native: " + read(nativeLog).contains("initFixedTextures"));
            System.out.println("start: heartbeat sent with id " + id + ": " + read(heartbeats).contains(id));

            // openThemeStore only records the started activity under Robolectric, so the store is
            // built from the recorded intent.
            launcher.openThemeStore();
            Intent storeIntent = shadowOf(launcher).getNextStartedActivity();
            ThemeStoreActivity store = Robolectric.buildActivity(ThemeStoreActivity.class, storeIntent).setup().get();
            LinearLayout list = store.findViewById(R.id.ll_theme_list);
            // An empty frame keeps the looper draining for three seconds while the store loads its
            // list.
            run(3000, () -> { });
            System.out.println("start: theme store lists " + list.getChildCount() + " themes");
            // Pausing and stopping the launcher, then idling two more seconds, lets its stop-time
            // work run before the test ends.
            main.pause().stop();
            run(2000, () -> { });
            System.out.println("start: launcher stopped");
        }
    }
}
