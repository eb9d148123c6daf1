/*
 * Shared helpers for the launcher's Robolectric tests plus one test of the first start. findButton
 * and findViews walk a view tree depth first; startThroughPolicy drives MainActivity through the
 * privacy policy screen; waitForNativeLog polls native_calls.log in filesDir, where the tests read
 * which native calls the launcher made. The test installs one extra launchable package, agrees to
 * the policy, and checks the GL view, the stored agreement and the app list handed to native.
 */
package com.qualeren.metalboxlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    /**
     * Depth-first search that returns the first Button whose text equals the given string, testing
     * a view before its children, or null if none matches; contentEquals compares against any
     * CharSequence label.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> List<T> findViews(View view, Class<T> type, List<T> found) {
        // Collects every view of the type, the root included, in depth-first pre-order into found
        // and returns that same list, so callers pass a new list; indexes such as get(1) in tests
        // follow this order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findViews(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** Installs a package with one launcher activity in Robolectric's package manager. */
    static void installLaunchable(Context context, String packageName) {
        // The activity is named packageName + ".Main", e.g. com.example.notes.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // ACTION_MAIN with CATEGORY_LAUNCHER is the filter that queries for launchable activities
        // match.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Starts MainActivity, answers the policy screen with the named button, and hands the result back. */
    static ActivityController<MainActivity> startThroughPolicy(String button) {
        MainActivity.appLoaded = false; // a fresh process: the static survives between tests
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // Fails unless the first activity MainActivity starts for a result is the policy screen.
        assertEquals(PrivacyPolicyActivity.class.getName(), request.intent.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, request.intent).setup().get();
        findButton(policy.getWindow().getDecorView(), policy.getString(
                "agree".equals(button) ? R.string.agree : R.string.disagree)).performClick();
        // The policy's result code goes back to MainActivity, and the looper is idled so its
        // result handling runs before the caller gets the controller.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(policy).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static String waitForNativeLog(File filesDir, String text) throws Exception {
        File log = new File(filesDir, "native_calls.log");
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds, idling the main looper each
        // round; returns the whole log once it contains the text, so callers can check more of it.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (log.exists()) {
                String content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
                if (content.contains(text)) return content;
            }
            Thread.sleep(100);
        }
        // A timeout fails the test naming the text that was awaited.
        throw new AssertionError("native never saw " + text);
    }

    @Test
    public void agreeingToThePolicyBringsUpTheLauncherWithTheInstalledApps() throws Exception {
        installLaunchable(org.robolectric.RuntimeEnvironment.getApplication(), "com.example.notes");
        MainActivity launcher = startThroughPolicy("agree").get();
        assertNotNull(launcher.mView);
        assertTrue(launcher.getSharedPreferences("privacy_prefs", Activity.MODE_PRIVATE).getBoolean("isAgreed", false));
        // After installing one extra package the app list must count n=2, and the returned log
        // must list com.example.notes.
        assertTrue(waitForNativeLog(launcher.getFilesDir(), "initAppList n=2").contains("app com.example.notes"));
    }
}
