/*
 * Robolectric tests that drive the launcher's debug screens and a few lifecycle paths end to end.
 * They check results through GL2JNILib getters, saved files, SharedPreferences and the
 * native_calls.log that LauncherStartTest.waitForNativeLog polls. Most tests begin with
 * launcherWithDebugButtons, which starts MainActivity through the policy screen, waits until the
 * native log shows initAppList, and presses the debug settings button. Each later press goes
 * through click, which finds a button by its label anywhere in the activity window and then drains
 * the main looper, so posted work has run before the assertions.
 */
package com.qualeren.metalboxlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    /**
     * Returns with the debug settings button already pressed, so callers can look up the debug
     * buttons by their labels; waiting for initAppList first ensures the launcher's start path has
     * reached native.
     */
    static MainActivity launcherWithDebugButtons() throws Exception {
        MainActivity launcher = LauncherStartTest.startThroughPolicy("agree").get();
        LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "initAppList");
        click(launcher, R.string.debug_settings);
        return launcher;
    }

    static void click(MainActivity launcher, int label) {
        // If no button in the window carries the label, findButton returns null and this line
        // throws a NullPointerException, which fails the test.
        LauncherStartTest.findButton(launcher.getWindow().getDecorView(), launcher.getString(label)).performClick();
        // Idling the main looper runs the handlers the click posted, so dialogs and views are in
        // place when the caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renderSettingsShowNativeValuesSetThemAndSave() throws Exception {
        MainActivity launcher = launcherWithDebugButtons();
        click(launcher, R.string.render_settings);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // Only the switch labelled with the surround_beams string is checked and toggled; it must
        // start checked, so one click turns it off.
        for (Switch toggle : LauncherStartTest.findViews(dialog, Switch.class, new ArrayList<>())) {
            if (toggle.getText().toString().equals(launcher.getString(R.string.surround_beams))) {
                assertTrue(toggle.isChecked());
                toggle.performClick();
            }
        }
        // The toggle must reach native at once, before the dialog is confirmed.
        assertFalse(GL2JNILib.nativeGetSurroundBeamsEnabled());
        // The positive button saves; after the looper idles, render_settings.cfg in filesDir must
        // hold enableSurroundBeams=0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(launcher.getFilesDir(), "render_settings.cfg");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("enableSurroundBeams=0"));
    }

    @Test
    public void parameterPanelGroupsSlidersSendsMovesAndKeepsCollapsedGroups() throws Exception {
        MainActivity launcher = launcherWithDebugButtons();
        click(launcher, R.string.particle_parameters);
        View root = launcher.getWindow().getDecorView();
        List<SeekBar> sliders = LauncherStartTest.findViews(root, SeekBar.class, new ArrayList<>());
        // One SeekBar per parameter that native lists, counted through the whole view tree whether
        // shown or not.
        assertEquals(GL2JNILib.nativeListParams().length, sliders.size());
        // The assertion ties progress 500 on the second slider to a value of 50 for
        // particles.ambient.speed.
        sliders.get(1).setProgress(500);
        assertEquals(50f, GL2JNILib.nativeGetParamFloat("particles.ambient.speed"), 0.001f);

        TextView group = null;
        for (TextView text : LauncherStartTest.findViews(root, TextView.class, new ArrayList<>())) {
            // The group header shows the group name and its parameter count in parentheses; if
            // several views match, the last one found wins.
            if (text.getText().toString().equals("particles.ambient (3)")) group = text;
        }
        ((View) group.getParent()).performClick();
        // Pressing the panel button twice closes and reopens it, so the checks below test that the
        // collapsed state outlived the rebuild.
        click(launcher, R.string.particle_parameters);
        click(launcher, R.string.particle_parameters);
        // Sliders are searched again because the reopened panel may hold new views.
        sliders = LauncherStartTest.findViews(root, SeekBar.class, new ArrayList<>());
        // The assertions expect index 2 inside the collapsed group and index 3 outside it.
        assertFalse(sliders.get(2).isShown());
        assertTrue(sliders.get(3).isShown());
    }

    @Test
    public void shortcutDebugTogglePushesEachLaunchablePackagesShortcuts() throws Exception {
        MainActivity launcher = launcherWithDebugButtons();
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(launcher.getPackageName());
        // Registers one dynamic shortcut for the launcher's own package in the LauncherApps
        // shadow, which the log line below expects as n=1.
        shadowOf(launcher.getSystemService(LauncherApps.class)).addDynamicShortcut(
                new ShortcutInfo.Builder(launcher, "compose").setShortLabel("Compose").setIntent(open).build());
        click(launcher, R.string.shortcuts_dbg);
        // Each line is waited for separately, so their order in the log is not checked.
        LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "nativeSetShortcutDebugMode 1");
        LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "nativeSetShortcutsForPackage com.qualeren.metalboxlauncher n=1");
    }

    @Test
    public void activePackagePickerFiltersAndMakesThePickActive() throws Exception {
        MainActivity launcher = launcherWithDebugButtons();
        // With com.example.notes installed the picker must hold two entries, and typing
        // com.example into the filter must leave one.
        LauncherStartTest.installLaunchable(launcher, "com.example.notes");
        click(launcher, R.string.active_package);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ListView list = LauncherStartTest.findViews(dialog, ListView.class, new ArrayList<>()).get(0);
        // waitFor polls for up to 5 seconds, since the adapter may be filled after the dialog
        // appears.
        LauncherServersTest.waitFor(() -> list.getAdapter().getCount() == 2, 5);
        LauncherStartTest.findViews(dialog, EditText.class, new ArrayList<>()).get(0).setText("com.example");
        LauncherServersTest.waitFor(() -> list.getAdapter().getCount() == 1, 5);
        // Clicking position 0 of the filtered list must make com.example.notes the active package
        // in native.
        list.performItemClick(null, 0, 0);
        LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "nativeSetShortcutActivePackage com.example.notes");
    }

    @Test
    public void promptsShowOnceAndBackStaysOnTheHomeLauncher() throws Exception {
        MainActivity launcher = LauncherStartTest.startThroughPolicy("agree").get();
        // On the first start after agreeing, the notification access prompt is the latest dialog
        // shown.
        assertEquals(launcher.getString(R.string.notification_access_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After clearing the recorded dialogs, a second MainActivity built in the same test must
        // show no dialog at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Back on the home launcher must not finish it.
        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void aNewThemeRevisionOnResumeReloadsTheThemeInNative() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> main = LauncherStartTest.startThroughPolicy("agree");
        // commit writes at once, so the changed theme_content_rev is stored before the pause and
        // resume that must lead to nativeReloadActiveTheme.
        main.get().getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit().putLong("theme_content_rev", 7).commit();
        main.pause().resume();
        LauncherStartTest.waitForNativeLog(main.get().getFilesDir(), "nativeReloadActiveTheme");
    }

    @Test
    public void notificationsBecomeBadgesInNative() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // No activity runs in this test, so the native config path is set to the application's
        // files dir by hand, the same dir where the native log is then polled.
        GL2JNILib.setConfigFilePath(context.getFilesDir().getAbsolutePath());
        BadgeNotificationListener listener = Robolectric.setupService(BadgeNotificationListener.class);
        Notification mail = new Notification.Builder(context, "mail").build();
        shadowOf(listener).addActiveNotification("com.example.mail", 1, mail);
        shadowOf(listener).addActiveNotification("com.example.mail", 2, mail);
        // The posted argument is null, so the count of 2 must come from the two active
        // notifications of com.example.mail.
        listener.onNotificationPosted(null);
        LauncherStartTest.waitForNativeLog(context.getFilesDir(), "nativeSetBadgeForPackage com.example.mail count=2");
    }
}
