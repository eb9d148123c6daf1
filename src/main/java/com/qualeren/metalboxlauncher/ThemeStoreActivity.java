/*
 * Shows a scrollable list of theme cards built from the list that ThemeApiClient fetches, and
 * downloads, unpacks and activates a chosen theme. onCreate reads the saved active theme id from
 * theme_prefs. loadThemeList then fetches the list, caches it in cachedThemes and has rebuildCards
 * create one card per theme. Each card checks whether filesDir/themes/<id> exists and reads its
 * manifest version, which decides between a single download button and an apply-plus-re-download
 * row. A download goes from fetchDownloadInfo to downloadFile into cacheDir, then to
 * extractAndApply on a worker thread, which posts applyTheme back to the UI thread. applyTheme
 * saves the id, bumps a revision counter, passes the theme path to the native side and rebuilds
 * every card so badges and buttons match the new active theme.
 */
package com.qualeren.metalboxlauncher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Theme Store — fetches available themes from the backend, displays them in
 * cards, and lets users download or re-download themes directly onto the device.
 *
 * <p>Storage layout:
 * <pre>
 *   filesDir/
 *     themes/
 *       &lt;themeId&gt;/        ← extracted theme directory (manifest.json, ...)
 *   cacheDir/
 *     &lt;themeId&gt;.zip       ← transient download buffer (deleted after extract)
 * </pre>
 */
public class ThemeStoreActivity extends Activity {

    private static final String TAG = "ThemeStoreActivity";

    /** Subdirectory under filesDir for downloaded themes */
    static final String THEMES_SUBDIR = "themes";

    // ── UI views ─────────────────────────────────────────────────────────────

    private ProgressBar  pbLoading;
    private TextView     tvError;
    private ScrollView   svThemes;
    private LinearLayout llThemeList;

    /**
     * Id of the theme treated as active. It is read from theme_prefs in onCreate and replaced by
     * applyTheme. buildThemeCard compares each theme's id against it to pick the badge, the card
     * colour and the apply-button state.
     */
    private String activeThemeId = "";

