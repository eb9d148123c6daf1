/*
 * Runs the launcher screen. It asks for privacy consent first and only then sets up everything
 * else. Once consent exists, it copies bundled configs and themes into internal storage and builds
 * a view tree around a native GL view. It loads the installed-app list in the background and keeps
 * that list current through a LauncherApps callback, a package broadcast receiver and a diff scan
 * on resume. The scan compares against the shared sKnownPackages snapshot. Debug and settings
 * dialogs read and write native state through paired GL2JNILib getters and setters. Lifecycle
 * callbacks pause or resume GL rendering, and they rebuild the EGL context when the theme changes
 * or the app newly becomes the HOME app.
 */
package com.qualeren.metalboxlauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class MainActivity extends Activity {

    /**
     * The GL view that fills the root layout. Callbacks null-check it because onCreate returns
     * before creating it while privacy consent is still missing, yet onStop and onBackPressed can
     * still run.
     */
    GL2JNIView mView;
    /**
     * The package that the shortcut buttons and the native bridge last targeted. The shortcuts
     * button resets it to this same hard-coded package. The package picker and showShortcutsDialog
     * overwrite it.
     */
    private String mLastShortcutsPkg = "com.tencent.mm"; // default popup target
    /**
     * True while the set-default-launcher dialog is showing, so ensureDefaultLauncherOrPrompt does
     * not open a second copy on top. Every exit from that dialog clears it.
     */
    private boolean mDefaultLauncherPromptActive = false;

    /**
     * Set by disablePreserveEglForHomeSettings only when it switched the view's preserve-EGL
     * option off. restorePreserveEglAfterHomeSettings switches the option back on only when this
     * flag is set, so a user who had it off stays off.
     */
    private boolean mRestorePreserveEglAfterHomeSettings = false;
    private static String TAG = "MetalBoxMainActivity";
    /**
     * Process-wide. Once LoadingAppTask has handed the app list to native, later Activity
     * instances in the same process skip the load and the setDataSizeDeliveryLock call. onResume's
     * diff scan waits for it to be true.
     */
    static boolean appLoaded = false;
    /**
     * When true, onCreate also hides the debug button and the four top debug buttons. The render
     * and layout dialogs then remain reachable through the public FromNative methods.
     */
    static boolean isRelease = true;
    /**
     * Registered in onCreate as the package BroadcastReceiver. It also owns the app item list that
     * the add, remove and update handlers below change.
     */
    AppsDataSource mAppsDataSource;
    /**
     * Matches add, replace and remove broadcasts. The package data scheme must be set, or package
     * broadcasts carrying package: URIs would not match.
     */
    private IntentFilter intentFilter;
    
    // LauncherApps.Callback — primary mechanism for detecting app install/update/uninstall
    private LauncherApps mLauncherApps;
    /**
     * Held so onDestroy can unregister the exact instance that setupLauncherAppsCallback
     * registered.
     */
    private LauncherApps.Callback mLauncherAppsCallback;
    
    // Snapshot of known installed packages for diff-based install/uninstall detection
    private static final Set<String> sKnownPackages = new HashSet<>();

    // Track last known default-launcher state to avoid needless GL resume/reload churn.
    private boolean mWasDefaultLauncher = false;

    // Locale tracking for language change detection
    private static String sLastLocaleTag = null;

    // FPS overlay fields
    private TextView fpsTextView;

    /**
     * Remembers each parameter group's collapsed state by group name across reopenings of the
     * parameter panel in this Activity instance. Groups not yet in the map open expanded.
     */
    private HashMap<String, Boolean> groupExpanded = new HashMap<>();

    // Cache theme identity to avoid recreating GL textures/cubemaps every resume
    private String mLastAppliedThemeId = null;
    /**
     * Theme revision last pushed to native. onResume compares it with theme_content_rev in
     * theme_prefs, so new content under the same theme id still forces a rebuild.
     */
    private long mLastAppliedThemeRev = 0L;

    /**
     * Without stored consent, the method starts PrivacyPolicyActivity for a result and returns,
     * leaving mView, the receivers and the loaders unset. After consent, onActivityResult
     * recreates the Activity. Otherwise the order matters: native gets the asset manager, configs
     * are copied, themes are extracted and selected, the views are built and wired, package
     * listeners are registered, and apps load in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isPrivacyAgreed()) {
            Intent privacyIntent = new Intent(this, PrivacyPolicyActivity.class);
            startActivityForResult(privacyIntent, REQUEST_PRIVACY_CONSENT);
            return;  // 不继续初始化
        }
        
        Log.i(TAG, "onCreate");
        Log.d(TAG, "onCreate " + android.os.Process.myPid()
                + " Thread: " + android.os.Process.myTid()
                + " name " + Thread.currentThread().getName());

        Log.d(TAG, ByteOrder.nativeOrder().toString());

        // Hides this task from recents while the app is the current HOME app, and shows it there
        // otherwise.
        setLauncherExcludedFromRecents(isDefaultLauncher());

        GL2JNILib.initAssetManager(getAssets());

        mAppsDataSource = BuildConfig.DEMO ? new DemoAppsDataSource() : new AppsDataSource();
        if (BuildConfig.DEMO) DemoAppsDataSource.installDemoLayout(this);
        mAppsDataSource.setContext(this);

        // Happens only while no earlier instance in this process has finished loading.
        // LoadingAppTask sets appLoaded after handing the list to native.
        if (!appLoaded) {
            GL2JNILib.setDataSizeDeliveryLock();
        }

        // Bundled configs are copied into the files dir first, so LayoutConfigStore.sync and
        // getFilePaths read the local copies. An IOException skips the remaining steps of this
        // block, but onCreate carries on.
        try {
            ensureLocalConfigFiles();
            LayoutConfigStore.sync(MainActivity.this);
            getFilePaths();
        } catch (IOException e) {
            Log.e(TAG, "Create config file error!", e);
        }

        // initThemes extracts on a worker thread, so the setActiveTheme call below may send a path
        // whose files are not on disk yet. initThemes sends the active path again once extraction
        // has finished.
        initThemes();

        // Restore previously selected theme.
        SharedPreferences themePrefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        // Seeding the cache from prefs here means the first onResume sees no theme change and does
        // not force a GL reload.
        mLastAppliedThemeId = themePrefs.getString("active_theme", "default");
        mLastAppliedThemeRev = themePrefs.getLong("theme_content_rev", 0L);
        setActiveTheme(mLastAppliedThemeId);

        // ── Build root layout programmatically ───────────────────────────
        mView = new GL2JNIView(this);

        FrameLayout rootLayout = buildRootLayout();
        // 20 dp in pixels, for example 55 px at density 2.75. The x offsets, widths and heights
        // passed below are raw pixels.
        int marginTopPx = (int) (20 * getResources().getDisplayMetrics().density);

        // Build buttons on the left side
        Button debugSettingsBtn = addBottomButton(rootLayout, getString(R.string.debug_settings), 16, 96, 200, 120);
        // The top buttons sit in one row with left edges at 16, 232, 460, 720, 904 and 1080 px.
        // Each offset adds the earlier button widths plus small gaps.
        Button btnParams = addTopButton(rootLayout, getString(R.string.particle_parameters), 16, marginTopPx, 200, 120);
        Button btnShortcuts = addTopButton(rootLayout, getString(R.string.shortcuts), 16 + 216, marginTopPx, 200, 120);
        Button btnShortcutsDbg = addTopButton(rootLayout, getString(R.string.shortcuts_dbg), 16 + 216 + 228, marginTopPx, 260, 120);
        Button btnActivePkg = addTopButton(rootLayout, getString(R.string.active_package), 16 + 216 + 228 + 260, marginTopPx, 180, 120);
        Button btnRenderSettings = addTopButton(rootLayout, getString(R.string.render_settings), 16 + 216 + 228 + 260 + 184, marginTopPx, 160, 120);
        btnRenderSettings.setVisibility(View.GONE); // accessible via debug toggle
        Button btnLayoutConfig = addTopButton(rootLayout, getString(R.string.layout_config), 16 + 216 + 228 + 260 + 184 + 176, marginTopPx, 160, 120);
        btnLayoutConfig.setVisibility(View.GONE); // 默认隐藏，属于调试/发布配置
        // Release hides these too, but their listeners are still attached below, so toggling their
        // visibility brings them back working.
        if (isRelease) {
            debugSettingsBtn.setVisibility(View.GONE);

            //release隐藏，但是功能保留
            btnParams.setVisibility(View.GONE);
            btnShortcuts.setVisibility(View.GONE);
            btnShortcutsDbg.setVisibility(View.GONE);
            btnActivePkg.setVisibility(View.GONE);
        }

        // Create overlay + panel views
        ParamOverlayViews pv = createParamOverlay(rootLayout);

        // 动态计算按钮位置（右对齐）
        rootLayout.post(() -> {
            // Runs after layout, when rootLayout.getWidth() is known, and uses the fixed 160 px
            // width from the layout params. Example: a 1080 px root gives leftMargin 1080 - 160 -
            // 16 = 904. Roots narrower than 192 px clamp to 16.
            int measuredWidth = btnLayoutConfig.getLayoutParams().width;
            int leftMargin = rootLayout.getWidth() - measuredWidth - 16;
            if (leftMargin < 16) leftMargin = 16;
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) btnLayoutConfig.getLayoutParams();
            buttonParams.leftMargin = leftMargin;
            btnLayoutConfig.setLayoutParams(buttonParams);
        });

        setContentView(rootLayout);
        mAppsDataSource.setView(mView);

        // 显示系统状态栏与导航栏
        applyImmersiveMode();

        setupShortcutsButtons(btnShortcuts, btnShortcutsDbg);

        setupActivePackagePickerButton(btnActivePkg);

        setupParamPanel(btnParams, pv.overlay, pv.closeBtn, pv.list);

        // Every button after the first is hidden now and flipped together by the debug button.
        setupDebugSettingsButton(debugSettingsBtn, btnParams, btnShortcuts, btnShortcutsDbg, btnActivePkg, btnRenderSettings, btnLayoutConfig);

        setupRenderSettingsButton(btnRenderSettings);
        setupLayoutConfigButton(btnLayoutConfig);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        
        // Keep BroadcastReceiver as fallback for app install/uninstall detection
        registerReceiver(mAppsDataSource, intentFilter);
        Log.i(TAG, "AppsDataSource BroadcastReceiver registered (fallback)");
        
        // Primary: LauncherApps.Callback for package change detection
        setupLauncherAppsCallback();
        
        // Loads apps off the main thread. Its onPostExecute then snapshots the known packages and
        // may show the default-launcher prompt.
        new LoadingAppTask().execute("");

        // ── Notification Listener permission ────────────────────────────
        ensureNotificationListenerEnabled();

        // ── 初始化 HeartbeatManager & 显示匿名ID ────────────────────────────

        // 获取匿名用户ID
        String anonymousId = AnonymousIdUtil.getAnonymousId(this);
        // Both identifiers are logged and sent through the native analytics call before
        // HeartbeatManager is initialised.
        String deviceFingerprint = AnonymousIdUtil.getDeviceFingerprint(this);

        Log.i(TAG, "设备指纹: " + deviceFingerprint);
        Log.i(TAG, "当前匿名用户ID: " + anonymousId);

        // 上报分析事件
        GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_DEVICE_FINGERPRINT_RETRIEVED, "设备指纹: ", deviceFingerprint);
        GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_ANONYMOUS_ID_RETRIEVED, "当前匿名用户ID: ", anonymousId);
        HeartbeatManager.getInstance().init(this);

        // Initialize default-launcher state (used to force GL reload when the user
        // sets MetalBox as the HOME/default launcher while the Activity is already resumed).
        mWasDefaultLauncher = isDefaultLauncher();
    }
    /**
     * Links onActivityResult to the consent screen started from onCreate. Results with other
     * request codes are ignored there.
     */
    private static final int REQUEST_PRIVACY_CONSENT = 1001;
    private static final String PRIVACY_PREFS_NAME = "privacy_prefs";
    private static final String PRIVACY_KEY_IS_AGREED = "isAgreed";

    /**
     * Reads the consent flag checked by onCreate, onStart and onResume. A missing preference
     * counts as not agreed.
     */
    private boolean isPrivacyAgreed() {
        return getSharedPreferences(PRIVACY_PREFS_NAME, MODE_PRIVATE)
                .getBoolean(PRIVACY_KEY_IS_AGREED, false);
    }

    /**
     * On consent, recreate() builds a fresh instance whose onCreate now passes the consent check.
     * Any other result, including the RESULT_CANCELED that a back press returns, ends the task and
     * removes it from recents.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PRIVACY_CONSENT) return;

        if (resultCode == RESULT_OK && isPrivacyAgreed()) {
            // 用户同意后重新创建，正常流程
            recreate();
        } else {
            // 不同意，直接关闭并从 Recent Apps 中移除
            finishPrivacyDeclinedTask();
        }
    }

    /**
     * finishAndRemoveTask finishes the Activity and drops its task from the recents list in one
     * call.
     */
    private void finishPrivacyDeclinedTask() {
        // 直接关闭并从最近任务中移除
        finishAndRemoveTask();

    }

    /**
     * Adds the GL view first and the FPS label after it, so the label draws over the scene. It
     * then works out the boot render flags and pushes them to the view and to native.
     */
    private FrameLayout buildRootLayout() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.addView(mView);

        // Ensure FPS overlay is created once
        fpsTextView = new TextView(this);
        fpsTextView.setTextColor(Color.GREEN);
        fpsTextView.setTextSize(12f);
        fpsTextView.setPadding(8, 4, 8, 4);
        fpsTextView.setBackgroundColor(0x88000000);
        FrameLayout.LayoutParams fpsLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fpsLp.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
        fpsLp.rightMargin = 12;
        fpsLp.bottomMargin = 12;
        fpsTextView.setLayoutParams(fpsLp);
        fpsTextView.setVisibility(View.GONE);
        rootLayout.addView(fpsTextView);

        // Give GL2JNIView a reference so it can update the visible FPS text.
        mView.setFpsTextView(fpsTextView);

        // Apply persisted render settings at startup so UI reflects boot state.
        boolean bootFps = false;
        boolean bootSurround = false;
        boolean bootMoveBeam = false;
        boolean bootCenterFlame = false;
        boolean bootAmbient = false;
        // Each native getter is guarded on its own. An error thrown by one leaves that flag false
        // without affecting the others.
        try { bootFps = GL2JNILib.nativeGetShowFps(); } catch (Throwable ignored) {}
        try { bootSurround = GL2JNILib.nativeGetSurroundBeamsEnabled(); } catch (Throwable ignored) {}
        try { bootMoveBeam = GL2JNILib.nativeGetMoveBeamEnabled(); } catch (Throwable ignored) {}
        try { bootCenterFlame = GL2JNILib.nativeGetCenterFlameEnabled(); } catch (Throwable ignored) {}
        try { bootAmbient = GL2JNILib.nativeGetAmbientParticlesEnabled(); } catch (Throwable ignored) {}

        // Runs if any of the four flags came back false. render_settings.cfg in the files dir is
        // then read as key=value lines, where a nonzero integer means on: showFps=1 sets bootFps
        // true and enableMoveBeam=0 sets it false. File values replace native ones for every key
        // present. A malformed number stops reading but keeps the values already parsed.
        if (!bootFps || !bootSurround || !bootMoveBeam || !bootCenterFlame) {
            try {
                File renderCfg = new File(getFilesDir(), "render_settings.cfg");
                if (renderCfg.exists()) {
                    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(renderCfg))) {
                        String line;
                        while ((line = r.readLine()) != null) {
                            line = line.trim();
                            if (line.startsWith("showFps=")) {
                                String v = line.substring(line.indexOf('=') + 1).trim();
                                bootFps = Integer.parseInt(v) != 0;
                            } else if (line.startsWith("enableSurroundBeams=")) {
                                String v = line.substring(line.indexOf('=') + 1).trim();
                                bootSurround = Integer.parseInt(v) != 0;
                            } else if (line.startsWith("enableMoveBeam=")) {
                                String v = line.substring(line.indexOf('=') + 1).trim();
                                bootMoveBeam = Integer.parseInt(v) != 0;
                            } else if (line.startsWith("enableCenterFlame=")) {
                                String v = line.substring(line.indexOf('=') + 1).trim();
                                bootCenterFlame = Integer.parseInt(v) != 0;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // The resolved flags go to the Java view, which owns the FPS label, and to the native
        // setters. Each setter call is guarded so one failure does not stop the rest.
        mView.setShowFps(bootFps);
        try { GL2JNILib.nativeSetSurroundBeamsEnabled(bootSurround); } catch (Throwable ignored) {}
        try { GL2JNILib.nativeSetMoveBeamEnabled(bootMoveBeam); } catch (Throwable ignored) {}
        try { GL2JNILib.nativeSetCenterFlameEnabled(bootCenterFlame); } catch (Throwable ignored) {}
        try { GL2JNILib.nativeSetAmbientParticlesEnabled(bootAmbient); } catch (Throwable ignored) {}
        // Ensure GL view gets initial setting
        mView.setShowFps(bootFps);
        try { GL2JNILib.nativeSetSurroundBeamsEnabled(bootSurround); } catch (Throwable ignored) {}
        try { GL2JNILib.nativeSetMoveBeamEnabled(bootMoveBeam); } catch (Throwable ignored) {}
        // Sync GL view and native bridge (GL view may have been initialized already)
        mView.setShowFps(bootFps);
        try { GL2JNILib.nativeSetSurroundBeamsEnabled(bootSurround); } catch (Throwable ignored) {}
        return rootLayout;
    }

    // Holder for the parameter overlay views.
    private static final class ParamOverlayViews {
        /**
         * Filled by createParamOverlay and used by setupParamPanel: the overlay, its close button,
         * and the vertical list that groups are rebuilt into.
         */
        FrameLayout overlay;
        Button closeBtn;
        LinearLayout list;
    }

    /**
     * Places a fixed-size button by start and bottom margins in raw pixels. The explicit width and
     * height override the WRAP_CONTENT given to the constructor.
     */
    private Button addBottomButton(FrameLayout parent, String text, int x, int y, int width, int height) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(7);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.bottomMargin = y;
        lp.width = width;
        lp.height = height;
        lp.gravity = android.view.Gravity.START | android.view.Gravity.BOTTOM;
        btn.setLayoutParams(lp);
        parent.addView(btn);
        return btn;
    }

    /**
     * Same as addBottomButton, but anchored to the top-start corner, so y is a top margin.
     */
    private Button addTopButton(FrameLayout parent, String text, int x, int y, int width, int height) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(7);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        lp.gravity = android.view.Gravity.START | android.view.Gravity.TOP;
        btn.setLayoutParams(lp);
        parent.addView(btn);
        return btn;
    }

    /**
     * Builds a full-screen translucent overlay, hidden at start, with a close button at top-right
     * and a scrolling vertical list. The scroll view's 120 px top margin keeps the list clear of
     * the close button.
     */
    private ParamOverlayViews createParamOverlay(FrameLayout rootLayout) {
        ParamOverlayViews pv = new ParamOverlayViews();

        pv.overlay = new FrameLayout(this);
        pv.overlay.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        pv.overlay.setLayoutParams(overlayLp);
        pv.overlay.setVisibility(View.GONE);

        pv.closeBtn = new Button(this);
        pv.closeBtn.setText(getString(R.string.close));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        closeLp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
        closeLp.topMargin = 24;
        closeLp.rightMargin = 24;
        pv.closeBtn.setLayoutParams(closeLp);
        pv.overlay.addView(pv.closeBtn);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        FrameLayout.LayoutParams svLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        svLp.leftMargin = 20;
        svLp.rightMargin = 20;
        svLp.topMargin = 120;
        svLp.bottomMargin = 40;
        sv.setLayoutParams(svLp);

        pv.list = new LinearLayout(this);
        pv.list.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        pv.list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(pv.list);

        pv.overlay.addView(sv);
        rootLayout.addView(pv.overlay);
        return pv;
    }

    /**
     * The debug toggle's on/off state lives in a one-element array because the click lambda can
     * only capture effectively final locals.
     */
    private void setupShortcutsButtons(Button btnShortcuts, Button btnShortcutsDbg) {
        // 点击“应用快捷方式”弹出对应 package 的快捷面板（默认 WeChat）
        btnShortcuts.setOnClickListener(v -> {
            // Resets the target to the hard-coded package before opening its shortcuts, replacing
            // any package picked earlier.
            mLastShortcutsPkg = "com.tencent.mm";
            showShortcutsDialog(mLastShortcutsPkg);
        });

        // 点击“快捷方式 DBG”切换 native 调试可视化
        final boolean[] scDbg = {false};
        btnShortcutsDbg.setOnClickListener(v -> {
            scDbg[0] = !scDbg[0];
            GL2JNILib.nativeSetShortcutDebugMode(scDbg[0]);

            // When enabling viewport debug, also push current shortcuts into native.
            if (scDbg[0]) {
                // Before the bulk push, native is given the last chosen package as active. Errors
                // here are ignored so the push still runs.
                try {
                    if (mLastShortcutsPkg != null && !mLastShortcutsPkg.isEmpty()) {
                        ShortcutNativeBridge.setActivePackage(mLastShortcutsPkg);
                    }
                } catch (Throwable ignored) {
                }
                // Runs only when the mode is switched on. Switching it off sends just the mode
                // flag and pushes nothing.
                ShortcutNativeBridge.pushShortcutsForAllLaunchablePackages(this, 0, 16);
            }
            String state = scDbg[0] ? getString(R.string.visible) : getString(R.string.hidden);
            Toast.makeText(this, getString(R.string.shortcut_debug_viewport, state), Toast.LENGTH_SHORT).show();
        });
    }

    private void setupActivePackagePickerButton(Button btnActivePkg) {
        btnActivePkg.setOnClickListener(v -> showActivePackagePickerDialog());
    }

    /**
     * On API 29 and later, opens the navigation settings action by its string name. Earlier
     * releases open general settings. If that start fails, general settings is tried again without
     * FLAG_ACTIVITY_NEW_TASK, and a toast shows when both fail.
     */
    private void setupNavigationSettingsButton(Button btnNav) {
        btnNav.setOnClickListener(v -> {
            try {
                Intent i;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Use system navigation settings intent to open the
                    // navigation/gesture settings UI.
                    i = new Intent("android.settings.SYSTEM_NAVIGATION_SETTINGS");
                } else {
                    i = new Intent(Settings.ACTION_SETTINGS);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "Cannot open navigation settings: " + e);
                try {
                    // Fallback: open general settings
                    Intent settings = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(settings);
                } catch (Exception ex) {
                    Log.w(TAG, "Cannot open general settings: " + ex);
                    Toast.makeText(this, getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupRenderSettingsButton(Button btnRender) {
        btnRender.setOnClickListener(v -> showRenderSettingsDialog(true));
    }

    /**
     * showDebugSection is true from the render button and false from the native entry point, which
     * leaves out the debug toggles. Every control writes its native setter as soon as it changes.
     * Save only calls nativeSaveRenderSettings and logs an analytics event; Close keeps the live
     * changes without saving them.
     */
    private void showRenderSettingsDialog(boolean showDebugSection) {
        final View content = buildRenderSettingsView(showDebugSection);
        SpannableString title = new SpannableString(getString(R.string.render_settings));
        title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(getString(R.string.save), (d, w) -> {
                    try {
                        GL2JNILib.nativeSaveRenderSettings();
                        GL2JNILib.nativeTrackAnalyticsEvent(
                                GL2JNILib.ANALYTICS_RENDER_SETTINGS_CHANGED,
                                "action",
                                "save"
                        );
                        Toast.makeText(this, getString(R.string.render_settings_saved), Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {
                    }
                })
                .setNegativeButton(getString(R.string.close), (dialog, which) -> dialog.dismiss())
                .create();

        // The dialog must be shown before getWindow and getButton return the views that the tweaks
        // below change.
        dlg.show();

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (dlg.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        }
        if (dlg.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        }
    }

    /**
     * Each control takes its starting value from a native getter and sends changes through the
     * matching setter. The panel therefore reflects native state at the moment it opens.
     */
    private View buildRenderSettingsView(boolean showDebugSection) {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 12 dp of padding, for example 33 px at density 2.75 after int truncation.
        int padPx = (int) (12 * getResources().getDisplayMetrics().density);
        list.setPadding(padPx, padPx, padPx, padPx);
        list.setBackgroundColor(Color.argb(60, 0, 0, 0));

        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        sv.addView(list, mainParams);

        // === 基本渲染部分 ===
        addSectionHeader(list, getString(R.string.basic_render));

        addToggle(list, getString(R.string.albedo_only),
                GL2JNILib::nativeGetGlobalAlbedoOnly,
                GL2JNILib::nativeSetGlobalAlbedoOnly);

        addToggle(list, getString(R.string.enable_shadow),
                GL2JNILib::nativeGetDrawShadow,
                GL2JNILib::nativeSetDrawShadow);

        addToggle(list, getString(R.string.enable_normal_map),
                GL2JNILib::nativeGetDrawNormalMap,
                GL2JNILib::nativeSetDrawNormalMap);

        // 400 steps of 0.01 give 0.00 to 4.00. A native value of 1.5 opens at progress 150.
        addSlider(list, getString(R.string.normal_strength),
                0, 400,
                GL2JNILib::nativeGetNormalStrength,
                v -> GL2JNILib.nativeSetNormalStrength(v),
                0.01f);

        // The min of 50 only sets the track length of 250 steps; the 0.5 base offset sets the low
        // end. Gamma therefore runs 0.50 to 3.00, and a value of 2.2 opens at progress round(1.7 /
        // 0.01) = 170.
        addSlider(list, getString(R.string.gamma_correction),
                50, 300,
                GL2JNILib::nativeGetGamma,
                GL2JNILib::nativeSetGamma,
                0.01f, 0.5f);

        // === 光照与后处理 ===
        addSectionHeader(list, getString(R.string.lighting_postprocess));

        // The scene environment slider after this toggle spans 200 steps of 0.1, that is 0.0 to
        // 20.0.
        addToggle(list, getString(R.string.ibl_environment_light),
                GL2JNILib::nativeGetIBLEnabled,
                GL2JNILib::nativeSetIBLEnabled);

                // Add scene environment intensity control
                addSlider(list, getString(R.string.scene_environment_light),
                    0, 200,
                    GL2JNILib::nativeGetSceneEnvIntensity,
                    v -> GL2JNILib.nativeSetSceneEnvIntensity(v),
                    0.1f);

        addToggle(list, getString(R.string.fullscreen_bloom),
                GL2JNILib::nativeGetEnableBloomPostProcessing,
                GL2JNILib::nativeSetEnableBloomPostProcessing);

        // 300 steps of 0.01 give a bloom intensity of 0.00 to 3.00.
        addSlider(list, getString(R.string.bloom_intensity),
                0, 300,
                GL2JNILib::nativeGetBloomIntensity,
                v -> GL2JNILib.nativeSetBloomIntensity(v),
                0.01f);

        // === 效果 ===
        addSectionHeader(list, getString(R.string.effects));

        // These four effect switches are the same native flags that buildRootLayout restores at
        // startup.
        addToggle(list, getString(R.string.surround_beams),
                GL2JNILib::nativeGetSurroundBeamsEnabled,
                GL2JNILib::nativeSetSurroundBeamsEnabled);

        addToggle(list, getString(R.string.move_beams),
                GL2JNILib::nativeGetMoveBeamEnabled,
                GL2JNILib::nativeSetMoveBeamEnabled);

        addToggle(list, getString(R.string.center_flame),
                GL2JNILib::nativeGetCenterFlameEnabled,
                GL2JNILib::nativeSetCenterFlameEnabled);

        addToggle(list, getString(R.string.ambient_particles),
            GL2JNILib::nativeGetAmbientParticlesEnabled,
            GL2JNILib::nativeSetAmbientParticlesEnabled);

        // === 调试 ===
        if (showDebugSection) {
            addSectionHeader(list, getString(R.string.debug_section));

            addToggle(list, getString(R.string.flame_debug),
                    GL2JNILib::nativeGetFlameDebug,
                    GL2JNILib::nativeSetFlameDebug);

            addToggle(list, getString(R.string.beam_debug),
                    GL2JNILib::nativeGetBeamDebug,
                    GL2JNILib::nativeSetBeamDebug);

            addToggle(list, getString(R.string.ambient_particles_debug),
                    GL2JNILib::nativeGetAmbientDebug,
                    GL2JNILib::nativeSetAmbientDebug);

            addToggle(list, getString(R.string.layout_transition_particles),
                    GL2JNILib::nativeGetDebugAttachEmittersOnTransition,
                    GL2JNILib::nativeSetDebugAttachEmittersOnTransition);

            // Writes both the Java view, which shows or hides the label, and the native flag, so
            // the two stay in step.
            addToggle(list, getString(R.string.fps),
                    () -> mView != null && mView.getShowFps(),
                    v -> {
                        if (mView != null) mView.setShowFps(v);
                        try {
                            GL2JNILib.nativeSetShowFps(v);
                        } catch (Throwable ignored) {
                        }
                    });

            // Integer slider from 0 to 5 in steps of 1, giving six positions. A native value
            // outside the range opens clamped to the nearer end.
            addIntSlider(list, getString(R.string.debug_shadow_light_index),
                    0, 5,
                    GL2JNILib::nativeGetDebugShadowMapLightIndex,
                    GL2JNILib::nativeSetDebugShadowMapLightIndex,
                    1);

            // Starts at 1, so progress 0 means one light and progress 5 means six.
            addIntSlider(list, getString(R.string.debug_shadow_lights_count),
                    1, 6,
                    GL2JNILib::nativeGetMaxShadowLights,
                    GL2JNILib::nativeSetMaxShadowLights,
                    1);

            addToggle(list, getString(R.string.debug_shadow_map),
                    GL2JNILib::nativeGetDebugShadowMap,
                    GL2JNILib::nativeSetDebugShadowMap);

            addToggle(list, getString(R.string.debug_ibl_texture),
                    GL2JNILib::nativeGetDebugIBL,
                    GL2JNILib::nativeSetDebugIBL);
        }

        return sv;
    }

    /** 添加分组标题 */
    private void addSectionHeader(LinearLayout parent, String title) {
        // Adds a white 18 sp header with a 1 px translucent divider under it.
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18f);
        tv.setPadding(0, 16, 0, 8);
        parent.addView(tv);

        // 添加分割线
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(0x55FFFFFF);
        parent.addView(divider);
    }

    /** 添加开关控件 */
    private void addToggle(LinearLayout parent, String label,
                           Callable<Boolean> getter,
                           Consumer<Boolean> setter) {
        // The starting state is set before the listener is attached, so loading the current value
        // does not call the setter. A getter that throws leaves the switch off. Setter errors are
        // swallowed, so the switch can show a state that native did not accept.
        Switch sw = new Switch(this);
        sw.setText(label);
        sw.setTextColor(Color.WHITE);
        try {
            boolean current = getter.call();
            sw.setChecked(current);
        } catch (Throwable ignored) {}
        sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                setter.accept(isChecked);
            } catch (Throwable ignored) {}
        });
        parent.addView(sw);
    }

    /** 添加滑条控件 */
    private void addSlider(LinearLayout parent, String label,
                           int min, int max,
                           Callable<Float> getter,
                           Consumer<Float> setter,
                           float step) {
        // Overload for sliders whose low end is zero.
        addSlider(parent, label, min, max, getter, setter, step, 0f);
    }
    /**
     * Maps progress p in [0, max - min] to baseOffset + p * step; min only fixes the track length.
     * The starting value is turned back into progress with rounding. The listener is attached
     * after setProgress, so opening the dialog sends nothing to native.
     */
    private void addSlider(LinearLayout parent, String label,
                           int min, int max,
                           Callable<Float> getter,
                           Consumer<Float> setter,
                           float step,
                           float baseOffset) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        parent.addView(tv);

        SeekBar sb = new SeekBar(this);
        sb.setMax(max - min);
        // If the getter throws, the slider opens at the base offset and shows that value.
        float current = baseOffset;
        try {
            current = getter.call();
        } catch (Throwable ignored) {}
        // Example: step 0.01, offset 0 and current 0.756 round to progress 76, which reads back as
        // 0.76. SeekBar clamps progress beyond its max, while the label is formatted from current.
        int progress = Math.round((current - baseOffset) / step);
        sb.setProgress(progress);

        TextView tvVal = new TextView(this);
        tvVal.setText(String.format("%.2f", current));
        tvVal.setTextColor(Color.WHITE);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and programmatic changes alike, since fromUser is not
                // checked.
                float val = baseOffset + progress * step;
                tvVal.setText(String.format("%.2f", val));
                try {
                    setter.accept(val);
                } catch (Throwable ignored) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        parent.addView(sb);
        parent.addView(tvVal);
    }

    /** 添加整数滑条控件（用于阴影投射等级数） */
    private void addIntSlider(LinearLayout parent, String label,
                           int min, int max,
                           Callable<Integer> getter,
                           Consumer<Integer> setter,
                           int step) {
        // Integer variant. The track length is (max - min) / step, progress p maps to min + p *
        // step, and a null or throwing getter falls back to min.
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        parent.addView(tv);

        SeekBar sb = new SeekBar(this);
        sb.setMax((max - min) / step);
        int current = min;
        try {
            Integer val = getter.call();
            if (val != null) current = val;
        } catch (Throwable ignored) {}
        // Clamps the index to [0, getMax()]. Example: min 1, max 6 and current 9 give progress 8,
        // clamped to 5, which means 6. The label below is set from current, so it shows 9.
        int progress = (current - min) / step;
        if (progress < 0) progress = 0;
        if (progress > sb.getMax()) progress = sb.getMax();
        sb.setProgress(progress);

        TextView tvVal = new TextView(this);
        tvVal.setText(String.valueOf(current));
        tvVal.setTextColor(Color.WHITE);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = min + progress * step;
                tvVal.setText(String.valueOf(val));
                try {
                    setter.accept(val);
                } catch (Throwable ignored) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        parent.addView(sb);
        parent.addView(tvVal);
    }

    private void setupLayoutConfigButton(Button btnLayout) {
        btnLayout.setOnClickListener(v -> showLayoutConfigDialog());
    }

    /**
     * 供原生代码通过反射调用的公共方法
     */
    @SuppressWarnings("unused") // 供JNI/反射调用
    public void showLayoutConfigDialogFromNative() {
        // Native callers reach the layout dialog through this public method even while its button
        // is hidden.
        showLayoutConfigDialog();
    }

    /**
     * 供原生代码通过反射调用的渲染设置方法
     */
    @SuppressWarnings("unused") // 供JNI/反射调用
    public void showRenderSettingsDialogFromNative() {
        // The native-invoked variant opens render settings without the debug section.
        showRenderSettingsDialog(false);
    }

    /**
     * Creates the inputs here so the Save lambda can read them after buildLayoutConfigView has
     * placed them. Current values are loaded only after the views exist. Save parses and validates
     * the inputs, persists them, then applies them to native and to the view.
     */
    private void showLayoutConfigDialog() {
        // 定义控件引用（局部变量，供对话框使用）
        EditText iconsPerRowInput = new EditText(this);
        EditText iconsPerPageInput = new EditText(this);
        EditText iconSizeInput = new EditText(this);
        EditText dockIconSizeInput = new EditText(this);
        Switch sceneRotationToggle = new Switch(this);
        Switch preserveEglContextToggle = new Switch(this);

        View content = buildLayoutConfigView(
                iconsPerRowInput,
                iconsPerPageInput,
                iconSizeInput,
                dockIconSizeInput,
                sceneRotationToggle,
                preserveEglContextToggle);

        // 加载当前值
        try {
            // If loading throws, the fields stay empty and show their hints. Save then falls back
            // to 4 rows, 20 per page, the default icon size, and the icon size for the dock.
            SharedPreferences prefs = getSharedPreferences("layout_prefs", MODE_PRIVATE);
            LayoutConfigStore.Values layoutValues = LayoutConfigStore.load(this);
            // Defaults to true when never saved.
            boolean preserveEglContextOnPause = prefs.getBoolean("preserveEglContextOnPause", true);
            iconsPerRowInput.setText(String.valueOf(layoutValues.iconsPerRow));
            iconsPerPageInput.setText(String.valueOf(layoutValues.iconsPerPage));
            iconSizeInput.setText(String.format("%.1f", layoutValues.iconSize));
            dockIconSizeInput.setText(String.format("%.1f", layoutValues.dockIconSize));
            sceneRotationToggle.setChecked(layoutValues.sceneRotationAnimation);
            preserveEglContextToggle.setChecked(preserveEglContextOnPause);
        } catch (Throwable ignored) {
            // 使用空值，显示hint
        }

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings))
                .setView(content)
                .setPositiveButton(getString(R.string.save), (d, w) -> {
                    // Blank fields fall back: rows to 4, page to 20, icon size to the store
                    // default, and dock size to the icon size just parsed. Example: rows "5" with
                    // page and icon blank gives 5, 20 and the default size for both icon and dock.
                    try {
                        String rowText = iconsPerRowInput.getText().toString();
                        int iconsPerRow = rowText.isEmpty() ? 4 : Integer.parseInt(rowText);
                        String pageText = iconsPerPageInput.getText().toString();
                        int iconsPerPage = pageText.isEmpty() ? 20 : Integer.parseInt(pageText);
                        float defaultIconSize = LayoutConfigStore.defaultIconSize(this);
                        float maxIconSize = LayoutConfigStore.maxIconSize(this);
                        String iconSizeText = iconSizeInput.getText().toString();
                        float iconSize = iconSizeText.isEmpty() ? defaultIconSize : Float.parseFloat(iconSizeText);
                        String dockIconSizeText = dockIconSizeInput.getText().toString();
                        float dockIconSize = dockIconSizeText.isEmpty() ? iconSize : Float.parseFloat(dockIconSizeText);

                        // Validation: ranges
                        if (iconsPerRow < 4 || iconsPerRow > 10 ||
                                iconsPerPage < 4 || iconsPerPage > 100 ||
                                iconsPerPage < iconsPerRow ||
                                iconSize < 60f || iconSize > maxIconSize ||
                                dockIconSize < 60f || dockIconSize > maxIconSize) {
                            // Rejects rows outside 4 to 10, a page size outside 4 to 100 or
                            // smaller than rows, and either size below 60 or above the store
                            // maximum. The throw lands in the outer catch, so nothing is persisted
                            // and the invalid-input toast shows. Non-numeric text takes the same
                            // path through the parse exception.
                            throw new IllegalArgumentException("Layout configuration value out of range");
                        }

                        boolean sceneRotationAnimation = sceneRotationToggle.isChecked();
                        boolean preserveEglContextOnPause = preserveEglContextToggle.isChecked();

                        // 保存到 SharedPreferences
                        LayoutConfigStore.Values layoutValues = new LayoutConfigStore.Values();
                        layoutValues.iconsPerRow = iconsPerRow;
                        layoutValues.iconsPerPage = iconsPerPage;
                        layoutValues.iconSize = iconSize;
                        layoutValues.dockIconSize = dockIconSize;
                        layoutValues.sceneRotationAnimation = sceneRotationAnimation;
                        // Layout values go through LayoutConfigStore, and the EGL flag goes to
                        // layout_prefs. Both writes finish before native is touched, so a failing
                        // native apply still leaves the settings saved.
                        LayoutConfigStore.persist(this, layoutValues);
                        getSharedPreferences("layout_prefs", MODE_PRIVATE).edit()
                                .putBoolean("preserveEglContextOnPause", preserveEglContextOnPause)
                                .apply();

                        // 调用 native 方法应用
                        try {
                            LayoutConfigStore.applyToNative(layoutValues);
                        } catch (Throwable ignored) {
                        }

                        try {
                            if (mView != null) {
                                mView.setPreserveEglContextOnPauseEnabled(preserveEglContextOnPause);
                                Log.d(TAG, "Set preserveEglContextOnPause to " + preserveEglContextOnPause);
                            }
                        } catch (Throwable ignored) {
                        }

                        Toast.makeText(this, getString(R.string.layout_saved), Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        Toast.makeText(this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getString(R.string.close), (dialog, which) -> dialog.dismiss())
                .create();

        dlg.show();

        // 设置背景透明
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 设置按钮文字为白色
        Button posBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        posBtn.setTextColor(Color.WHITE);
        Button negBtn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        negBtn.setTextColor(Color.WHITE);

        // 设置标题文字为白色
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        // Looks up the framework's alertTitle id at runtime. A result of 0 means the id is absent,
        // and the title keeps its theme colour.
        if (titleId != 0) {
            TextView title = dlg.findViewById(titleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * 构建布局配置视图（内联到 AlertDialog）
     */
    private View buildLayoutConfigView(
            EditText iconsPerRowInput,
            EditText iconsPerPageInput,
            EditText iconSizeInput,
            EditText dockIconSizeInput,
            Switch sceneRotationToggle,
            Switch preserveEglContextToggle) {
        // Places the caller's inputs in a scrolling column, together with permission switches and
        // a privacy link. The permission switches act at once rather than on Save.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padPx = (int) (12 * getResources().getDisplayMetrics().density);
        root.setPadding(padPx, padPx, padPx, padPx);
        // 设置半透明黑色背景，与 showRenderSettingsDialog 保持一致
        root.setBackgroundColor(Color.argb(80, 0, 0, 0));
        scroll.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // 标题（可选，AlertDialog 已有标题）
        TextView title = new TextView(this);
        title.setText(getString(R.string.layout_config));
        title.setTextColor(Color.WHITE);
        root.addView(title);

        // 每行图标数（设置框之前有标签）
        TextView iconsPerRowLabel = new TextView(this);
        iconsPerRowLabel.setText(getString(R.string.icons_per_row_label));
        iconsPerRowLabel.setTextColor(Color.WHITE);
        root.addView(iconsPerRowLabel);

        // Digits-only keyboard for the counts. The two size fields below also accept a decimal
        // point.
        iconsPerRowInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        iconsPerRowInput.setHint("4");
        iconsPerRowInput.setTextColor(Color.WHITE);
        iconsPerRowInput.setHintTextColor(0xFFCCCCCC);
        root.addView(iconsPerRowInput);

        // 每页图标总数（设置框之前有标签）
        TextView iconsPerPageLabel = new TextView(this);
        iconsPerPageLabel.setText(getString(R.string.icons_per_page_label));
        iconsPerPageLabel.setTextColor(Color.WHITE);
        root.addView(iconsPerPageLabel);

        iconsPerPageInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        iconsPerPageInput.setHint("20");
        iconsPerPageInput.setTextColor(Color.WHITE);
        iconsPerPageInput.setHintTextColor(0xFFCCCCCC);
        root.addView(iconsPerPageInput);

        // 图标显示大小
        TextView iconSizeLabel = new TextView(this);
        iconSizeLabel.setText(getString(R.string.icon_size_label));
        iconSizeLabel.setTextColor(Color.WHITE);
        root.addView(iconSizeLabel);

        iconSizeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER |
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The hint shows the store's default icon size rounded to a whole number, which is also
        // what Save uses when this field is blank.
        iconSizeInput.setHint(String.format("%.0f", LayoutConfigStore.defaultIconSize(this)));
        iconSizeInput.setTextColor(Color.WHITE);
        iconSizeInput.setHintTextColor(0xFFCCCCCC);
        root.addView(iconSizeInput);

        // Dock icon size (taskbar-only). Falls back to iconSize if left blank.
        TextView dockIconSizeLabel = new TextView(this);
        dockIconSizeLabel.setText(getString(R.string.dock_icon_size_label));
        dockIconSizeLabel.setTextColor(Color.WHITE);
        root.addView(dockIconSizeLabel);

        dockIconSizeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER |
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The dock hint shows the default size as well, while a blank dock field saves the icon
        // size entered above.
        dockIconSizeInput.setHint(String.format("%.0f", LayoutConfigStore.defaultIconSize(this)));
        dockIconSizeInput.setTextColor(Color.WHITE);
        dockIconSizeInput.setHintTextColor(0xFFCCCCCC);
        root.addView(dockIconSizeInput);

        // Scene Rotation Animation switch
        sceneRotationToggle.setText(getString(R.string.scene_rotation_animation));
        sceneRotationToggle.setTextColor(Color.WHITE);
        root.addView(sceneRotationToggle);

        preserveEglContextToggle.setText(getString(R.string.preserve_egl_context_on_pause));
        preserveEglContextToggle.setTextColor(Color.WHITE);
        root.addView(preserveEglContextToggle);

        // Starts checked when HOME resolves to this package. Checking it opens the set-default
        // dialog. Unchecking cannot give up the HOME role from here, so it shows a toast and sets
        // the switch back to the resolved state.
        Switch defaultLauncherSwitch = new Switch(this);
        defaultLauncherSwitch.setText(getString(R.string.permission_set_default_launcher));
        defaultLauncherSwitch.setTextColor(Color.WHITE);
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo res = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isDefault = res != null && getPackageName().equals(res.activityInfo.packageName);
            defaultLauncherSwitch.setChecked(isDefault);
        } catch (Throwable ignored) {
        }
        defaultLauncherSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked) {
                    showSetDefaultLauncherDialog();
                } else {
                    Toast.makeText(this, getString(R.string.permission_cannot_disable_launcher), Toast.LENGTH_SHORT).show();
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    ResolveInfo res = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    boolean isDefault = res != null && getPackageName().equals(res.activityInfo.packageName);
                    defaultLauncherSwitch.setChecked(isDefault);
                }
            } catch (Throwable ignored) {
            }
        });
        root.addView(defaultLauncherSwitch);

        // Notification access can only be granted in system settings. Checking opens the listener
        // settings when access is off. Unchecking shows a toast and sets the switch back to the
        // actual state.
        Switch notificationSwitch = new Switch(this);
        notificationSwitch.setText(getString(R.string.permission_notification_listener));
        notificationSwitch.setTextColor(Color.WHITE);
        try {
            notificationSwitch.setChecked(isNotificationListenerEnabled());
        } catch (Throwable ignored) {
        }
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked && !isNotificationListenerEnabled()) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                    // 注意：系统设置页面无法直接开启，只能跳转让用户手动开启
                } else if (!isChecked) {
                    // 无法在此关闭，提示并恢复开关状态
                    Toast.makeText(this, getString(R.string.permission_cannot_disable_notification), Toast.LENGTH_SHORT).show();
                    notificationSwitch.setChecked(isNotificationListenerEnabled());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling notification listener switch", e);
                notificationSwitch.setChecked(isNotificationListenerEnabled());
            }
        });
        root.addView(notificationSwitch);

        // ── 分隔线 ────────────────────────────────
        View divider = new View(this);
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        // Divider spacing is 24 dp above and 12 dp below, both taken from padPx.
        dividerParams.setMargins(0, padPx * 2, 0, padPx);
        root.addView(divider, dividerParams);

        // ── 隐私政策入口（可点击查看只读版本）────────────────────────
        TextView privacyLink = new TextView(this);
        privacyLink.setText(getString(R.string.privacy_policy_title));
        privacyLink.setTextColor(Color.WHITE);
        privacyLink.setPadding(0, padPx, 0, padPx);
        privacyLink.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
            intent.putExtra("extra_view_only", true);  // 关键：进入只读模式
            // Started without a request code, so onActivityResult's consent handling does not
            // react when this view-only screen closes.
            startActivity(intent);
        });
        root.addView(privacyLink);

        return scroll;
    }

    /**
     * Visibility state lives in a one-element array shared with the click lambda, and null entries
     * in the varargs are skipped. The startup pass hides every managed button whatever the release
     * setting.
     */
    private void setupDebugSettingsButton(Button btnDebug, Button... toToggle) {
        final boolean[] visible = {false};
        // Ensure the managed debug buttons are hidden at startup.
        for (Button b : toToggle) {
            if (b != null) b.setVisibility(visible[0] ? View.VISIBLE : View.GONE);
        }

        btnDebug.setOnClickListener(v -> {
            visible[0] = !visible[0];
            for (Button b : toToggle) {
                if (b != null) b.setVisibility(visible[0] ? View.VISIBLE : View.GONE);
            }
            String state = visible[0] ? getString(R.string.visible) : getString(R.string.hidden);
            Toast.makeText(this, getString(R.string.debug_settings_toggled, state), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Shows the dialog at once with an empty list, loads launchable packages and their labels on a
     * worker thread, then swaps them in on the UI thread. Picking a row makes that package the
     * native active package, pushes its shortcuts, remembers it for the shortcut buttons and
     * closes the dialog.
     */
    private void showActivePackagePickerDialog() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padPx = (int) (12 * getResources().getDisplayMetrics().density);
        root.setPadding(padPx, padPx, padPx, padPx);

        final EditText filter = new EditText(this);
        filter.setHint(getString(R.string.filter_hint));
        root.addView(filter);

        final ListView lv = new ListView(this);
        final ArrayList<PackageEntry> items = new ArrayList<>();
        // The base adapter fills text1 with toString(). getView then overwrites text1 with the
        // label and fills text2 with the package name.
        final ArrayAdapter<PackageEntry> adapter = new ArrayAdapter<PackageEntry>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView t1 = v.findViewById(android.R.id.text1);
                TextView t2 = v.findViewById(android.R.id.text2);
                PackageEntry it = getItem(position);
                if (it != null) {
                    if (t1 != null) t1.setText(it.label);
                    if (t2 != null) t2.setText(it.pkg);
                }
                return v;
            }
        };
        lv.setAdapter(adapter);
        root.addView(lv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_active_package))
                .setView(root)
                .setNegativeButton(getString(R.string.cancel), (d, w) -> d.dismiss())
                .create();

        lv.setOnItemClickListener((parent, view, position, id) -> {
            PackageEntry it = adapter.getItem(position);
            // Rows without a package are ignored and leave the dialog open.
            if (it == null || it.pkg == null || it.pkg.isEmpty()) return;
            String pkg = it.pkg;
            mLastShortcutsPkg = pkg;

            ShortcutNativeBridge.setActivePackage(pkg);

            // Push immediately.
            ShortcutNativeBridge.pushShortcutsForPackage(this, pkg);

            Toast.makeText(this, getString(R.string.active_package_selected, pkg), Toast.LENGTH_SHORT).show();
            dlg.dismiss();
        });

        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The built-in ArrayAdapter filter matches against PackageEntry.toString(), so
                // typing can match the label or the package name.
                adapter.getFilter().filter(s);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Shown before the worker starts, so the dialog appears while packages are still loading.
        dlg.show();

        // Populate asynchronously to keep UI responsive.
        new Thread(() -> {
            List<String> pkgs;
            try {
                // Sorted by package name, not by label. If listing or sorting throws, the list
                // stays empty.
                pkgs = ShortcutNativeBridge.listLaunchablePackages(this, 0);
                java.util.Collections.sort(pkgs);
            } catch (Throwable ignored) {
                pkgs = new ArrayList<>();
            }
            PackageManager pm = getPackageManager();
            ArrayList<PackageEntry> tmp = new ArrayList<>();
            for (String p : pkgs) {
                if (p == null || p.isEmpty()) continue;
                String label;
                try {
                    // Falls back to the package name when the label lookup throws, for example for
                    // a package removed after listing.
                    label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(p, 0)));
                } catch (Throwable ignored) {
                    label = p;
                }
                tmp.add(new PackageEntry(p, label));
            }

            // The backing list is changed only on the UI thread, where the adapter reads it, and
            // through the adapter so that its unfiltered copy is filled too; filtering again shows
            // the loaded packages when text was typed before they arrived.
            runOnUiThread(() -> {
                adapter.clear();
                adapter.addAll(tmp);
                adapter.getFilter().filter(filter.getText());
            });
        }).start();
    }

    /**
     * Immutable row model pairing a package name with its display label. toString tolerates nulls
     * in either field.
     */
    private static final class PackageEntry {
        final String pkg;
        final String label;

        PackageEntry(String pkg, String label) {
            this.pkg = pkg;
            this.label = label;
        }

        /**
         * Example: label "Camera" and package "a.b.camera" give "Camera a.b.camera".
         */
        @Override
        public String toString() {
            // Used by Filter (default) to match both label and pkg.
            return (label == null ? "" : label) + " " + (pkg == null ? "" : pkg);
        }
    }

    /**
     * The parameter button toggles the overlay. Each opening rebuilds the whole list from
     * nativeListParams, grouping names by everything before the last dot and giving each parameter
     * a throttled slider. lastSent is created once and shared by every rebuild.
     */
    private void setupParamPanel(Button btnParams,
                                FrameLayout overlay,
                                Button btnClose,
                                LinearLayout listLayout) {
        final Handler mainHandler = new Handler();

        // record last-send time to throttle native calls
        final HashMap<String, Long> lastSent = new HashMap<>();

        // 按钮显示参数列表
        btnParams.setOnClickListener(v -> {
            if (overlay.getVisibility() != View.GONE) {
                overlay.setVisibility(View.GONE);
                return;
            }

            overlay.setVisibility(View.VISIBLE);
            listLayout.removeAllViews();

            // 获取所有参数名称
            String[] names = GL2JNILib.nativeListParams();
            // A null list leaves the overlay open but empty.
            if (names == null) return;

            // 按最后一级分组（取最后一个点之前的部分）
            LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<>();
            // Groups keep the order in which names arrive, because the map is a LinkedHashMap.
            // Example: "scene.light.power" and "scene.light.radius" both go to "scene.light".
            // "speed" has no dot and forms its own group, as does ".x", whose only dot is at index
            // 0.
            for (String name : names) {
                int lastDot = name.lastIndexOf('.');
                String group;
                if (lastDot > 0) {
                    group = name.substring(0, lastDot);
                } else {
                    group = name; // 只有一个段时，组即为自身
                }

                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<>());
                }
                groups.get(group).add(name);
            }

            // 为每个组创建折叠面板
            for (Map.Entry<String, ArrayList<String>> entry : groups.entrySet()) {
                String groupName = entry.getKey();
                ArrayList<String> groupNames = entry.getValue();

                // ---------- 组标题容器（整个标题区域可点击）----------
                LinearLayout groupTitleContainer = new LinearLayout(this);
                groupTitleContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                groupTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
                groupTitleContainer.setPadding(12, 12, 12, 12);

                // 箭头视图
                TextView arrow = new TextView(this);
                arrow.setTextColor(0xFFAAAAFF);
                arrow.setTextSize(18);
                arrow.setPadding(0, 0, 12, 0);
                groupTitleContainer.addView(arrow);

                // 标题文本
                TextView groupTitle = new TextView(this);
                // The header shows the member count, for example "scene.light (2)".
                groupTitle.setText(groupName + " (" + groupNames.size() + ")");
                groupTitle.setTextColor(Color.WHITE);
                groupTitle.setTextSize(16);
                groupTitleContainer.addView(groupTitle);

                // ---------- 折叠面板内容容器 ----------
                LinearLayout groupContent = new LinearLayout(this);
                groupContent.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                groupContent.setOrientation(LinearLayout.VERTICAL);
                groupContent.setPadding(8, 4, 8, 12);

                // 初始折叠状态：沿用上次记录的状态，否则默认展开
                boolean isExpanded = groupExpanded.containsKey(groupName) ?
                        groupExpanded.get(groupName) : true;
                groupContent.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                arrow.setText(isExpanded ? "▾" : "▸");

                // 点击整个标题容器都可以切换折叠
                groupTitleContainer.setOnClickListener(v2 -> {
                    boolean expanded = groupContent.getVisibility() == View.VISIBLE;
                    groupContent.setVisibility(expanded ? View.GONE : View.VISIBLE);
                    arrow.setText(expanded ? "▸" : "▾");
                    // Stored by group name so the state survives the rebuild on the next opening.
                    groupExpanded.put(groupName, !expanded);
                });

                listLayout.addView(groupTitleContainer);
                listLayout.addView(groupContent);

                for (String fullName : groupNames) {
                    LinearLayout row = new LinearLayout(this);
                    row.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    row.setPadding(8, 8, 8, 8);

                    // 左侧：参数标题 + 值显示（垂直排列）
                    LinearLayout leftContainer = new LinearLayout(this);
                    leftContainer.setOrientation(LinearLayout.VERTICAL);
                    leftContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    leftContainer.setPadding(0, 0, 16, 0); // 与右侧滑块留出间距

                    // 标题：取最后一点后的部分
                    String sub;
                    // The row title is the text after the last dot, for example "power" from
                    // "scene.light.power". The same dot-at-index-0 rule as grouping applies.
                    int idx = fullName.lastIndexOf('.');
                    if (idx > 0) {
                        sub = fullName.substring(idx + 1);
                    } else {
                        sub = fullName;
                    }

                    TextView title = new TextView(this);
                    title.setText(sub);
                    title.setTextColor(Color.WHITE);
                    leftContainer.addView(title);

                    // 值显示 TextView（可被 lambda 捕获）
                    TextView tvVal = new TextView(this);
                    tvVal.setTextColor(0xFFCCCCCC);
                    leftContainer.addView(tvVal);
                    row.addView(leftContainer);

                    // 右侧：滑块（weight=1 填充剩余空间）
                    float min = 0f;
                    float max = 100f;
                    float cur = 0f;
                    // Without a native range of at least two values, the slider spans 0 to 100.
                    float[] range = GL2JNILib.nativeGetParamRange(fullName);
                    if (range != null && range.length >= 2) {
                        min = range[0];
                        max = range[1];
                    }
                    cur = GL2JNILib.nativeGetParamFloat(fullName); // 返回 float

                    // The themed wrapper gives this SeekBar the device default look instead of the
                    // Activity's theme.
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);

                    // 使用 SeekBar（受 DeviceDefault 主题影响）
                    SeekBar seek = new SeekBar(wrapper);

                    LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    seekLp.weight = 1f;
                    seek.setLayoutParams(seekLp);

                    // 让滑条高度稍大，容易触摸
                    seek.setPadding(12, 12, 12, 12);

                    seek.setVisibility(View.VISIBLE);

                    row.addView(seek);

                    // Fixed 1000-step resolution: progress = (cur - min) / (max - min) * 1000,
                    // truncated. Example: range 0 to 2 with cur 0.5 gives 250. An empty or
                    // inverted range puts the thumb at the far end. Results outside 0 to 1000 are
                    // clamped.
                    final int steps = 1000;
                    seek.setMax(steps);
                    int progress = 0;
                    if (max > min) {
                        progress = (int) (((cur - min) / (max - min)) * steps);
                    } else {
                        progress = steps;
                    }
                    progress = Math.max(0, Math.min(steps, progress));
                    seek.setProgress(progress);

                    // Force theme colors onto the system SeekBar so it matches the UI.
                    // These calls use android:progressTint/thumbTint equivalents programmatically.
                    try {
                        // Tint lists and colour filters are both applied, each in its own guard,
                        // so either mechanism can colour the bar.
                        seek.setProgressTintList(ColorStateList.valueOf(0xFF66CCFF)); // blue-ish progress
                        seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE)); // white thumb
                    } catch (Throwable ignored) {
                        // In case older APIs don't support tint lists on this view
                    }

                    // Also apply color filters
                    try {
                        if (seek.getProgressDrawable() != null) {
                            seek.getProgressDrawable().setColorFilter(0xFF66CCFF, PorterDuff.Mode.SRC_IN);
                        }
                        if (seek.getThumb() != null) {
                            seek.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        }
                    } catch (Throwable ignored) {
                    }

                    // 初始值显示
                    tvVal.setText(String.format("%.3f", cur));

                    // onProgressChanged：带节流，发送后更新显示与 lastSent
                    final float finalMinSeek = min;
                    // Final copies are needed because min and max were reassigned above and cannot
                    // be captured by the listener.
                    final float finalMaxSeek = max;
                    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Throttled per parameter, keyed by full name. A change within 30 ms
                            // of the last send for that name is dropped without updating native or
                            // the label; releasing the thumb sends the final value. setProgress
                            // ran before this listener was attached, so building the row sends
                            // nothing.
                            long now = System.currentTimeMillis();
                            long lastTime = lastSent.containsKey(fullName) ? lastSent.get(fullName) : 0L;

                            // 节流：距上次发送不足 30ms 时跳过
                            final long THROTTLE_MS = 30L;

                            if (now - lastTime < THROTTLE_MS) {
                                return; // 跳过过于频繁的原生调用（不更新显示）
                            }

                            // Inverse of the progress mapping: range 0 to 2 at progress 250 sends
                            // 0 + 2 * 0.25 = 0.5.
                            float valf = finalMinSeek + (finalMaxSeek - finalMinSeek) * (progress / 1000.0f);
                            GL2JNILib.nativeSetParamFloat(fullName, valf);
                            tvVal.setText(String.format("%.3f", valf));
                            lastSent.put(fullName, now);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The release always sends the final value, even within the throttle
                            // window.
                            lastSent.remove(fullName);
                            onProgressChanged(seekBar, seekBar.getProgress(), true);
                        }
                    });
                    // 将参数行添加到组内容容器
                    groupContent.addView(row);
                }
            }
        });

        // 关闭面板
        btnClose.setOnClickListener(v -> overlay.setVisibility(View.GONE));
    }

    /**
     * As the HOME app, the back press is swallowed so the launcher stays open. Otherwise GL
     * rendering is paused before the default handling finishes the Activity.
     */
    @Override
    public void onBackPressed() {
        // 强制拦截返回键和手势返回，仅在本 App 作为默认 Launcher 时生效
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager()
                .resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean isDefaultLauncher = resolveInfo != null &&
                getPackageName().equals(resolveInfo.activityInfo.packageName);

        if (isDefaultLauncher) {
            return;  // 吃掉返回事件，不关闭 Activity
        }
        // 非默认桌面时，正常执行返回（允许关闭 App 并回到原系统桌面）
        if (mView != null){
            mView.onPause();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // GL is paused here only when finishing. An ordinary pause leaves it rendering until
        // onStop.
        Log.i(TAG, "onPause");
        super.onPause();
        // 应用退出时停止GL渲染
        if (isFinishing() && mView != null){
            mView.onPause();
        }
    }

    @Override
    protected void onStop() {
        // Pauses GL whenever the Activity is no longer visible, and reports the stop to analytics.
        // onStart resumes or rebuilds GL.
        Log.i(TAG, "onStop");
        super.onStop();
        // 应用不可见时，暂停GL渲染，减少耗电
        if (mView != null){
            mView.onPause();
        }
        AnalyticsUploader.getInstance().onAppStop(this);
    }
    /**
     * Skipped until consent exists, since mView is not built before then. Having become HOME since
     * the last check rebuilds the EGL context instead of doing a plain resume. mWasDefaultLauncher
     * is then updated so the rebuild happens once per change.
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        if (!isPrivacyAgreed()) return;
        // 应用从后台切回时，检测是否需要刷新GL状态
        boolean isDefaultNow = isDefaultLauncher();
        setLauncherExcludedFromRecents(isDefaultNow);

        if (mView != null) {
            // 刚成为默认 launcher 时重建 EGL 上下文，否则正常恢复渲染
            if (isDefaultNow && !mWasDefaultLauncher) {
                Log.i(TAG, "Became default launcher; forcing GL context reload before resume");
                forceReloadGlContext("became_default_launcher");
            } else {
                mView.onResume();
            }
        }

        mWasDefaultLauncher = isDefaultNow;
    }


    /**
     * In order: system bar state, a package diff once apps are loaded, a locale check, a theme
     * check against the cached id and revision, the recents flag, and restoring the preserve-EGL
     * option after a HOME settings visit.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        if (!isPrivacyAgreed()) return;
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
        // Re-apply immersive mode in case something changed visibility
        applyImmersiveMode();

        // When returning to the app (e.g., after setting default launcher),
        // do a quick rescan so newly installed launcher apps appear immediately
        if (appLoaded) {
            diffCheckInstalledApps();
        }

        // Re-check theme on resume.
        SharedPreferences themePrefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String activeThemeId = themePrefs.getString("active_theme", "default");
        long rev = themePrefs.getLong("theme_content_rev", 0L);


        //检测语言变化，更新桌面图标显示
        String currentLocaleTag = getResources().getConfiguration().locale.toLanguageTag();

        // sLastLocaleTag is static and starts null, so the first resume in a process only records
        // the tag. A later resume with a different tag, for example en-US then zh-CN, reloads
        // localized GL textures now, and app labels and shortcuts on a worker thread.
        if (sLastLocaleTag != null && !currentLocaleTag.equals(sLastLocaleTag)) {
            Log.i(TAG, "Locale changed: " + sLastLocaleTag + " -> " + currentLocaleTag);

            // 立即刷新 GL 纹理（主线程）
            if (mView != null) {
                mView.reloadLocalizedFixedTextures();
            }

            // 后台刷新应用名称 + 快捷方式
            final AppsDataSource appsDataSource = mAppsDataSource;
            new Thread(() -> {
                if (appsDataSource != null) {
                    appsDataSource.reloadLocalizedAppLabels();
                }
                ShortcutNativeBridge.reloadLocalizedShortcuts(MainActivity.this);
            }, "locale-reload").start();
        }

// 更新记录的 Locale
        sLastLocaleTag = currentLocaleTag;

        // Example: cached "default" at rev 3 against prefs "default" at rev 4 sets only
        // revChanged, which still rebuilds. The cache below is updated even when mView is null, so
        // that change is not acted on later.
        boolean themeChanged = (mLastAppliedThemeId == null && activeThemeId != null)
                || (mLastAppliedThemeId != null && !mLastAppliedThemeId.equals(activeThemeId));
        boolean revChanged = (rev != mLastAppliedThemeRev);

        // The native theme reload is requested before the EGL context is recreated.
        if ((themeChanged || revChanged) && mView != null) {
            // Rebind the active theme path.
            setActiveTheme(activeThemeId);

            // Reload the active theme in native, then reload the GL context.
            GL2JNILib.nativeReloadActiveTheme();

            Log.i(TAG, "Theme changed on resume: " + mLastAppliedThemeId + " -> " + activeThemeId
                    + " rev " + mLastAppliedThemeRev + " -> " + rev
                    + ", forcing theme rebuild + GL context reload");
            forceReloadGlContext("theme_change");
        }

        mLastAppliedThemeId = activeThemeId;
        mLastAppliedThemeRev = rev;

        // Updating mWasDefaultLauncher here too means a HOME change first seen by onResume does
        // not also trigger the rebuild in onStart.
        boolean isDefaultNowResume = isDefaultLauncher();
        setLauncherExcludedFromRecents(isDefaultNowResume);
        mWasDefaultLauncher = isDefaultNowResume;

        // Runs last, so the option returns once the user is back from the HOME settings screen
        // that promptSetDefaultHome opened.
        restorePreserveEglAfterHomeSettings();
    }

    /**
     * Reads mView once into a local and passes the reason string through to the view.
     */
    private void forceReloadGlContext(String reason) {
        GL2JNIView view = mView;
        if (view == null) {
            return;
        }
        view.recreateEglContext(reason);
    }

    /**
     * A null mAppsDataSource, as when consent is still pending, skips unregistering. An
     * IllegalArgumentException for a receiver that was never registered is logged. The callback is
     * unregistered only if setupLauncherAppsCallback got as far as creating it.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        try {
            if (mAppsDataSource != null) {
                unregisterReceiver(mAppsDataSource);
            }
            Log.i(TAG, "AppsDataSource BroadcastReceiver unregistered");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "AppsDataSource receiver was not registered: " + e);
        }
        // Unregister LauncherApps.Callback
        if (mLauncherApps != null && mLauncherAppsCallback != null) {
            try {
                mLauncherApps.unregisterCallback(mLauncherAppsCallback);
                Log.i(TAG, "LauncherApps.Callback unregistered");
            } catch (Throwable e) {
                Log.w(TAG, "Failed to unregister LauncherApps.Callback: " + e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The recents flag is re-synced
        // because the HOME choice may have changed meanwhile.
        setIntent(intent);

        // 可能设置/取消了 HOME
        boolean isDefaultNow = isDefaultLauncher();
        setLauncherExcludedFromRecents(isDefaultNow);

    }

    /**
     * Applies the flag to every task of this app. Any failure is logged and ignored.
     */
    private void setLauncherExcludedFromRecents(boolean excluded) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null) return;
            for (ActivityManager.AppTask t : tasks) {
                if (t != null) {
                    t.setExcludeFromRecents(excluded);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "setLauncherExcludedFromRecents(" + excluded + ") failed", t);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapply immersive mode whenever focus returns to the window
        if (hasFocus) {
            // Reapplied when the window regains focus, for example after a dialog closes.
            applyImmersiveMode();
        }
    }

    /**
     * On API 30 and later, asks the insets controller to show the status and navigation bars.
     * Older releases clear FLAG_FULLSCREEN and set the UI flags to LAYOUT_STABLE alone, which
     * drops any hide flags.
     */
    @SuppressWarnings("deprecation")
    private void applyImmersiveMode() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                android.view.WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                );
            }
        } catch (Throwable t) {
            Log.w(TAG, "applyImmersiveMode failed: " + t);
        }
    }

    private static final String PERMISSION_PREFS_NAME = "permission_prefs";
    private static final String KEY_NOTIFICATION_LISTENER_PROMPTED = "notification_listener_prompted";

    /**
     * Prompts at most once while the preference is kept. The prompted flag is written before the
     * dialog shows, so closing it or choosing Later does not bring it back. The switch in the
     * layout dialog stays available later.
     */
    private void ensureNotificationListenerEnabled() {
        try {
            SharedPreferences sp = getSharedPreferences(PERMISSION_PREFS_NAME, MODE_PRIVATE);
            boolean prompted = sp.getBoolean(KEY_NOTIFICATION_LISTENER_PROMPTED, false);
            boolean enabled = isNotificationListenerEnabled();

            Log.i(TAG, "NotificationListener enabled = " + enabled + ", hasPrompted = " + prompted);

            if (!enabled && !prompted) {
                sp.edit().putBoolean(KEY_NOTIFICATION_LISTENER_PROMPTED, true).apply();

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notification_access_title))
                        .setMessage(getString(R.string.notification_access_message))
                        .setPositiveButton(getString(R.string.go_to_settings), (d, w) -> {
                            try {
                                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            } catch (Exception e2) {
                                Log.e(TAG, "Cannot open notification listener settings", e2);
                                Toast.makeText(this, getString(R.string.notification_manual_message), Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.later), null)
                        .show();
            }
        } catch (Exception e) {
            Log.e(TAG, "ensureNotificationListenerEnabled error", e);
        }
    }

    /**
     * The secure setting holds colon-separated flattened component names, for example
     * "a.b/.Listener:c.d/.Other". Any entry from this package counts. Null or empty means no
     * listeners.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (flat == null || flat.isEmpty()) {
            return false;
        }
        final String[] names = flat.split(":");
        for (String name : names) {
            final ComponentName cn = ComponentName.unflattenFromString(name);
            if (cn != null && pkgName.equals(cn.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY and compares the package. No result,
     * missing activityInfo or any error reads as not default.
     */
    private boolean isDefaultLauncher() {
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo res = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return res != null && res.activityInfo != null && getPackageName().equals(res.activityInfo.packageName);
        } catch (Throwable t) {
            Log.w(TAG, "isDefaultLauncher query failed", t);
            return false;
        }
    }

    // Persisted flag so we only prompt once when the app is not default launcher
    private static final String KEY_DEFAULT_LAUNCHER_PROMPTED = "default_launcher_prompted";

    /**
     * On the first call while not HOME, it marks the prompt as done, shows the dialog unless one
     * is already up, and returns false. Later calls return the real state without prompting and
     * clear the active-dialog flag.
     */
    private boolean ensureDefaultLauncherOrPrompt() {
        try {
            SharedPreferences sp = getSharedPreferences(PERMISSION_PREFS_NAME, MODE_PRIVATE);
            boolean prompted = sp.getBoolean(KEY_DEFAULT_LAUNCHER_PROMPTED, false);

            boolean isDefault = isDefaultLauncher();
            Log.i(TAG, "isDefaultLauncher = " + isDefault + ", hasPrompted = " + prompted);

            if (!isDefault && !prompted) {
                // 标记本次已经提示过，避免下次重复骚扰
                sp.edit().putBoolean(KEY_DEFAULT_LAUNCHER_PROMPTED, true).apply();
                if (!mDefaultLauncherPromptActive) {
                    showSetDefaultLauncherDialog();
                }
                return false;
            }
            // 不再提示时，清除对话框活动标记
            mDefaultLauncherPromptActive = false;
            return isDefault;
        } catch (Exception e) {
            Log.e(TAG, "ensureDefaultLauncherOrPrompt error", e);
            return false;
        }
    }

    /**
     * Cancelable by back or an outside touch. All three exits clear mDefaultLauncherPromptActive
     * so a later prompt can open.
     */
    private void showSetDefaultLauncherDialog() {
        mDefaultLauncherPromptActive = true;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.set_default_launcher_title))
                .setMessage(getString(R.string.set_default_launcher_message))
                .setPositiveButton(getString(R.string.go_to_settings), (d, w) -> {
                    mDefaultLauncherPromptActive = false;
                    promptSetDefaultHome();
                })
                .setNegativeButton(getString(R.string.later), (d, w) -> {
                    mDefaultLauncherPromptActive = false;
                    d.dismiss();
                })
                .setOnCancelListener(dialog -> {
                    mDefaultLauncherPromptActive = false;
                })
                .setCancelable(true)
                .show();
    }


    /**
     * Requires HOME status, API 25, the LauncherApps service and shortcut host permission. It then
     * starts the first shortcut returned for one activity of the hard-coded package. Each failed
     * check logs and returns.
     */
    private void checkAndStartShortcutTest() {
        if (!ensureDefaultLauncherOrPrompt()) return;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) {
            Log.w(TAG, "Shortcuts API requires API >= N_MR1");
            return;
        }

        LauncherApps la = getSystemService(LauncherApps.class);
        if (la == null) {
            Log.w(TAG, "LauncherApps service unavailable");
            return;
        }

        if (!la.hasShortcutHostPermission()) {
            Log.w(TAG, "No shortcut host permission");
            return;
        }

        ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setPackage("com.tencent.mm");
        query.setActivity(cn);
        query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC |
                LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST |
                LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);

        try {
            List<ShortcutInfo> list = la.getShortcuts(query, android.os.Process.myUserHandle());
            if (list == null || list.isEmpty()) {
                Log.w(TAG, "No shortcuts found for com.tencent.mm");
                return;
            }

            ShortcutInfo si = list.get(0);
            Log.i(TAG, "Found shortcut id=" + si.getId() + " for package=" + si.getPackage());

            try {
                la.startShortcut(si.getPackage(), si.getId(), null, null, android.os.Process.myUserHandle());
                Log.i(TAG, "Started shortcut " + si.getId());
            } catch (Exception e) {
                Log.e(TAG, "Failed to start shortcut: " + e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying shortcuts: " + e);
        }
    }
    
    // ==================== LauncherApps.Callback (primary package change detection) ====================

    private void setupLauncherAppsCallback() {
        try {
            mLauncherApps = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
            if (mLauncherApps == null) {
                Log.e(TAG, "LauncherApps service is null — cannot register callback");
                return;
            }
            
            // Each event forwards to a handler that does its work on a new thread. Bulk
            // availability events are handled per package, and the replacing flag is not used.
            mLauncherAppsCallback = new LauncherApps.Callback() {
                @Override
                public void onPackageAdded(String packageName, UserHandle user) {
                    Log.i(TAG, "[LauncherApps.Callback] onPackageAdded: " + packageName);
                    handlePackageAdded(packageName);
                }
                
                @Override
                public void onPackageRemoved(String packageName, UserHandle user) {
                    Log.i(TAG, "[LauncherApps.Callback] onPackageRemoved: " + packageName);
                    handlePackageRemoved(packageName);
                }
                
                @Override
                public void onPackageChanged(String packageName, UserHandle user) {
                    Log.i(TAG, "[LauncherApps.Callback] onPackageChanged: " + packageName);
                    handlePackageUpdated(packageName);
                }
                
                @Override
                public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
                    Log.i(TAG, "[LauncherApps.Callback] onPackagesAvailable: " + Arrays.toString(packageNames));
                    for (String pkg : packageNames) {
                        handlePackageAdded(pkg);
                    }
                }
                
                @Override
                public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
                    Log.i(TAG, "[LauncherApps.Callback] onPackagesUnavailable: " + Arrays.toString(packageNames));
                    for (String pkg : packageNames) {
                        handlePackageRemoved(pkg);
                    }
                }
            };
            
            mLauncherApps.registerCallback(mLauncherAppsCallback);
            Log.i(TAG, "LauncherApps.Callback registered successfully");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to register LauncherApps.Callback: " + t);
        }
    }
    
    /**
     * Handle a package being added (install / enable / available).
     * Runs on a background thread.
     */
    private void handlePackageAdded(String packageName) {
        // Adds the package to the data source and to sKnownPackages. The package broadcast
        // receiver may report the same install, so addAppItem can run more than once for one
        // package. If addAppItem throws, the error is logged and the snapshot is left unchanged.
        if (packageName == null) return;
        
        // Run on a background thread.
        new Thread(() -> {
            try {
                boolean added = mAppsDataSource.addAppItem(packageName);
                Log.i(TAG, "handlePackageAdded -> addAppItem(" + packageName + ") = " + added);
                synchronized (sKnownPackages) {
                    sKnownPackages.add(packageName);
                }
            } catch (Throwable t) {
                Log.e(TAG, "handlePackageAdded error for " + packageName + ": " + t);
            }
        }).start();
    }
    
    /**
     * Handle a package being removed (uninstall / disable / unavailable).
     * Runs on a background thread.
     */
    private void handlePackageRemoved(String packageName) {
        // Mirrors handlePackageAdded for removal. The snapshot entry is dropped only when
        // removeAppItem returns normally.
        if (packageName == null) return;
        
        new Thread(() -> {
            try {
                boolean removed = mAppsDataSource.removeAppItem(packageName);
                Log.i(TAG, "handlePackageRemoved -> removeAppItem(" + packageName + ") = " + removed);
                synchronized (sKnownPackages) {
                    sKnownPackages.remove(packageName);
                }
            } catch (Throwable t) {
                Log.e(TAG, "handlePackageRemoved error for " + packageName + ": " + t);
            }
        }).start();
    }
    
    /**
     * Handle a package being updated/changed via updateAppItem.
     * Runs on a background thread.
     */
    private void handlePackageUpdated(String packageName) {
        // Leaves sKnownPackages alone, since the package stays installed.
        if (packageName == null) return;
        
        new Thread(() -> {
            try {
                boolean updated = mAppsDataSource.updateAppItem(packageName);
                Log.i(TAG, "handlePackageUpdated -> updateAppItem(" + packageName + ") = " + updated);
            } catch (Throwable t) {
                Log.e(TAG, "handlePackageUpdated error for " + packageName + ": " + t);
            }
        }).start();
    }
    
    /**
     * Full diff scan: compare currently installed launcher packages against the
     * known-packages snapshot and add/remove icons accordingly.
     * Called from onResume once apps are loaded, as a safety net for changes
     * missed by callbacks + broadcast.
     */
    private void diffCheckInstalledApps() {
        // The snapshot is copied under its lock so the comparison runs without holding it.
        // Example: snapshot {a, b} and installed {b, c} adds c, removes a and leaves the snapshot
        // as {b, c}. A failure for one package is logged and the loop continues.
        new Thread(() -> {
            try {
                Set<String> currentPackages = queryLauncherPackages();

                Set<String> snapshotCopy;
                synchronized (sKnownPackages) {
                    snapshotCopy = new HashSet<>(sKnownPackages);
                }

                // If our knownPackages snapshot is empty, it means we haven't yet captured
                // the installed package list. In this case, we should NOT treat the entire
                // currentPackages set as "newly installed" (would spawn every installed app).
                // Instead, just seed the snapshot and return.
                if (snapshotCopy.isEmpty() && !currentPackages.isEmpty()) {
                    synchronized (sKnownPackages) {
                        sKnownPackages.clear();
                        sKnownPackages.addAll(currentPackages);
                    }
                    Log.i(TAG, "[diffCheck] seeded snapshot with " + currentPackages.size() + " packages (no add/remove)");
                    return;
                }

                Set<String> newlyInstalled = new HashSet<>(currentPackages);
                newlyInstalled.removeAll(snapshotCopy);

                Set<String> uninstalled = new HashSet<>(snapshotCopy);
                uninstalled.removeAll(currentPackages);

                if (!newlyInstalled.isEmpty()) {
                    Log.i(TAG, "[diffCheck] newly installed: " + newlyInstalled);
                    for (String pkg : newlyInstalled) {
                        try {
                            boolean ok = mAppsDataSource.addAppItem(pkg);
                            Log.i(TAG, "[diffCheck] addAppItem(" + pkg + ") = " + ok);
                        } catch (Throwable t) {
                            Log.w(TAG, "[diffCheck] addAppItem error for " + pkg + ": " + t);
                        }
                    }
                }

                if (!uninstalled.isEmpty()) {
                    Log.i(TAG, "[diffCheck] uninstalled: " + uninstalled);
                    for (String pkg : uninstalled) {
                        try {
                            boolean ok = mAppsDataSource.removeAppItem(pkg);
                            Log.i(TAG, "[diffCheck] removeAppItem(" + pkg + ") = " + ok);
                        } catch (Throwable t) {
                            Log.w(TAG, "[diffCheck] removeAppItem error for " + pkg + ": " + t);
                        }
                    }
                }

                // Replaced wholesale with the fresh query, so a failed add or remove is not picked
                // up again by the next scan.
                synchronized (sKnownPackages) {
                    sKnownPackages.clear();
                    sKnownPackages.addAll(currentPackages);
                }

                if (newlyInstalled.isEmpty() && uninstalled.isEmpty()) {
                    Log.d(TAG, "[diffCheck] no changes detected");
                }
            } catch (Throwable t) {
                Log.e(TAG, "[diffCheck] error: " + t);
            }
        }).start();
    }
    
    /** Snapshot all installed launcher packages into sKnownPackages (baseline). */
    private void snapshotInstalledPackages() {
        // Runs on the caller's thread, which is the UI thread when called from onPostExecute.
        // queryLauncherPackages returns an empty set on error, which clears the snapshot so the
        // next diff scan seeds instead of diffing.
        Set<String> pkgs = queryLauncherPackages();

        synchronized (sKnownPackages) {
            sKnownPackages.clear();
            sKnownPackages.addAll(pkgs);
        }
        Log.i(TAG, "snapshotInstalledPackages: " + pkgs.size() + " packages");
    }
    
    /** Query all currently installed packages that have a launcher entry point. */
    private Set<String> queryLauncherPackages() {
        // Collects the package names of activities matching MAIN plus LAUNCHER. The set removes
        // duplicates from apps with several entry points. An error returns whatever was gathered
        // before it.
        Set<String> result = new HashSet<>();
        try {
            PackageManager pm = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo info : apps) {
                if (info.activityInfo != null && info.activityInfo.applicationInfo != null) {
                    result.add(info.activityInfo.applicationInfo.packageName);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "queryLauncherPackages error: " + t);
        }
        return result;
    }

    /**
     * Switches the preserve-EGL option off before leaving for HOME settings. onResume switches it
     * back on, or it is switched back at once when no settings screen can be opened.
     */
    private void promptSetDefaultHome() {
        disablePreserveEglForHomeSettings();
        try {
            Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "Cannot open Home settings: " + e);
            try {
                // 退路：尝试打开常规 Settings
                Intent settings = new Intent(Settings.ACTION_SETTINGS);
                startActivity(settings);
            } catch (Exception ex) {
                Log.w(TAG, "Cannot open general settings: " + ex);
                restorePreserveEglAfterHomeSettings();
            }
        }
    }

    /**
     * Acts, and arms the restore, only when the option is currently on.
     */
    private void disablePreserveEglForHomeSettings() {
        if (mView != null && mView.isPreserveEglContextOnPauseEnabled()) {
            mView.setPreserveEglContextOnPauseEnabled(false);
            mRestorePreserveEglAfterHomeSettings = true;
            Log.i(TAG, "Disabled preserveEglContextOnPause before HOME settings");
        }
    }

    private void restorePreserveEglAfterHomeSettings() {
        if (!mRestorePreserveEglAfterHomeSettings) {
            return;
        }

        // With mView null the flag stays set, so the restore is tried again on a later resume.
        if (mView != null) {
            mRestorePreserveEglAfterHomeSettings = false;
            mView.setPreserveEglContextOnPauseEnabled(true);
            Log.d(TAG, "Restored preserveEglContextOnPause after HOME settings");
        }
    }


    /**
     * The native active package and shortcut push happen first, even when the dialog cannot be
     * built. The package's dynamic, manifest and pinned shortcuts are then listed, one clickable
     * row each. Host permission is checked again when a row is clicked.
     */
    private void showShortcutsDialog(String pkg) {
        // Keep native viewport panels in sync with dialog contents.
        try {
            mLastShortcutsPkg = pkg;
            ShortcutNativeBridge.setActivePackage(pkg);
            ShortcutNativeBridge.pushShortcutsForPackage(this, pkg);
        } catch (Throwable t) {
            // ignore (best-effort)
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) {
            Toast.makeText(this, getString(R.string.shortcuts_api_requires_api), Toast.LENGTH_SHORT).show();
            return;
        }

        LauncherApps la = getSystemService(LauncherApps.class);
        if (la == null) {
            Toast.makeText(this, getString(R.string.launcher_apps_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        // 构建 ShortcutQuery，指定包名以获取该包的动态、清单和固定快捷方式
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setPackage(pkg);
        query.setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC |
                        LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST |
                        LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
        );

        List<ShortcutInfo> shortcuts;
        try {
            shortcuts = la.getShortcuts(query, android.os.Process.myUserHandle());
        } catch (SecurityException e) {
            // Without host permission the query is refused, so the user is sent to HOME settings
            // as a row click would.
            Toast.makeText(this, getString(R.string.not_default_launcher_shortcut), Toast.LENGTH_LONG).show();
            promptSetDefaultHome();
            return;
        }
        // A null or empty result ends with a toast naming the package.
        if (shortcuts == null || shortcuts.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_shortcuts_for_pkg, pkg), Toast.LENGTH_SHORT).show();
            return;
        }

        // 构建 UI：每项包含图标和文本（label）
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        container.setPadding(pad, pad, pad, pad);

        // host-permission probe (result unused)
        la.hasShortcutHostPermission();

        for (final ShortcutInfo si : shortcuts) {
            // 每一行的布局：水平：图标 + 垂直：label
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, pad/2, 0, pad/2);
            row.setClickable(true);
            // Resolves the theme's selectable background so rows show standard touch feedback.
            android.util.TypedValue tv = new android.util.TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
            row.setBackgroundResource(tv.resourceId);

            // icon
            android.widget.ImageView iconView = new android.widget.ImageView(this);
            // 48 dp icon box, for example 132 px at density 2.75.
            int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            ivParams.rightMargin = pad;
            iconView.setLayoutParams(ivParams);

            // Label: short label, else long label, else id
            CharSequence labelCs = si.getShortLabel();
            CharSequence longCs = si.getLongLabel();
            // Label order: short label, then long label, then the shortcut id when both are empty.
            CharSequence label = (labelCs != null && labelCs.length() > 0) ? labelCs
                    : ((longCs != null && longCs.length() > 0) ? longCs : si.getId());

            android.graphics.drawable.Drawable shortcutIcon = null;
            try {
                shortcutIcon = ShortcutNativeBridge.loadShortcutIconDrawable(si, this);
            } catch (Throwable ignored) {
            }
            android.graphics.drawable.Drawable d = shortcutIcon;
            boolean usedPackageIcon = false;
            // Icon order: the shortcut's own icon, else the app icon with a letter badge marking
            // which shortcut it stands for, else the platform default icon.
            if (d == null) {
                try {
                    d = getPackageManager().getApplicationIcon(si.getPackage());
                    usedPackageIcon = (d != null);
                } catch (Throwable ignored) {
                }
            }
            if (d != null) {
                if (usedPackageIcon && (shortcutIcon == null)) {
                    // If we fell back to package icon, create a badge with label
                    try {
                        Bitmap bmp = createBadgeIcon(d, label, iconSize);
                        if (bmp != null) iconView.setImageBitmap(bmp); else iconView.setImageDrawable(d);
                    } catch (Throwable t) {
                        iconView.setImageDrawable(d);
                    }
                } else {
                    iconView.setImageDrawable(d);
                }
            } else {
                iconView.setImageResource(android.R.drawable.sym_def_app_icon);
            }

            // text
            TextView labelTv = new TextView(this);
            labelTv.setText(label);
            // Black text suits the default dialog background, which this dialog keeps, unlike the
            // settings dialogs that make theirs transparent.
            labelTv.setTextColor(Color.BLACK);
            labelTv.setTextSize(14);

            LinearLayout textCol = new LinearLayout(this);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.addView(labelTv);

            // row click -> start shortcut, or prompt to set default launcher when not host
            row.setOnClickListener(v -> {
                if (la == null) {
                    Toast.makeText(this, getString(R.string.launcher_apps_unavailable_short), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without host permission, startShortcut cannot run, so the row sends the user to
                // HOME settings instead.
                if (!la.hasShortcutHostPermission()) {
                    // Not host: show clear guidance and prompt settings
                    Toast.makeText(this, getString(R.string.not_default_launcher_shortcut), Toast.LENGTH_LONG).show();
                    promptSetDefaultHome();
                    return;
                }
                try {
                    la.startShortcut(si.getPackage(), si.getId(), null, null, android.os.Process.myUserHandle());
                    Log.i(TAG, "Started shortcut " + si.getId() + " for package " + si.getPackage());
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to start shortcut " + si.getId() + ": " + t);
                    Toast.makeText(this, getString(R.string.failed_start_shortcut, t.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });

            row.addView(iconView);
            row.addView(textCol);

            container.addView(row);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(container);

        // Has only a Close button. Rows start shortcuts without dismissing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.shortcuts_for_pkg_title, pkg));
        builder.setView(scroll);
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // Draw the icon with a rounded badge in the bottom-right corner containing the label's first letter
    private Bitmap createBadgeIcon(android.graphics.drawable.Drawable icon, CharSequence labelCs, int size) {
        // Returns null for a null icon or any drawing failure. The caller then shows the plain
        // icon.
        if (icon == null) return null;
        try {
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);

            // Draw base icon
            icon.setBounds(0, 0, size, size);
            icon.draw(c);

            // Badge geometry
            float scale = 0.44f;
            // The badge is a square 44% of the icon's side in the bottom-right corner, with a
            // corner radius of 18% of the badge. For a 132 px icon it spans 73.92 to 132 on both
            // axes, with a radius of about 10.45.
            float badgeSize = size * scale;
            float left = size - badgeSize;
            float top = size - badgeSize;
            RectF rect = new RectF(left, top, size, size);

            Paint badgeBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            badgeBg.setColor(0xCC000000); // semi-transparent black
            float corner = badgeSize * 0.18f;
            c.drawRoundRect(rect, corner, corner, badgeBg);

            // Draw letter
            String txt = (labelCs == null || labelCs.length() == 0) ? "" : labelCs.toString().trim();
            // Uses the first character of the trimmed label, upper-cased, or a bullet when the
            // label is blank. Example: "new chat" draws "N".
            if (txt.isEmpty()) txt = "•";
            else if (txt.length() != 1) txt = txt.substring(0, 1);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Text size is half the badge side, for example 29.04 px for a 58.08 px badge.
            float txtSize = badgeSize * 0.5f;
            textPaint.setTextSize(txtSize);

            // Centring uses font metrics: ascent is negative, so subtracting half of descent plus
            // ascent from cy moves the baseline down until the glyphs straddle the badge centre.
            float cx = left + badgeSize / 2f;
            float cy = top + badgeSize / 2f;
            // Adjust baseline to center
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            c.drawText(txt.toUpperCase(), cx, baseline, textPaint);

            return out;
        } catch (Throwable t) {
            Log.w(TAG, "createBadgeIcon failed: " + t);
            return null;
        }
    }

    /**
     * Copies each top-level file under assets/configs into the files dir when it is not already
     * there, so an existing local copy is never overwritten. An asset entry that lists children is
     * treated as a directory and skipped.
     */
    private void ensureLocalConfigFiles() throws IOException {
        AssetManager assetManager = getAssets();
        String[] assetEntries = assetManager.list("configs");
        if (assetEntries == null || assetEntries.length == 0) {
            return;
        }

        File targetDir = getFilesDir();
        for (String fileName : assetEntries) {
            String assetPath = "configs/" + fileName;
            String[] possibleDir = assetManager.list(assetPath);
            if (possibleDir != null && possibleDir.length > 0) {
                Log.d(TAG, "Skip config directory entry: " + assetPath);
                continue;
            }

            File targetFile = new File(targetDir, fileName);
            if (targetFile.exists()) {
                Log.d(TAG, "Local config already exists, skip: " + fileName);
                continue;
            }

            Log.i(TAG, "Copying missing config file to local storage: " + fileName);
            // Both streams close through try-with-resources. An IOException stops the loop and
            // reaches onCreate's catch.
            try (InputStream is = assetManager.open(assetPath); OutputStream os = new FileOutputStream(targetFile)) {
                copyStream(is, os);
            }
        }
    }
    
    /**
     * Gives native the files dir as its config directory. On first run it then creates
     * mb_config.txt there from the raw resource; an existing file is kept.
     */
    public void getFilePaths() throws IOException {

        String configPath = this.getFilesDir().toString() + "/mb_config.txt";
        GL2JNILib.setConfigFilePath(this.getFilesDir().toString());

        Log.i(TAG, "getFilesDir = " + this.getFilesDir().toString());
        
        File configFile = new File(configPath);
        if (!configFile.exists()) {

            Log.i(TAG, "config file doesnot exist, ready to create new");

            //复制配置文件默认为mb_config.txt
            InputStream is = getResources().openRawResource(R.raw.mb_config);

            OutputStream os = new FileOutputStream(configPath);

            copyStream(is, os);

            is.close();
            os.close();

        }
    }

    /**
     * Copies until end of stream in 1 KB chunks. The caller opens and closes both streams.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024]; int length;
        while((length=is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
    }

    /**
     * Extract bundled themes from assets/themes to internal storage.
     * If a theme is already present on disk with a manifest.json (e.g. installed
     * from ThemeStore), we keep it as-is.
     *
     * This runs on a background thread because Android assets are stored in the APK
     * (not real files), so we need AssetManager streams to extract them.
     */
    private void initThemes() {
        // A theme folder containing manifest.json is kept. Any other folder with a bundled theme's
        // name is deleted and extracted fresh on every launch, so bundled themes follow the APK's
        // assets. Any failure stops the remaining themes.
        new Thread(() -> {
            try {
                AssetManager am = getAssets();
                String[] themeNames = am.list("themes");
                if (themeNames == null || themeNames.length == 0) return;

                File themesDir = new File(getFilesDir(), "themes");
                if (!themesDir.exists()) themesDir.mkdirs();

                for (String themeName : themeNames) {
                    File targetDir = new File(themesDir, themeName);

                    // If theme is already installed on disk (e.g. installed from ThemeStore),
                    // keep it as-is. Only bundled themes should be overwritten.
                    if (targetDir.exists()) {
                        File manifest = new File(targetDir, "manifest.json");
                        if (manifest.exists()) {
                            Log.i(TAG, "initThemes: skipping server-installed theme " + themeName);
                            continue;
                        }

                        // Remove the existing bundled theme dir before re-extracting.
                        deleteRecursively(targetDir);
                        Log.i(TAG, "initThemes: removed existing theme dir " + targetDir.getAbsolutePath());
                    }

                    // Recursively extract from assets to internal storage.
                    copyAssetDir(am, "themes/" + themeName, targetDir);
                    Log.i(TAG, "initThemes: ready  " + themeName);
                }

                // Restore the user's active theme selection in native.
                SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
                // Here an unset preference reads as empty and restores nothing, while onCreate and
                // onResume treat it as "default".
                String active = prefs.getString("active_theme", "");
                if (!active.isEmpty()) {
                    File activeDir = new File(themesDir, active);
                    // The path is sent only when the folder exists, and on the UI thread once
                    // extraction has finished.
                    if (activeDir.isDirectory()) {
                        String path = activeDir.getAbsolutePath();
                        // Apply on the main thread.
                        runOnUiThread(() -> {
                            GL2JNILib.nativeSetActiveTheme(path);
                            Log.i(TAG, "initThemes: restored active theme '" + active + "' → " + path);
                        });
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "initThemes failed", e);
            }
        }, "ThemeInit").start();
    }

    /**
     * Recursively copy a directory tree from assets to the filesystem.
     */
    private void copyAssetDir(AssetManager am, String assetPath, File targetDir)
            throws IOException {
        // AssetManager.list returns no entries for a file, so an empty list is treated as one.
        // targetDir is then the destination file itself, and an existing one is left alone.
        String[] entries = am.list(assetPath);
        if (entries == null || entries.length == 0) {
            // Not a directory — just copy the file, but skip if it already exists.
            if (!targetDir.exists()) {
                targetDir.getParentFile().mkdirs();
                try
                (InputStream is = am.open(assetPath);
                OutputStream os = new FileOutputStream(targetDir)) {
                    copyStream(is, os);
                }
            }
            return;
        }
        if (!targetDir.exists())
            targetDir.mkdirs();
        // Recurses with matching asset and disk paths, for example themes/x/tex/a.png to
        // files/themes/x/tex/a.png.
        for (String entry : entries) {
            copyAssetDir(am, assetPath + "/" + entry,
                    new File(targetDir, entry));
        }
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory. Entries that
     * cannot be deleted are logged and the walk continues.
     */
    private void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursively(k);
        }
        if (!f.delete()) {
            Log.w(TAG, "deleteRecursively failed to delete " + f.getAbsolutePath());
        }
    }

    /**
     * Apply the chosen theme and notify native code.
     *
     * @param themeId  directory name, e.g. "default"
     */
    public void setActiveTheme(String themeId) {
        // Persist selection
        getSharedPreferences("theme_prefs", MODE_PRIVATE)
                .edit()
                .putString("active_theme", themeId)
                .apply();

        // Resolve file-system path for native
        boolean useAssets = (themeId == null || themeId.isEmpty());

        // The preference is written before native is told. A non-empty id maps to
        // files/themes/<id> whether or not that folder exists yet; null or empty resets native to
        // the built-in assets.
        if (!useAssets) {
            File themeDir = new File(new File(getFilesDir(), "themes"), themeId);
            GL2JNILib.nativeSetActiveTheme(themeDir.getAbsolutePath());
            Log.i(TAG, "setActiveTheme: '" + themeId + "' → " + themeDir.getAbsolutePath());
        } else {
            // Pass empty string → reset to built-in assets
            GL2JNILib.nativeSetActiveTheme("");
            Log.i(TAG, "setActiveTheme: reset to built-in assets");
        }
    }

    /** Open the theme store */
    public void openThemeStore() {
        startActivity(new Intent(this, ThemeStoreActivity.class));
    }

    /**
     * doInBackground runs on a worker thread and loads the app list once per process.
     * onPostExecute runs on the UI thread even when loading was skipped.
     */
    private class LoadingAppTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String ...params) {
            // Raises the worker thread's priority for the duration of the load.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            if(!appLoaded) {
                Log.d(TAG, "loading app infos...");
                long start = System.nanoTime();
                mAppsDataSource.loadApps();
                long end = System.nanoTime();
                // Nanoseconds to milliseconds: 250,000,000 ns / 1,000,000 = 250 ms.
                long spent = (end - start) / (1000 * 1000);
                Log.d(TAG, "loading app infos took " + spent + "ms");
                // The list goes to native before appLoaded is set. An instance created before that
                // point sees appLoaded false and runs its own load.
                GL2JNILib.initAppList(mAppsDataSource.getAppItems());
                appLoaded = true;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, "loading app finished");
            
            // Snapshot the installed package list for diff-based change detection
            snapshotInstalledPackages();

            // No prompt for a finishing Activity, since its window cannot host a new dialog.
            if (!isFinishing()) {
                ensureDefaultLauncherOrPrompt();
            }
        }
    }
}
