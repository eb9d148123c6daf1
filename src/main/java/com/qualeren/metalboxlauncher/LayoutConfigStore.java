/*
 * The launcher's layout settings: stored in layout_prefs and mirrored in files/layout.cfg (copied
 * from assets/configs at first start) as key=value lines for the native side.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

public final class LayoutConfigStore {
    private static final String TAG = "LayoutConfigStore";
    private static final String PREFS = "layout_prefs";
    private static final String FILE = "layout.cfg";

    public static final class Values {
        public int iconsPerRow = 4;
        public int iconsPerPage = 20;
        public float iconSize;
        public float dockIconSize;
        public boolean sceneRotationAnimation = true;
    }

    private LayoutConfigStore() {
    }

    /** Stored values win; on a fresh install the file's values are taken into layout_prefs. */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.contains("iconsPerRow")) {
            writeFile(context, load(context));
            return;
        }
        Values values = load(context);
        File file = new File(context.getFilesDir(), FILE);
        if (file.isFile()) {
            Properties p = new Properties();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                p.load(reader);
                values.iconsPerRow = Integer.parseInt(p.getProperty("iconsPerRow", String.valueOf(values.iconsPerRow)).trim());
                values.iconsPerPage = Integer.parseInt(p.getProperty("iconsPerPage", String.valueOf(values.iconsPerPage)).trim());
                values.iconSize = Float.parseFloat(p.getProperty("iconSize", String.valueOf(values.iconSize)).trim());
                values.dockIconSize = Float.parseFloat(p.getProperty("dockIconSize", String.valueOf(values.iconSize)).trim());
                values.sceneRotationAnimation = !"0".equals(p.getProperty("sceneRotationAnimation", "1").trim());
            } catch (IOException | NumberFormatException e) {
                Log.w(TAG, "Unreadable " + file + ", using defaults", e);
                values = load(context);
            }
        }
        persist(context, values);
    }

    public static Values load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Values values = new Values();
        float defaultSize = defaultIconSize(context);
        values.iconsPerRow = prefs.getInt("iconsPerRow", values.iconsPerRow);
        values.iconsPerPage = prefs.getInt("iconsPerPage", values.iconsPerPage);
        values.iconSize = prefs.getFloat("iconSize", defaultSize);
        values.dockIconSize = prefs.getFloat("dockIconSize", values.iconSize);
        values.sceneRotationAnimation = prefs.getBoolean("sceneRotationAnimation", values.sceneRotationAnimation);
        return values;
    }

    public static void persist(Context context, Values values) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("iconsPerRow", values.iconsPerRow)
                .putInt("iconsPerPage", values.iconsPerPage)
                .putFloat("iconSize", values.iconSize)
                .putFloat("dockIconSize", values.dockIconSize)
                .putBoolean("sceneRotationAnimation", values.sceneRotationAnimation)
                .commit();
        writeFile(context, values);
    }

    /** Columns are the icons per row, rows the rows of one page. */
    public static void applyToNative(Values values) {
        GL2JNILib.nativeSetDesktopLayout(values.iconsPerRow, values.iconsPerPage / values.iconsPerRow,
                values.iconSize, values.dockIconSize);
        GL2JNILib.nativeSetSceneRotationAnimation(values.sceneRotationAnimation);
    }

    /** A fifth of the screen's shorter side, at least 60 px. */
    public static float defaultIconSize(Context context) {
        return Math.max(60f, shortSide(context) / 5f);
    }

    /** Half of the screen's shorter side, never below the default. */
    public static float maxIconSize(Context context) {
        return Math.max(defaultIconSize(context), shortSide(context) / 2f);
    }

    private static int shortSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static void writeFile(Context context, Values values) {
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), FILE))) {
            writer.write("iconsPerRow=" + values.iconsPerRow + "\niconsPerPage=" + values.iconsPerPage
                    + "\niconSize=" + values.iconSize + "\ndockIconSize=" + values.dockIconSize
                    + "\nsceneRotationAnimation=" + (values.sceneRotationAnimation ? 1 : 0) + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + FILE, e);
        }
    }
}
