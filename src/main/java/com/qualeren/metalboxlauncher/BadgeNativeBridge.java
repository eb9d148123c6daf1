/*
 * Keeps a per-package cache of notification badge counts and forwards changes to native code
 * through GL2JNILib, either clearing a package's badge or sending a freshly drawn 64x64 bitmap
 * that shows the count. Every public entry point only queues a task on one low-priority background
 * thread, so updates run one at a time in submission order. onBadgeCountChanged handles a single
 * count, updateFromNotifications recomputes all counts from a notification list and diffs them
 * against the cache, repushAllBadges resends cached positive counts, and clearAll empties the
 * cache and clears each package natively. Each bitmap is recycled right after the native call that
 * receives it.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridges Android notification badge counts to the native renderer.
 * This class pushes rasterized Bitmaps and clear signals via JNI.
 */
public class BadgeNativeBridge {

    private static final String TAG = "BadgeNativeBridge";
    private static final int BADGE_TEX_SIZE = 64;

    /**
     * A single worker thread serializes all badge tasks, so the read-compare-write on the cache
     * inside one task is never interleaved with another task.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BadgePush");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Individual calls are synchronized by the wrapper, but copying the map iterates it, so every
     * copy below also holds the map's own lock.
     */
    private static final Map<String, Integer> sBadgeCounts =
            Collections.synchronizedMap(new HashMap<>());

    public static void onBadgeCountChanged(Context context, String packageName, int count) {
        executor.submit(() -> {
            try {
                Integer previous = sBadgeCounts.get(packageName);
                // Skips unchanged counts. An unknown package with count 0 still passes, which
                // sends a clear and stores 0.
                if (previous != null && previous == count) return;
                sBadgeCounts.put(packageName, count);
                if (count <= 0) {
                    GL2JNILib.nativeClearBadgeForPackage(packageName);
                    Log.d(TAG, "Cleared badge for " + packageName);
                } else {
                    Bitmap bmp = renderBadgeBitmap(count);
                    if (bmp != null) {
                        GL2JNILib.nativeSetBadgeForPackage(packageName, count, bmp);
                        bmp.recycle();
                        Log.d(TAG, "Pushed badge for " + packageName + " count=" + count);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error pushing badge for " + packageName, e);
            }
        });
    }

    /** Re-push all cached positive counts to the native side. */
    public static void repushAllBadges() {
        executor.submit(() -> {
            HashMap<String, Integer> snapshot;
            synchronized (sBadgeCounts) {
                snapshot = new HashMap<>(sBadgeCounts);
            }
            for (Map.Entry<String, Integer> entry : snapshot.entrySet()) {
                int count = entry.getValue();
                // Clears store 0 rather than removing the key, so zero entries can sit in the
                // cache and are skipped here.
                if (count <= 0) continue;
                try {
                    Bitmap bmp = renderBadgeBitmap(count);
                    if (bmp != null) {
                        GL2JNILib.nativeSetBadgeForPackage(entry.getKey(), count, bmp);
                        bmp.recycle();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error repushing badge for " + entry.getKey(), e);
                }
            }
            Log.d(TAG, "Repushed badges for " + snapshot.size() + " packages");
        });
    }

    /** Remove all active badges. */
    public static void clearAll() {
        executor.submit(() -> {
            HashMap<String, Integer> snapshot;
            synchronized (sBadgeCounts) {
                snapshot = new HashMap<>(sBadgeCounts);
                // Copying and clearing under the same lock means no update can slip in between and
                // be lost without a native clear.
                sBadgeCounts.clear();
            }
            for (String pkg : snapshot.keySet()) {
                try { GL2JNILib.nativeClearBadgeForPackage(pkg); }
                catch (Exception e) { Log.e(TAG, "Error clearing badge for " + pkg, e); }
            }
        });
    }

    /** Rebuild all badges from current status bar notifications. */
    public static void updateFromNotifications(Context context, StatusBarNotification[] notifications) {
        executor.submit(() -> {
            Map<String, Integer> counts = new HashMap<>();
            if (notifications != null) {
                for (StatusBarNotification sbn : notifications) {
                    if (sbn == null) continue;
                    String pkg = sbn.getPackageName();
                    // Ongoing notifications are not counted, so a package with only ongoing ones
                    // ends with no entry and gets cleared below.
                    if (sbn.isOngoing()) continue;
                    Integer c = counts.get(pkg);
                    // Three non-ongoing notifications from one package give that package a count
                    // of 3.
                    counts.put(pkg, (c != null ? c : 0) + 1);
                }
            }
            Map<String, Integer> prev;
            synchronized (sBadgeCounts) {
                prev = new HashMap<>(sBadgeCounts);
            }
            // For example, cache {a=2, b=1} and counts {a=3} set a to 3 here, and the loop below
            // clears b and stores b=0.
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                String pkg = e.getKey();
                int newCount = e.getValue();
                Integer old = prev.get(pkg);
                if (old == null || old != newCount) {
                    onBadgeCountChangedSync(pkg, newCount);
                }
            }
            for (String pkg : prev.keySet()) {
                if (!counts.containsKey(pkg)) {
                    onBadgeCountChangedSync(pkg, 0);
                }
            }
        });
    }

    /**
     * Unlike onBadgeCountChanged, no equality check is made here; callers diff first, and it is
     * only called from tasks already on the executor thread.
     */
    private static void onBadgeCountChangedSync(String packageName, int count) {
        sBadgeCounts.put(packageName, count);
        try {
            if (count <= 0) {
                GL2JNILib.nativeClearBadgeForPackage(packageName);
            } else {
                Bitmap bmp = renderBadgeBitmap(count);
                if (bmp != null) {
                    GL2JNILib.nativeSetBadgeForPackage(packageName, count, bmp);
                    bmp.recycle();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onBadgeCountChangedSync for " + packageName, e);
        }
    }

    private static Bitmap renderBadgeBitmap(int count) {
        Bitmap bmp = Bitmap.createBitmap(BADGE_TEX_SIZE, BADGE_TEX_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.RED);
        bgPaint.setStyle(Paint.Style.FILL);
        float cx = BADGE_TEX_SIZE / 2f;
        float cy = BADGE_TEX_SIZE / 2f;
        // The radius is 30, leaving a 2-pixel margin inside the 64-pixel texture.
        canvas.drawCircle(cx, cy, cx - 2, bgPaint);

        String label;
        // Any count above 99 shows as "99+" so the label never exceeds three characters.
        if (count > 99) label = "99+";
        else label = String.valueOf(count);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        float textSize;
        // Longer labels get smaller text to fit the circle: 24.32, 28.8 or 35.2 pixels for three,
        // two or one characters.
        if (label.length() >= 3) {
            textSize = BADGE_TEX_SIZE * 0.38f;
        } else if (label.length() == 2) {
            textSize = BADGE_TEX_SIZE * 0.45f;
        } else {
            textSize = BADGE_TEX_SIZE * 0.55f;
        }
        textPaint.setTextSize(textSize);

        // Center the text vertically on the circle
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so this puts the baseline below center by half the glyph height;
        // with ascent -26 and descent 7, textY is 32 + 9.5 = 41.5.
        float textY = cy - (fm.ascent + fm.descent) / 2f;

        canvas.drawText(label, cx, textY, textPaint);

        return bmp;
    }
}
