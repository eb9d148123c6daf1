/*
 * Supplies the launcher's app list from bundled assets. loadApps parses the catalog and builds one
 * AppItem for each entry whose icon decodes. It keeps the catalog list and the item list aligned
 * by index, then reports the count through GL2JNILib.deliverDataSize. reloadLocalizedAppLabels
 * relies on that alignment to replace names and name bitmaps in place and hand each item back to
 * GL2JNILib. Without a prior setContext, loadApps reports zero items and the label reload returns
 * at once.
 */
package com.qualeren.metalboxlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Demo-flavor {@link AppsDataSource} that loads a fixed catalog of apps from
 * {@code assets/demo_apps/} instead of scanning the installed package list.
 *
 * <p>It parses {@code catalog.cfg}, decodes the icon images and builds
 * {@link AppItem}s.
 *
 * <p>Localization is language-only: {@code name_en} for non-Chinese locales,
 * {@code name_zh} for {@code zh*} locales.
 *
 * <p>Live APIs ({@link #addAppItem}/{@link #removeAppItem}/{@link #updateAppItem})
 * are unsupported in the demo build and are no-ops that return {@code false}.
 */
public class DemoAppsDataSource extends AppsDataSource {
    private static final String TAG = "DemoAppsDataSource";

    static final String ASSET_DIR = "demo_apps";
    static final String CATALOG_FILE = "catalog.cfg";
    /** Default arrangement asset, copied to the app's files dir by {@link #installDemoLayout}. */
    static final String LAYOUT_FILE = "layout.cfg";

    public static void installDemoLayout(Context context) {
        if (context == null) return;
        // FileOutputStream without append truncates, so each call overwrites any existing
        // layout.cfg.
        File dst = new File(context.getFilesDir(), LAYOUT_FILE);
        try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + LAYOUT_FILE);
             OutputStream out = new FileOutputStream(dst)) {
            // Copies in 4 KB chunks until read returns -1.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            Log.i(TAG, "Installed demo layout.cfg -> " + dst.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Failed to install demo layout.cfg", e);
        }
    }

    /**
     * Index-aligned with getAppItems(): holds only entries whose item was built.
     */
    private final List<DemoCatalog.Entry> catalog = new ArrayList<>();
    /**
     * Null until setContext is called; both loadApps and reloadLocalizedAppLabels read it.
     */
    private Context demoContext;

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        this.demoContext = context;
    }

    @Override
    public void loadApps() {
        // Both lists are cleared first, so a repeated load rebuilds them rather than appending.
        catalog.clear();
        ArrayList<AppItem> appItems = getAppItems();
        appItems.clear();

        Context context = demoContext;
        if (context == null) {
            Log.e(TAG, "loadApps: context is null");
            // A size of zero is still delivered, so a load without a context still reports a
            // count.
            GL2JNILib.deliverDataSize(0);
            return;
        }

        // A missing or unreadable catalog makes readAssetText return "", which parses to no
        // entries, so zero items are delivered.
        List<DemoCatalog.Entry> entries = DemoCatalog.parse(readAssetText(context, ASSET_DIR + "/" + CATALOG_FILE));
        boolean chinese = isChinese(context);

        for (DemoCatalog.Entry entry : entries) {
            AppItem item = buildItem(context, entry, chinese);
            if (item == null) {
                continue; // skipped (missing icon); warning already logged
            }
            // Record only entries whose item was built, so catalog[i] always
            // pairs with appItems[i] for label reload.
            catalog.add(entry);
            appItems.add(item);
        }

        Log.i(TAG, "loadApps finished, demo catalog size=" + appItems.size());
        GL2JNILib.deliverDataSize(appItems.size());
    }

    @Override
    public boolean addAppItem(String packageName) {
        // Returning false reports that nothing was changed.
        Log.i(TAG, "demo build ignores addAppItem(" + packageName + ")");
        return false;
    }

    @Override
    public boolean removeAppItem(String packageName) {
        Log.i(TAG, "demo build ignores removeAppItem(" + packageName + ")");
        return false;
    }

    @Override
    public boolean updateAppItem(String packageName) {
        Log.i(TAG, "demo build ignores live updateAppItem(" + packageName + ")");
        return false;
    }

    /**
     * Re-renders the app name bitmaps with EN/ZH names from the bundled catalog.
     */
    @Override
    public void reloadLocalizedAppLabels() {
        Context context = demoContext;
        if (context == null) return;
        boolean chinese = isChinese(context);
        ArrayList<AppItem> appItems = getAppItems();
        Log.i(TAG, "Reloading demo labels, chinese=" + chinese + " count=" + appItems.size());
        // Bounded by both sizes, so a length mismatch cannot index past either list.
        for (int i = 0; i < appItems.size() && i < catalog.size(); i++) {
            AppItem item = appItems.get(i);
            final DemoCatalog.Entry entry = catalog.get(i);
            if (item == null || entry == null) {
                continue;
            }
            item.appName = entry.displayName(chinese);
            // releaseBitmapForAppName
            if (item.bitmapForAppName != null && !item.bitmapForAppName.isRecycled()) {
                // The old name bitmap is recycled to free its pixels before being replaced; an
                // already-recycled one is skipped.
                item.bitmapForAppName.recycle();
            }
            // createBitmapForAppName
            item.bitmapForAppName = createFontBitmap(item.appName);
            // Hands the updated item to GL2JNILib with its package name.
            GL2JNILib.updateAppItem(item.packageName, item);
        }
    }

    private AppItem buildItem(Context context, DemoCatalog.Entry entry, boolean chinese) {
        Bitmap bitmap = decodeAssetBitmap(context, ASSET_DIR + "/" + entry.iconFile);
        if (bitmap == null) {
            Log.w(TAG, "skip catalog entry " + entry.id + ": missing icon " + entry.iconFile);
            return null;
        }
        AppItem item = new AppItem();
        item.packageName = entry.packageName;
        item.className = entry.className;
        item.appName = entry.displayName(chinese);
        item.bitmap = bitmap;
        item.bitmapForAppName = createFontBitmap(item.appName);
        // Fixed install time for demo entries.
        item.installTime = 0L;
        // Launches the activity in its own task and resets that task if it is relaunched from the
        // launcher.
        item.intent = setActivity(new ComponentName(entry.packageName, entry.className),
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return item;
    }

    static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return false;
        }
        String language = locale.getLanguage();
        // Lowercasing with Locale.ROOT makes "zh" and "ZH" both match, so Chinese variants return
        // true while "en" returns false.
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("zh");
    }

    static String readAssetText(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with '\n' and get no trailing newline; readLine already strips
                // any '\r\n' endings.
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "readAssetText failed: " + path + " " + e.getMessage());
            // Failure yields "" rather than an exception, which parse turns into an empty list.
            return "";
        }
        return sb.toString();
    }

    static Bitmap decodeAssetBitmap(Context context, String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turning off density scaling keeps the icon at its stored pixel size; ARGB_8888 keeps
        // full colour and alpha.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = context.getAssets().open(path)) {
            // decodeStream returns null for data it cannot decode, and buildItem then skips the
            // entry just as for a missing file.
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            Log.e(TAG, "decodeAssetBitmap failed: " + path, e);
            return null;
        }
    }
}