    /** Cached theme list — filled on load, reused for card rebuilds. */
    private List<ThemeApiClient.ThemeInfo> cachedThemes = null;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_store);

        bindViews();

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setAllCaps(false);
        btnBack.setOnClickListener(v -> finish());

		// The active id must be read before loadThemeList, since the cards built from its result
		// compare against it; a missing key leaves it empty.
		SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        activeThemeId = prefs.getString("active_theme", "");
		GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_COMMON_EVENT, "entering ThemeStoreActivity onCreate with active_theme_id: ", activeThemeId);

        loadThemeList();
    }

	@Override
	protected void onStop() {
		super.onStop();
		GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_COMMON_EVENT, "exiting ThemeStoreActivity onStop with active_theme_id: ", activeThemeId);
	}

    // ── View binding ─────────────────────────────────────────────────────────

    private void bindViews() {
        pbLoading   = findViewById(R.id.pb_loading);
        tvError     = findViewById(R.id.tv_error);
        svThemes    = findViewById(R.id.sv_themes);
        llThemeList = findViewById(R.id.ll_theme_list);
    }

    // ── Load theme list ──────────────────────────────────────────────────────

    private void loadThemeList() {
        showLoading();
        ThemeApiClient.fetchThemeList(new ThemeApiClient.ThemeListCallback() {
            @Override public void onSuccess(List<ThemeApiClient.ThemeInfo> themes) {
                // The fetch completes asynchronously, so once the activity is finishing its views
                // are no longer touched.
                if (isFinishing()) return;
                // Kept so that applyTheme can rebuild the cards without fetching the list again.
                cachedThemes = themes;
                rebuildCards();
                showList();
            }
            @Override public void onError(String message) {
                if (isFinishing()) return;
                Log.e(TAG, "fetchThemeList error: " + message);
                // The failure message and a network hint are both fed into the theme_load_failed
                // format string, and the list stays hidden.
                showError(getString(R.string.theme_load_failed, message, getString(R.string.theme_check_network)));
            }
        });
    }

    // ── Build card view ───────────────────────────────────────────────────────

    /**
     * Build a card View for one theme.
     *
     * <p>The button area has two modes:
     * <ul>
     *   <li>Not downloaded: a single download-and-apply button</li>
     *   <li>Already present: a row with an apply button and a re-download button</li>
     * </ul>
     */
    private View buildThemeCard(final ThemeApiClient.ThemeInfo info) {
        // ── Card container ────────────────────────────────────────────────────
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFF0F3460);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // All sizes go through dp, so margins and padding scale with screen density.
        cardLp.setMargins(0, 0, 0, dp(12));
        card.setLayoutParams(cardLp);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        // ── Row 1: name + price badge + active-theme badge ────────────────────
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvName = new TextView(this);
        tvName.setText(info.name);
        tvName.setTextColor(0xFFFFFFFF);
        tvName.setTextSize(17);
        tvName.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the name take all the horizontal space left over after the
        // price badge and any active badge.
        tvName.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView tvPrice = new TextView(this);
        // A paid price is divided by 100 before formatting, so a stored value of 199 is passed to
        // theme_price as 1.99.
        tvPrice.setText(info.isFree
                ? getString(R.string.theme_free)
                : getString(R.string.theme_price, info.price / 100.0));
        tvPrice.setTextColor(info.isFree ? 0xFF00C853 : 0xFFFFD700);
        tvPrice.setTextSize(13);
        tvPrice.setPadding(dp(8), dp(2), dp(8), dp(2));
        tvPrice.setBackgroundColor(info.isFree ? 0x2200C853 : 0x22FFD700);

        headerRow.addView(tvName);
        headerRow.addView(tvPrice);

        // ── Active-theme badge (shown when this theme is active) ────────────────
        boolean isActive = info.id.equals(activeThemeId);
        // The badge joins the header row after the price, and the whole card switches to a
        // slightly different background shade.
        if (isActive) {
            TextView tvActiveBadge = new TextView(this);
            tvActiveBadge.setText(getString(R.string.theme_active));
            tvActiveBadge.setTextColor(0xFF00E676);
            tvActiveBadge.setTextSize(12);
            tvActiveBadge.setPadding(dp(8), dp(2), dp(8), dp(2));
            tvActiveBadge.setBackgroundColor(0x3300E676);
            LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            aLp.setMargins(dp(6), 0, 0, 0);
            tvActiveBadge.setLayoutParams(aLp);
            headerRow.addView(tvActiveBadge);
            // Add a subtle "applied" indicator on the card
            card.setBackgroundColor(0xFF0F3F60);
        }

        // ── Row 2: description ────────────────────────────────────────────────
        TextView tvDesc = new TextView(this);
        tvDesc.setText(info.description);
        tvDesc.setTextColor(0xFFCCCCCC);
        tvDesc.setTextSize(13);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descLp.setMargins(0, dp(6), 0, 0);
        tvDesc.setLayoutParams(descLp);

        // ── Check if already downloaded & extract local version ──────────────
        File themeDir = new File(new File(getFilesDir(), THEMES_SUBDIR), info.id);
        // A theme counts as downloaded only when its extracted folder exists as a directory; a
        // plain file with that name does not count.
        boolean downloaded = themeDir.exists() && themeDir.isDirectory();
        // localVersion stays null when the theme is not present or its manifest has no readable
        // version.
        String localVersion = downloaded ? getLocalThemeVersion(themeDir) : null;

        // ── Row 3: meta info (version + size + downloads) ────────────────
        TextView tvMeta = new TextView(this);
        // The installed version is shown in preference to the backend's, so an older local copy
        // displays its own number.
        String versionDisplay = localVersion != null ? localVersion : info.version;
        tvMeta.setText(getString(R.string.theme_metadata, versionDisplay, formatBytes(info.sizeBytes), info.downloadCount));
        tvMeta.setTextColor(0xFF888888);
        tvMeta.setTextSize(12);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        metaLp.setMargins(0, dp(4), 0, dp(10));
        tvMeta.setLayoutParams(metaLp);

        // ── Update available badge ───────────────────────────────────────
        boolean hasUpdate = localVersion != null && isVersionOlder(localVersion, info.version);
        // An update is flagged only when a local version was read and isVersionOlder ranks it
        // below the backend version, e.g. local 1.2 against remote 1.10.
        if (hasUpdate) {
            LinearLayout updateRow = new LinearLayout(this);
            updateRow.setOrientation(LinearLayout.HORIZONTAL);
            updateRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView tvUpdateBadge = new TextView(this);
            tvUpdateBadge.setText(getString(R.string.theme_update_available));
            tvUpdateBadge.setTextColor(0xFFFFB74D);
            tvUpdateBadge.setTextSize(12);
            tvUpdateBadge.setPadding(dp(8), dp(2), dp(8), dp(2));
            tvUpdateBadge.setBackgroundColor(0x33FFB74D);
            LinearLayout.LayoutParams upLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            upLp.setMargins(0, 0, 0, 0);
            tvUpdateBadge.setLayoutParams(upLp);
            TextView tvUpTo = new TextView(this);
            tvUpTo.setText(getString(R.string.theme_update_hint, info.version));
            tvUpTo.setTextColor(0xFFFFB74D);
            tvUpTo.setTextSize(11);
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tLp.setMargins(dp(8), 0, 0, 0);
            tvUpTo.setLayoutParams(tLp);
            updateRow.addView(tvUpdateBadge);
            updateRow.addView(tvUpTo);
            LinearLayout.LayoutParams urLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            urLp.setMargins(0, 0, 0, dp(8));
            updateRow.setLayoutParams(urLp);
            // The header, description and meta rows are added later inside the button branches, so
            // this update row ends up at the top of the card.
            card.addView(updateRow);
        }

        // ── Progress bar (hidden initially) ───────────────────────────────────
        ProgressBar pb = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setProgress(0);
        // The bar stays hidden until startDownload receives a download URL; resetButton and
        // extractAndApply hide it again.
        pb.setVisibility(View.GONE);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6));
        pbLp.setMargins(0, 0, 0, dp(8));
        pb.setLayoutParams(pbLp);

        // ── Download / Apply button ───────────────────────────────────────────
        if (downloaded) {
            // Layout: [apply]  [re-download]
            LinearLayout btnRow = new LinearLayout(this);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);

            // Apply button (filled accent colour)
            final Button btnApply = new Button(this);
            btnApply.setAllCaps(false);
            btnApply.setText(isActive ? getString(R.string.theme_applied) : getString(R.string.theme_apply));
            // For the active theme the apply button is disabled and greyed, so it cannot be
            // pressed again.
            btnApply.setEnabled(!isActive);
            btnApply.setTextColor(0xFFFFFFFF);
            btnApply.setBackgroundColor(isActive ? 0xFF444444 : 0xFF00C853);
            LinearLayout.LayoutParams applyLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            applyLp.setMargins(0, 0, dp(6), 0);
            btnApply.setLayoutParams(applyLp);
            btnApply.setOnClickListener(v -> {
                // themeDir is the folder checked above. applyTheme rebuilds every card from
                // cachedThemes, and the lines after it then update this button and show a toast
                // with the theme id.
                applyTheme(info.id, themeDir.getAbsolutePath());
                btnApply.setText(getString(R.string.theme_applied));
                btnApply.setEnabled(false);
                btnApply.setBackgroundColor(0xFF444444);
                toast(getString(R.string.theme_applied_toast, info.id));
            });

            // Re-download button (accent colour)
            final Button btnRedownload = new Button(this);
            btnRedownload.setAllCaps(false);
            btnRedownload.setText(getString(R.string.theme_redownload));
            btnRedownload.setTextColor(0xFFFFFFFF);
            btnRedownload.setBackgroundColor(0xFFE94560);
            LinearLayout.LayoutParams redownloadLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            btnRedownload.setLayoutParams(redownloadLp);
            btnRedownload.setOnClickListener(v -> {
                GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_THEME_REDOWNLOADED, "theme_id", info.id);
                // Re-downloading reuses the full flow. extractAndApply deletes the existing folder
                // before unpacking, so the new archive replaces the old files instead of merging
                // with them.
                startDownload(info, pb, btnRedownload);
            });

            btnRow.addView(btnApply);
            btnRow.addView(btnRedownload);

            // The order of these calls fixes the on-screen order: header, description, meta,
            // progress bar, buttons.
            card.addView(headerRow);
            card.addView(tvDesc);
            card.addView(tvMeta);
            card.addView(pb);
            card.addView(btnRow);
        } else {
            // Single download-and-apply button
            Button btnDownload = new Button(this);
            btnDownload.setAllCaps(false);
            btnDownload.setText(getString(R.string.theme_download_and_apply));
            btnDownload.setTextColor(0xFFFFFFFF);
            btnDownload.setBackgroundColor(0xFFE94560);
            btnDownload.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // startDownload disables this button and uses its text as the status line for each
            // stage of the download.
            btnDownload.setOnClickListener(v ->
                    startDownload(info, pb, btnDownload));

            card.addView(headerRow);
            card.addView(tvDesc);
            card.addView(tvMeta);
            card.addView(pb);
            card.addView(btnDownload);
        }

        return card;
    }

    // ── Download flow ────────────────────────────────────────────────────────

    /**
     * Full download-and-apply flow for a single theme:
     * <ol>
     *   <li>Get a download URL from the backend.</li>
     *   <li>Download the ZIP to cacheDir.</li>
     *   <li>Extract to {@code filesDir/themes/<themeId>/}.</li>
     *   <li>Delete the ZIP, call {@code nativeSetActiveTheme} + {@code nativeReloadActiveTheme}.</li>
     * </ol>
     */
    private void startDownload(final ThemeApiClient.ThemeInfo info,
                               final ProgressBar pb,
                               final Button btn) {
        // Disabling the button first blocks repeated taps while the request is pending.
        btn.setEnabled(false);
        btn.setText(getString(R.string.theme_getting_download_url));

        ThemeApiClient.fetchDownloadInfo(info.id,
                new ThemeApiClient.DownloadInfoCallback() {
            @Override public void onSuccess(final ThemeApiClient.DownloadInfo dlInfo) {
                // Each callback returns early once the activity is finishing, so no views are
                // updated after that point.
                if (isFinishing()) return;
                btn.setText(getString(R.string.theme_downloading));
                pb.setVisibility(View.VISIBLE);

                // Download ZIP to cacheDir
                File themesDir = new File(getFilesDir(), THEMES_SUBDIR);
                // Makes sure the parent themes folder exists before extraction writes into it.
                if (!themesDir.exists()) themesDir.mkdirs();
                // The archive is named after the theme id in cacheDir, so a second download of the
                // same theme overwrites the earlier file.
                File zipFile = new File(getCacheDir(), info.id + ".zip");

                Log.i(TAG, "Downloading theme from URL: " + dlInfo.downloadUrl);
                ThemeApiClient.downloadFile(dlInfo.downloadUrl, zipFile,
                        progress -> {
                            // The reported value is written straight to the bar, whose maximum is
                            // 100, and into the button label.
                            pb.setProgress(progress);
                            btn.setText(getString(R.string.theme_downloading_progress, progress));
                        },
                        new ThemeApiClient.CompletionListener() {
                            @Override public void onComplete(File localZip) {
                                if (isFinishing()) return;
                                btn.setText(getString(R.string.theme_extracting));
                                // The button stays disabled through extraction. extractAndApply
                                // then either applies the theme or calls resetButton on failure.
                                extractAndApply(info.id, localZip, themesDir, pb, btn);
                            }
                            @Override public void onError(String msg) {
                                if (isFinishing()) return;
                                Log.e(TAG, "download error: " + msg);
                                // resetButton re-enables the button, relabels it with the
                                // download-and-apply text and hides the bar.
                                resetButton(btn, pb);
                                toast(getString(R.string.theme_download_failed, msg));
                            }
                        });
            }

            @Override public void onError(String message) {
                if (isFinishing()) return;
                Log.e(TAG, "fetchDownloadInfo error: " + message);
                resetButton(btn, pb);
                toast(getString(R.string.theme_download_url_failed, message));
            }
        });
    }

    /** Extract ZIP → themes/<id>/, then apply the extracted theme. */
    private void extractAndApply(final String themeId,
                                 final File    zipFile,
                                 final File    themesDir,
                                 final ProgressBar pb,
                                 final Button  btn) {
        // Unpacking runs on a separate thread named ThemeExtract, which keeps file I/O off the UI
        // thread; every view update is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                File destDir = new File(themesDir, themeId);
                // Any earlier copy is removed first, so files dropped from a newer archive do not
                // stay behind.
                if (destDir.exists()) deleteRecursively(destDir);
                destDir.mkdirs();

                // Entries may be nested under a top-level "<themeId>/" folder; strip it
                String prefix = themeId + "/";
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                    ZipEntry entry;
                    byte[] buf = new byte[8192];
                    while ((entry = zis.getNextEntry()) != null) {
                        String rel = entry.getName();
                        // With id neon, the entry neon/manifest.json becomes manifest.json, and
                        // the bare folder entry neon/ becomes empty and is skipped by the next
                        // check. Entries without the prefix keep their full relative name.
                        if (rel.startsWith(prefix)) rel = rel.substring(prefix.length());
                        if (rel.isEmpty()) { zis.closeEntry(); continue; }

                        // safeDestFile returns null for names that would resolve outside destDir,
                        // such as ../x, and those entries are skipped.
                        File dest = safeDestFile(destDir, rel);
                        if (dest == null) { zis.closeEntry(); continue; }

                        if (entry.isDirectory()) {
                            dest.mkdirs();
                        } else {
                            // Parent folders are created here because an archive may list a file
                            // before its directory entry, or without one.
                            dest.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(dest)) {
                                int n;
                                // Reading from zis returns -1 at the end of the current entry, not
                                // the end of the archive, so each file receives only its own
                                // bytes.
                                while ((n = zis.read(buf)) != -1)
                                    fos.write(buf, 0, n);
                            }
                        }
                        zis.closeEntry();
                    }
                }

                // The archive is deleted only after a successful extraction; on failure it is left
                // in cacheDir.
                zipFile.delete(); // clean up cache

                final String themePath = destDir.getAbsolutePath();
                runOnUiThread(() -> {
                    pb.setVisibility(View.GONE); // hide here to cover download + extract
                    applyTheme(themeId, themePath);
                    toast(getString(R.string.theme_apply_success, themeId));
                });
            } catch (final Exception e) {
                Log.e(TAG, "extract error", e);
                // On any failure the partly written folder is removed, so buildThemeCard does not
                // treat the theme as downloaded.
                File destDir = new File(themesDir, themeId);
                deleteRecursively(destDir);
                runOnUiThread(() -> {
                    resetButton(btn, pb);
                    toast(getString(R.string.theme_extract_failed, e.getMessage()));
                });
            }
        }, "ThemeExtract").start();
    }

    /** Persist active theme and notify the native renderer to reload it. */
    private void applyTheme(String themeId, String themePath) {
        // The field is updated first so that the rebuildCards call at the end marks this theme as
        // active.
        activeThemeId = themeId;
		GL2JNILib.nativeTrackAnalyticsEvent(GL2JNILib.ANALYTICS_THEME_APPLIED, "theme_id", themeId);
        SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        // Bump the content revision on every apply
        long nextRev = prefs.getLong("theme_content_rev", 0) + 1;
        // A missing counter is read as 0, so the first apply stores 1 and the next stores 2.
        // apply() writes the preferences asynchronously.
        prefs.edit()
             .putString("active_theme", themeId)
             .putLong("theme_content_rev", nextRev)
             .apply();
        // The native side receives the absolute path of the extracted folder and is then asked to
        // reload; both calls come after the preferences are saved.
        GL2JNILib.nativeSetActiveTheme(themePath);
        GL2JNILib.nativeReloadActiveTheme();
        Log.i(TAG, "applyTheme: '" + themeId + "' → " + themePath);
        rebuildCards(); // refresh UI so the active-theme state of each card is current
    }

    /** Rebuild all theme cards from the cached list (used after load and apply). */
    private void rebuildCards() {
        // Does nothing before the list has loaded or while the activity is finishing.
        if (cachedThemes == null || isFinishing()) return;
        // Old cards are removed first, so each call leaves exactly one card per cached theme, in
        // list order.
        llThemeList.removeAllViews();
        for (ThemeApiClient.ThemeInfo t : cachedThemes)
            llThemeList.addView(buildThemeCard(t));
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    /** Resolves an entry inside baseDir; returns null if it would escape it. */
    private static File safeDestFile(File baseDir, String entryName) throws IOException {
        // Comparing canonical paths resolves .. segments and symbolic links. For example, base
        // /data/x/neon/ with entry ../other resolves to /data/x/other, which lacks the prefix and
        // is rejected.
        File dest = new File(baseDir, entryName);
        // Appending the separator stops a sibling such as neon2 from passing as inside neon. It
        // also rejects a name that resolves to baseDir itself.
        String base = baseDir.getCanonicalPath() + File.separator;
        if (!dest.getCanonicalPath().startsWith(base)) {
            Log.w(TAG, "Blocked path traversal: " + entryName);
            return null;
        }
        return dest;
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete fails on a
     * non-empty directory. A null listing is skipped, and the result of the final delete is
     * ignored.
     */
    private void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) { File[] c = f.listFiles(); if (c != null) for (File cc : c) deleteRecursively(cc); }
        f.delete();
    }

    /**
     * Whichever button is passed, it gets the download-and-apply label, and the bar goes back to
     * hidden at zero.
     */
    private void resetButton(Button btn, ProgressBar pb) {
        btn.setEnabled(true);
        btn.setText(getString(R.string.theme_download_and_apply));
        pb.setVisibility(View.GONE);
        pb.setProgress(0);
    }

    private void toast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts density-independent units to pixels. With density 2.0, dp(12) gives 24; rounding
     * keeps fractional densities to whole pixels, e.g. 1.5 times 6 gives 9.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses binary units. 1023 stays in bytes, 1536 falls in the kilobyte branch as 1.5, and
     * 3145728 reaches the megabyte format as 3.0.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return getString(R.string.theme_size_bytes, bytes);
        if (bytes < 1024 * 1024) return getString(R.string.theme_size_kilobytes, bytes / 1024.0);
        return getString(R.string.theme_size_megabytes, bytes / (1024.0 * 1024));
    }

    // ── UI state helpers ──────────────────────────────────────────────────────

    private void showLoading() {
        // Each of these three helpers leaves exactly one of the spinner, the error text and the
        // theme list visible.
        pbLoading.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);
        svThemes.setVisibility(View.GONE);
    }

    private void showList() {
        pbLoading.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
        svThemes.setVisibility(View.VISIBLE);
    }

    private void showError(String msg) {
        pbLoading.setVisibility(View.GONE);
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
        svThemes.setVisibility(View.GONE);
    }

    // ── Version comparison logic ─────────────────────────────────────────────

    private String getLocalThemeVersion(File themeDir) {
        // Returns null when manifest.json is missing, cannot be read or parsed, or has no version
        // key. buildThemeCard then shows the backend version and no update badge.
        try {
            File manifestFile = new File(themeDir, "manifest.json");
            if (!manifestFile.exists()) return null;
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[1024];
            int n;
            try (java.io.InputStream is = new FileInputStream(manifestFile)) {
                while ((n = is.read(buf)) != -1) sb.append(new String(buf, 0, n, "UTF-8"));
            }
            JSONObject json = new JSONObject(sb.toString());
            return json.optString("version", null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read local theme version", e);
            return null;
        }
    }

    /**
     * Compares dot-separated parts as numbers from the left and treats missing parts of the
     * shorter version as zero. 1.2 against 1.10 compares 2 with 10 and returns true, while 1.0
     * against 1 is equal and returns false.
     */
    private boolean isVersionOlder(String localVersion, String remoteVersion) {
        try {
            String[] local = localVersion.split("\\.");
            String[] remote = remoteVersion.split("\\.");
            int maxLen = Math.max(local.length, remote.length);
            for (int i = 0; i < maxLen; i++) {
                // Each non-digit character is replaced by 0 before parsing, so a part such as 2b
                // becomes 20.
                int lVal = i < local.length ? Integer.parseInt(local[i].replaceAll("\\D", "0")) : 0;
                int rVal = i < remote.length ? Integer.parseInt(remote[i].replaceAll("\\D", "0")) : 0;
                if (lVal < rVal) return true;
                if (lVal > rVal) return false;
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Failed to compare versions: " + localVersion + " vs " + remoteVersion, e);
            // Any parse failure, such as an empty part from 1..2 or a number too large for int, is
            // logged and reported as not older, so no update badge appears.
            return false;
        }
    }
}
