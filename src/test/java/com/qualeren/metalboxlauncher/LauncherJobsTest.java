package com.qualeren.metalboxlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Test
    public void nativeStandInKeepsOptionsAndWritesAnalytics() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        GL2JNILib.setConfigFilePath(dir.getAbsolutePath());
        GL2JNILib.nativeSetGamma(1.8f);
        assertEquals(1.8f, GL2JNILib.nativeGetGamma(), 0f);
        GL2JNILib.nativeSetShowFps(true);
        GL2JNILib.nativeSaveRenderSettings();
        assertTrue(new String(Files.readAllBytes(new File(dir, "render_settings.cfg").toPath())).contains("showFps=1"));
        GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_COMMON_EVENT, "feature\"x", "detail");
        File log = new File(GL2JNILib.nativeGetAnalyticsCurrentFile());
        assertEquals(new File(dir, "analytics"), log.getParentFile());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("\"feature\":\"feature\\\"x\""));
    }

    @Test
    public void rendererRunsFixedTexturesToTheBarrierWithThemeOverride() throws Exception {
        MainActivity launcher = LauncherStartTest.startThroughPolicy("agree").get();
        File themed = new File(launcher.getFilesDir(), "themes/default/textures/mblauncher_icon.png");
        LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "initAppList");
        for (int i = 0; i < 50 && !themed.exists(); i++) Thread.sleep(100);
        GL2JNILib.nativeSetActiveTheme(themed.getParentFile().getParent());

        launcher.mView.renderer.onSurfaceCreated(null, null);
        for (int i = 0; i < 200 && launcher.mView.schedulerRecord("fixed_textures.tex:mblauncher_icon").state
                != SliceState.COMPLETE; i++) {
            launcher.mView.renderer.onDrawFrame(null);
            Thread.sleep(5);
        }
        for (int i = 0; i < 20; i++) launcher.mView.renderer.onDrawFrame(null);
        String log = LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "initFixedTextures");
        assertTrue(log.contains("texture mblauncher_skybox"));
        assertTrue(log.contains("texture configStrings0"));
        assertTrue(log.contains("texture stringTexture_app_name"));
        assertTrue(log.contains("texture mblauncher_remove"));
        assertTrue(launcher.mView.schedulerRecord("fixed_textures.tex:mblauncher_icon").slice.source().startsWith("theme:"));
    }

    @Test
    public void decliningThePolicyEndsTheTask() {
        MainActivity main = LauncherStartTest.startThroughPolicy("disagree").get();
        assertTrue(main.isFinishing());
        assertFalse(main.getSharedPreferences("privacy_prefs", Activity.MODE_PRIVATE).contains("isAgreed"));
    }

    @Test
    public void thePrivacyLinkShowsThePolicyReadOnly() {
        MainActivity launcher = LauncherStartTest.startThroughPolicy("agree").get();
        // A marker: the read-only screen must leave the stored consent as it finds it.
        launcher.getSharedPreferences("privacy_prefs", Activity.MODE_PRIVATE).edit().putBoolean("isAgreed", false).commit();
        openLayoutDialog(launcher);
        for (TextView link : LauncherStartTest.findViews(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                TextView.class, new ArrayList<>())) {
            if (link.getText().toString().equals(launcher.getString(R.string.privacy_policy_title))) link.performClick();
        }
        Intent viewOnly = shadowOf(launcher).getNextStartedActivity();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, viewOnly).setup().get();
        assertNull(LauncherStartTest.findButton(policy.getWindow().getDecorView(), policy.getString(R.string.agree)));
        LauncherStartTest.findButton(policy.getWindow().getDecorView(), policy.getString(R.string.close)).performClick();
        assertTrue(policy.isFinishing());
        assertFalse(launcher.getSharedPreferences("privacy_prefs", Activity.MODE_PRIVATE).getBoolean("isAgreed", true));
    }

    @Test
    public void packageBroadcastsAddAndRemoveItems() {
        Context context = RuntimeEnvironment.getApplication();
        AppsDataSource source = new AppsDataSource();
        source.setContext(context);
        source.loadApps();
        int before = source.getAppItems().size();

        LauncherStartTest.installLaunchable(context, "com.example.notes");
        Uri uri = Uri.parse("package:com.example.notes");
        source.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, uri));
        assertEquals(before + 1, source.getAppItems().size());
        assertEquals("com.example.notes", source.getAppItems().get(before).intent.getComponent().getPackageName());
        assertFalse(source.addAppItem("com.example.notes"));
        assertTrue(source.updateAppItem("com.example.notes"));

        source.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, uri).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(before + 1, source.getAppItems().size());
        source.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, uri));
        assertEquals(before, source.getAppItems().size());
    }

    @Test
    public void resumingAfterAnInstallOrALocaleChangeUpdatesTheApps() throws Exception {
        ActivityController<MainActivity> main = LauncherStartTest.startThroughPolicy("agree");
        File files = main.get().getFilesDir();
        LauncherStartTest.waitForNativeLog(files, "initAppList");
        LauncherStartTest.installLaunchable(main.get(), "com.example.notes");
        main.pause().resume();
        LauncherStartTest.waitForNativeLog(files, "addAppItem com.example.notes");

        RuntimeEnvironment.setQualifiers("zh-rCN");
        main.pause().resume();
        LauncherStartTest.waitForNativeLog(files, "updateAppItem com.example.notes");
    }

    @Test
    public void demoSourceLoadsTheCatalogFromAssets() {
        DemoAppsDataSource demo = new DemoAppsDataSource();
        demo.setContext(RuntimeEnvironment.getApplication());
        demo.loadApps();
        assertEquals(3, demo.getAppItems().size());
        assertEquals("Notes", demo.getAppItems().get(0).appName);
    }

    static List<EditText> openLayoutDialog(MainActivity launcher) {
        launcher.showLayoutConfigDialogFromNative();
        shadowOf(Looper.getMainLooper()).idle();
        return LauncherStartTest.findViews(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    static void saveLayoutDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void layoutDialogSavesValidValuesForTheNextStartAndRejectsInvalidOnes() throws Exception {
        MainActivity launcher = LauncherStartTest.startThroughPolicy("agree").get();
        List<EditText> inputs = openLayoutDialog(launcher);
        assertEquals("4", inputs.get(0).getText().toString());
        inputs.get(0).setText("5");
        inputs.get(1).setText("30");
        saveLayoutDialog();
        assertEquals(launcher.getString(R.string.layout_saved), ShadowToast.getTextOfLatestToast());
        LauncherStartTest.waitForNativeLog(launcher.getFilesDir(), "nativeSetDesktopLayout columns=5 rows=6");

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("30", openLayoutDialog(restarted).get(1).getText().toString());
        for (String invalid : new String[] {"11", "five"}) {
            openLayoutDialog(restarted).get(0).setText(invalid);
            saveLayoutDialog();
            assertEquals(restarted.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(5, LayoutConfigStore.load(restarted).iconsPerRow);
    }

    @Test
    public void layoutValuesPersistThroughSyncAndDefaultsComeFromTheConfigFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.write(new File(context.getFilesDir(), "layout.cfg").toPath(), "iconsPerRow=5\niconsPerPage=25\n".getBytes());
        LayoutConfigStore.sync(context);
        LayoutConfigStore.Values values = LayoutConfigStore.load(context);
        assertEquals(5, values.iconsPerRow);
        assertEquals(LayoutConfigStore.defaultIconSize(context), values.iconSize, 0f);
        values.iconsPerPage = 40;
        LayoutConfigStore.persist(context, values);
        Files.write(new File(context.getFilesDir(), "layout.cfg").toPath(), "iconsPerRow=9\n".getBytes());
        LayoutConfigStore.sync(context);
        assertEquals(40, LayoutConfigStore.load(context).iconsPerPage);
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "layout.cfg").toPath())).contains("iconsPerRow=5"));
    }
}
