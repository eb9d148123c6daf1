/*
 * Reads app shortcuts through LauncherApps, draws each shortcut's icon and label into bitmaps, and
 * passes them to native code through GL2JNILib, then recycles the bitmaps. All push work runs on
 * one low-priority background thread. Every package pushed is recorded in a shared set, so the
 * surface-created and reload entry points can push those packages again. When that set is empty,
 * the first surface event in a process can instead push every launchable package once. Static
 * volatile settings are read by the worker when each push runs, and the remaining public methods
 * forward show, hide, clear and active-package calls straight to native code.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutNativeBridge {
    private static final String TAG = "ShortcutNativeBridge";
    /**
     * One worker thread runs every submitted push in submission order, so native set and clear
     * calls made by this class never overlap each other.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ShortcutPush");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    // By default don't add a corner badge here; rely on the Java-issued icon which may already include the badge.
    private static volatile boolean sEnableIconCornerBadge = false;

    /**
     * Insertion order is kept, so re-pushes visit packages in the order they were first pushed;
     * readers copy the set while holding its lock because iterating a synchronized set needs
     * manual locking.
     */
    private static final Set<String> sKnownPackages = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Keeps at most one surface re-push queued or running; surface events that arrive while one is
     * in flight are dropped, not queued behind it.
     */
    private static final AtomicBoolean sSurfaceRepushInFlight = new AtomicBoolean(false);

    // If enabled, when native signals readiness (meaning launcher is visible) but we have not yet
    // learned any "known packages" (e.g., because the player hasn't opened a folder yet),
    // we will bulk-push shortcuts for *all* launchable packages.
    // NOTE: This is expensive on big installs. Use the limits below.
    private static volatile boolean sAutoPushAllOnFirstSurface = true;
    // 0 or negative => unlimited.
    private static volatile int sAutoPushAllMaxPackages = 0;
    // 0 or negative => unlimited.
    private static volatile int sAutoPushAllMaxShortcutsPerPackage = 16;

    // Default per-package cap used when pushing "known" packages (non-bulk mode).
    // 0 or negative => unlimited.
    private static volatile int sDefaultMaxShortcutsPerPackage = 16;

    // Tracks whether we've already done the one-time cold start "push all" for the current process.
    private static volatile boolean sHasEverSurfacePushed = false;

    // When true, duplicate the queried Shortcut list before converting to ShortcutParcel.
    // This is testing-only; set to `false` to restore normal behavior.
    private static volatile boolean sDuplicateShortcutsForTesting = false;

    public static void setEnableIconCornerBadge(boolean enabled) {
        sEnableIconCornerBadge = enabled;
    }

    public static void setAutoPushAllOnFirstSurface(boolean enabled) {
        sAutoPushAllOnFirstSurface = enabled;
    }

    /**
     * New limits apply to the next bulk push that reads them; a value of 0 or less means no cap.
     */
    public static void setAutoPushAllLimits(int maxPackages, int maxShortcutsPerPackage) {
        sAutoPushAllMaxPackages = maxPackages;
        sAutoPushAllMaxShortcutsPerPackage = maxShortcutsPerPackage;
    }

    public static void setDefaultMaxShortcutsPerPackage(int maxShortcutsPerPackage) {
        sDefaultMaxShortcutsPerPackage = maxShortcutsPerPackage;
    }

    public static void setDuplicateShortcutsForTesting(boolean enabled) {
        sDuplicateShortcutsForTesting = enabled;
    }

    /**
     * Called when the GL surface is created/resumed. Re-pushes shortcuts for any packages
     * the shortcut manager knows about.
     */
    public static void onGraphicsSurfaceCreated(Context context) {
        if (context == null) return;
        // compareAndSet fails while an earlier task is still pending or running, so this call
        // returns without queuing work; the flag is cleared in the finally block even if the task
        // throws.
        if (!sSurfaceRepushInFlight.compareAndSet(false, true)) return;

        executor.submit(() -> {
            // Run the repush at background priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                final List<String> pkgs;
                synchronized (sKnownPackages) {
                    // The snapshot lets the slow pushes run without holding the lock, and avoids
                    // iterating the set while each push adds its package to it.
                    pkgs = new ArrayList<>(sKnownPackages);
                }

                if (!pkgs.isEmpty()) {
                    Log.i(TAG, "onGraphicsSurfaceCreated: repush known packages=" + pkgs.size());
                    for (String pkg : pkgs) {
                        pushShortcutsForPackageSync(context, pkg, sDefaultMaxShortcutsPerPackage);
                    }
                } else if (sAutoPushAllOnFirstSurface && !sHasEverSurfacePushed) {
                    // We don't have known folder/package yet (launcher at main menu),
                    // so proactively provide shortcuts for all launchable packages.
                    Log.i(TAG, "onGraphicsSurfaceCreated: no known packages; auto push all launchables");
                    List<String> launchable = listLaunchablePackages(context, sAutoPushAllMaxPackages);
                    for (String pkg : launchable) {
                        pushShortcutsForPackageSync(context, pkg, sAutoPushAllMaxShortcutsPerPackage);
                    }
                    sHasEverSurfacePushed = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "onGraphicsSurfaceCreated error: " + t);
            } finally {
                sSurfaceRepushInFlight.set(false);
            }
        });
    }

    /** Push a single package (async). */
    public static void pushShortcutsForPackage(Context context, String packageName) {
        // A cap of 0 means every shortcut is pushed, because truncation happens only for positive
        // caps; this path is not guarded by the in-flight flag.
        executor.submit(() -> pushShortcutsForPackageSync(context, packageName, 0));
    }

    /**
     * Reloads all shortcut metadata (name/icon) for known packages.
     */
    public static void reloadLocalizedShortcuts(Context context) {
        if (context == null) return;
        // Unlike the surface re-push, this call has no in-flight guard, so repeated calls queue
        // repeated full passes.
        executor.submit(() -> {
            final List<String> pkgs;
            synchronized (sKnownPackages) {
                pkgs = new ArrayList<>(sKnownPackages);
            }
            Log.i(TAG, "Reloading localized shortcuts for known packages=" + pkgs.size());
            for (String pkg : pkgs) {
                pushShortcutsForPackageSync(context, pkg, sDefaultMaxShortcutsPerPackage);
            }
        });
    }

    /**
     * Public API: push shortcuts for an explicit list of packages.
     * This runs the work on the shared executor so callers don't block.
     * The provided list is used by reference.
     */
    public static void pushShortcutsForPackages(final Context context, final List<String> packages, final int maxShortcutsPerPackage) {
        // The list is iterated later on the worker thread, so it is read as it stands when the
        // task runs, not when this method is called.
        if (packages == null || packages.isEmpty()) return;
        executor.submit(() -> {
            try {
                Log.i(TAG, "bulk push start packages=" + packages.size() + " maxShortcutsPerPackage=" + maxShortcutsPerPackage);
                // Counts only packages actually pushed, since null and empty names are skipped;
                // progress is logged at 10, 20 and so on, against the full list size including
                // skipped entries.
                int pushed = 0;
                for (String pkg : packages) {
                    if (pkg == null || pkg.isEmpty()) continue;
                    pushShortcutsForPackageSync(context, pkg, maxShortcutsPerPackage);
                    pushed++;
                    if ((pushed % 10) == 0) {
                        Log.i(TAG, "bulk push progress "+pushed+"/"+packages.size());
                    }
                }
                Log.i(TAG, "bulk push done packages=" + pushed);
            } catch (Throwable t) {
                Log.e(TAG, "pushShortcutsForPackages error: " + t);
            }
        });
    }

    /**
     * Pushes shortcuts for all launchable packages found on the system.
     * Package count and per-package count can be limited (0 or negative => unlimited).
     */
    public static void pushShortcutsForAllLaunchablePackages(final Context context, final int maxPackages, final int maxShortcutsPerPackage) {
        executor.submit(() -> {
            try {
                // A null context yields an empty list here, so the loop does nothing and the log
                // reports zero packages.
                List<String> pkgs = listLaunchablePackages(context, maxPackages);
                Log.i(TAG, "pushAllLaunchable pkgs=" + pkgs.size() + " maxPackages=" + maxPackages + " maxShortcutsPerPackage=" + maxShortcutsPerPackage);
                int done = 0;
                for (String pkg : pkgs) {
                    pushShortcutsForPackageSync(context, pkg, maxShortcutsPerPackage);
                    done++;
                    if ((done % 10) == 0) {
                        Log.i(TAG, "pushAllLaunchable progress " + done + "/" + pkgs.size());
                    }
                }
                Log.i(TAG, "pushAllLaunchable done packages=" + done);
            } catch (Throwable t) {
                Log.e(TAG, "pushShortcutsForAllLaunchablePackages error: " + t);
            }
        });
    }

    /**
     * Returns distinct package names in the order the launcher activities resolve, because one
     * package can expose several launcher activities; the result is never null and is empty on a
     * missing context or package manager.
     */
    public static List<String> listLaunchablePackages(Context context, int maxPackages) {
        ArrayList<String> out = new ArrayList<>();
        if (context == null) return out;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return out;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        if (resolved == null) return out;

        LinkedHashSet<String> pkgs = new LinkedHashSet<>();
        for (ResolveInfo r : resolved) {
            if (r == null || r.activityInfo == null) continue;
            String pkg = r.activityInfo.packageName;
            if (pkg == null || pkg.isEmpty()) continue;
            pkgs.add(pkg);
            // The cap is checked after each new distinct name; for example, with maxPackages 3 the
            // loop stops as soon as the third distinct package is added.
            if (maxPackages > 0 && pkgs.size() >= maxPackages) break;
        }

        out.addAll(pkgs);
        return out;
    }

    /**
     * Runs on the worker thread; it queries one package's shortcuts, renders bitmaps, sends them
     * to native code and recycles them, and swallows every failure with a log line.
     */
    private static void pushShortcutsForPackageSync(Context context, String packageName, int maxShortcutsPerPackage) {
        try {
            // On older platforms this returns before the package is recorded, so nothing is ever
            // known or re-pushed there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                Log.w(TAG, "Shortcuts API requires API >= N_MR1");
                return;
            }
            if (context == null || packageName == null || packageName.isEmpty()) return;
            // Track known packages so we can re-push on config/surface events.
            sKnownPackages.add(packageName);
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            if (launcherApps == null) {
                Log.w(TAG, "LauncherApps unavailable");
                return;
            }

            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setPackage(packageName);
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC);
            // LauncherApps only answers shortcut queries for an app with shortcut host access;
            // otherwise this throws, and the outer catch logs it without updating native code.
            List<ShortcutInfo> shortcuts = launcherApps.getShortcuts(query, Process.myUserHandle());

            if (shortcuts == null || shortcuts.isEmpty()) {
                Log.i(TAG, "no shortcuts for " + packageName);
                // Ensure any previous artifacts are cleared
                GL2JNILib.nativeClearShortcutsForPackage(packageName);
                return;
            }

            // subList keeps the first entries; for example, 20 shortcuts with a cap of 16 yields
            // the first 16, and a cap of 0 or less keeps all 20.
            if (maxShortcutsPerPackage > 0 && shortcuts.size() > maxShortcutsPerPackage) {
                shortcuts = shortcuts.subList(0, maxShortcutsPerPackage);
            }

            // Duplicate shortcuts for testing
            if (sDuplicateShortcutsForTesting) {
                // Both halves hold the same ShortcutInfo objects, so 16 shortcuts become 32, and
                // each copy is rendered into its own bitmaps.
                final List<ShortcutInfo> dup = new ArrayList<>(shortcuts.size() * 2);
                dup.addAll(shortcuts);
                dup.addAll(shortcuts);
                // replace local var (shortcuts declared earlier in method)
                shortcuts = dup;
                Log.i(TAG, "sDuplicateShortcutsForTesting enabled - duplicated shortcuts, newCount=" + shortcuts.size());
            }

            List<ShortcutParcel> parcels = new ArrayList<>();
            // Each shortcut yields exactly one parcel, in query order, even when both of its
            // bitmaps failed to render.
            for (ShortcutInfo si : shortcuts) {
                String id = si.getId();
                Bitmap bmpMid = null;
                Bitmap bmpLabelFull = null;
                // 1) Icon: always use Java-issued drawable
                try {
                    // Any failure while loading or converting the icon leaves bmpMid null, and the
                    // label is still attempted.
                    Drawable d = loadShortcutIconDrawable(si, context);
                    if (d != null) {
                        bmpMid = drawableToBitmap(d);
                    }
                } catch (Throwable ignored) {
                }

                // 2) Label: local text rendering (short label, then long label, then id)
                try {
                    String lbl = null;
                    CharSequence sl = si.getShortLabel();
                    if (sl != null && sl.length() > 0) lbl = sl.toString();
                    else {
                        CharSequence ll = si.getLongLabel();
                        if (ll != null && ll.length() > 0) lbl = ll.toString();
                    }
                    // Falls back to the shortcut id, so a label is drawn whenever the id is
                    // non-empty.
                    if (lbl == null || lbl.isEmpty()) lbl = id;

                    // Label dimensions scale with display density
                    float density = context.getResources().getDisplayMetrics().density;
                    // For example, at density 2.0 these give a 512 px maximum width, a 64 px
                    // minimum height, 28 px text and 16 px padding.
                    int maxWidthPx = (int)(256f * density);
                    int targetHeightPx = (int)(32f * density);
                    int textSizePx = (int)(14f * density);
                    int paddingPx = (int)(8f * density);
                    bmpLabelFull = renderLabelBitmap(lbl, maxWidthPx, targetHeightPx, textSizePx, paddingPx);
                } catch (Throwable ignored) {
                }

                // Optionally add small corner badge to icons
                if (sEnableIconCornerBadge && bmpMid != null) {
                    try {
                        // addCornerBadge returns a new copy, and the unbadged bitmap is not
                        // recycled here.
                        bmpMid = addCornerBadge(bmpMid);
                    } catch (Throwable ignored) {
                    }
                }

                if (bmpMid != null || bmpLabelFull != null) {
                    Log.i(TAG, "pack " + packageName + "/" + id + " icon=" + (bmpMid != null ? ("" + bmpMid.getWidth() + "x" + bmpMid.getHeight()) : "null") + " label=" + (bmpLabelFull != null ? ("" + bmpLabelFull.getWidth() + "x" + bmpLabelFull.getHeight()) : "null"));
                }
                // actionData is always an empty string from this path.
                parcels.add(new ShortcutParcel(id, bmpMid, bmpLabelFull, ""));
            }

            ShortcutParcel[] out = parcels.toArray(new ShortcutParcel[0]);
            GL2JNILib.nativeSetShortcutsForPackage(packageName, out);
            Log.i(TAG, "pushed " + out.length + " shortcuts for " + packageName);
            // Native side has consumed the bitmaps; recycle them here.
            for (ShortcutParcel parcel : out) {
                try {
                    // The isRecycled checks skip bitmaps that are already recycled, and each
                    // recycle failure is swallowed so the remaining bitmaps are still released.
                    if (parcel.iconBitmap != null && !parcel.iconBitmap.isRecycled()) {
                        parcel.iconBitmap.recycle();
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (parcel.labelBitmap != null && !parcel.labelBitmap.isRecycled()) {
                        parcel.labelBitmap.recycle();
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "pushShortcutsForPackageSync error: " + t);
        }
    }

    /**
     * Returns null for null or empty text; otherwise it returns a transparent bitmap holding one
     * line of white text with a drop shadow, ellipsized to fit the width.
     */
    private static Bitmap renderLabelBitmap(CharSequence text, int maxWidthPx, int targetHeightPx, int textSizePx, int paddingPx) {
        if (text == null) return null;
        String s = text.toString();
        if (s.isEmpty()) return null;

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSizePx);

        // Math.max keeps the ellipsize width positive even when twice the padding is at least the
        // maximum width.
        int maxTextWidth = Math.max(1, maxWidthPx - (paddingPx * 2));
        // Ellipsize if too large
        CharSequence ell = TextUtils.ellipsize(s, paint, maxTextWidth, TextUtils.TruncateAt.END);
        String target = ell.toString();

        Rect bounds = new Rect();
        paint.getTextBounds(target, 0, target.length(), bounds);

        // Width is text plus padding, at least padding*2+8 and at most maxWidthPx; for example,
        // with text bounds 100x20, padding 16 and maximum 512, w = min(512, max(132, 40)) = 132
        // and h = max(64, 52) = 64.
        int w = Math.min(maxWidthPx, Math.max(bounds.width() + paddingPx * 2, paddingPx * 2 + 8));
        int h = Math.max(targetHeightPx, paddingPx * 2 + bounds.height());

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0x00000000);
        // vertically center text baseline
        float x = paddingPx;
        // With h = 64 and a text height of 20, the baseline is placed at 32 + 10 = 42.
        float y = (h / 2f) + (bounds.height() / 2f);
        // subtle dark shadow under text for contrast
        paint.setShadowLayer(2.0f, 1.0f, 1.0f, 0xCC000000);
        c.drawText(target, x, y, paint);
        paint.clearShadowLayer();
        return bmp;
    }

    // Add a small colored corner badge to an icon bitmap. This is a lightweight, non-blocking
    // operation and can be performed on the background push executor.
    private static Bitmap addCornerBadge(Bitmap src) {
        if (src == null) return null;
        final int w = src.getWidth();
        final int h = src.getHeight();
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // badge radius ~1/8 of icon min dimension
        float radius = Math.max(2f, Math.min(w, h) * 0.12f);
        float cx = w - radius - 2f;
        float cy = radius + 2f;
        p.setColor(0xFFFF3B30); // red badge
        c.drawCircle(cx, cy, radius, p);
        // border
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, radius * 0.25f));
        p.setColor(0xFFFFFFFF);
        c.drawCircle(cx, cy, radius, p);
        return out;
    }

    public static void clearShortcutsForPackage(String packageName) {
        GL2JNILib.nativeClearShortcutsForPackage(packageName);
    }

    public static void showShortcutsAt(String packageName, int iconWidgetX, int iconWidgetY) {
        GL2JNILib.nativeShowShortcutsAt(packageName, iconWidgetX, iconWidgetY);
    }

    public static void hideShortcuts() {
        GL2JNILib.nativeHideShortcuts();
    }

    public static void setActivePackage(String packageName) {
        // Only this forwarder ignores a null package; the other forwarders pass their argument to
        // native code unchanged.
        if (packageName == null) return;
        GL2JNILib.nativeSetShortcutActivePackage(packageName);
    }

    /**
     * Sizes the bitmap from the drawable's intrinsic size, or 64 px on any axis where that size is
     * not positive, and changes the drawable's bounds as a side effect.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 64,
            drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 64,
            Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * First asks LauncherApps for the icon at the screen's densityDpi, then falls back through the
     * shortcut's Icon object to a bitmap, a resource id, a URI and finally loadDrawable; each
     * failure is swallowed and the next step is tried, and null is returned if none succeed.
     */
    public static Drawable loadShortcutIconDrawable(ShortcutInfo shortcut, Context ctx) {
        try {
            LauncherApps la = ctx.getSystemService(LauncherApps.class);
            if (la != null) {
                int densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
                Drawable d = la.getShortcutIconDrawable(shortcut, densityDpi);
                if (d != null) return d;
            }
        } catch (Throwable ignored) {
        }

        final Object iconObj;
        try {
            // Fall back to the shortcut's Icon object via reflection
            Method getIcon = ShortcutInfo.class.getMethod("getIcon");
            iconObj = getIcon.invoke(shortcut);
            if (iconObj == null) return null;
        } catch (Throwable t) {
            Log.w(TAG, "loadShortcutIconDrawable failed for " + shortcut.getPackage() + "/" + shortcut.getId());
            return null;
        }

        // Bitmap-backed icon
        try {
            Method getBitmap = iconObj.getClass().getMethod("getBitmap");
            Object bitmapObj = getBitmap.invoke(iconObj);
            if (bitmapObj instanceof Bitmap) {
                return new BitmapDrawable(ctx.getResources(), (Bitmap) bitmapObj);
            }
        } catch (Throwable ignored) {
        }

        // Try to load via resource id if present (indirect reference)
        try {
            Method getResId = iconObj.getClass().getMethod("getResId");
            Object resIdObj = getResId.invoke(iconObj);
            if (resIdObj instanceof Integer) {
                // The resource id belongs to the shortcut's own package, so it is resolved against
                // that package's resources, not this app's.
                Resources res = ctx.getPackageManager().getResourcesForApplication(shortcut.getPackage());
                Drawable d = res.getDrawable((Integer) resIdObj, null);
                if (d != null) return d;
            }
        } catch (Throwable ignored) {
        }

        // Try to load from URI (some icons are provided via content)
        try {
            Method getUri = iconObj.getClass().getMethod("getUri");
            Object uriObj = getUri.invoke(iconObj);
            if (uriObj instanceof Uri) {
                Uri uri = (Uri) uriObj;
                InputStream in = null;
                try {
                    in = ctx.getContentResolver().openInputStream(uri);
                    // decodeStream returns null for data it cannot decode, which falls through to
                    // the loadDrawable attempt; the stream is closed in the finally block on every
                    // path.
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    if (bmp != null) return new BitmapDrawable(ctx.getResources(), bmp);
                } catch (Throwable ignored) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Last resort: try generic loadDrawable
        try {
            // Uses the loadDrawable(Context) overload, which is looked up at runtime like the
            // other Icon methods.
            Method loadDrawable = iconObj.getClass().getMethod("loadDrawable", Context.class);
            Object draw = loadDrawable.invoke(iconObj, ctx);
            if (draw instanceof Drawable) return (Drawable) draw;
        } catch (Throwable ignored) {
        }
        return null;
    }
}
