/*
 * The launcher's app list: one AppItem per launchable activity of the installed packages, handed
 * to native. As the package BroadcastReceiver it maps installs, removals and updates onto
 * addAppItem, removeAppItem and updateAppItem, each of which tells native what changed.
 */
package com.qualeren.metalboxlauncher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppsDataSource extends BroadcastReceiver {
    private static final String TAG = "AppsDataSource";

    private final ArrayList<AppItem> appItems = new ArrayList<>();
    private Context context;
    private GL2JNIView view;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setView(GL2JNIView view) {
        this.view = view;
    }

    public ArrayList<AppItem> getAppItems() {
        return appItems;
    }

    public void loadApps() {
        synchronized (appItems) {
            appItems.clear();
            for (ResolveInfo info : queryLaunchable(null)) {
                appItems.add(buildItem(info));
            }
        }
        Log.i(TAG, "loadApps: " + appItems.size() + " items");
        GL2JNILib.deliverDataSize(appItems.size());
    }

    /** Adds the package's launchable activities that the list does not hold yet. */
    public boolean addAppItem(String packageName) {
        boolean added = false;
        for (ResolveInfo info : queryLaunchable(packageName)) {
            AppItem item = buildItem(info);
            synchronized (appItems) {
                if (indexOf(item.packageName, item.className) >= 0) continue;
                appItems.add(item);
            }
            GL2JNILib.addAppItem(item);
            added = true;
        }
        return added;
    }

    public boolean removeAppItem(String packageName) {
        boolean removed = false;
        synchronized (appItems) {
            for (Iterator<AppItem> it = appItems.iterator(); it.hasNext(); ) {
                if (it.next().packageName.equals(packageName)) {
                    it.remove();
                    removed = true;
                }
            }
        }
        if (removed) GL2JNILib.removeAppItem(packageName);
        return removed;
    }

    /** Rebuilds the items of the package that the list holds. */
    public boolean updateAppItem(String packageName) {
        boolean updated = false;
        for (ResolveInfo info : queryLaunchable(packageName)) {
            AppItem item = buildItem(info);
            synchronized (appItems) {
                int index = indexOf(item.packageName, item.className);
                if (index < 0) continue;
                appItems.set(index, item);
            }
            GL2JNILib.updateAppItem(packageName, item);
            updated = true;
        }
        return updated;
    }

    public void reloadLocalizedAppLabels() {
        PackageManager pm = context.getPackageManager();
        List<AppItem> items;
        synchronized (appItems) {
            items = new ArrayList<>(appItems);
        }
        for (AppItem item : items) {
            try {
                item.appName = pm.getActivityInfo(new ComponentName(item.packageName, item.className), 0)
                        .loadLabel(pm).toString();
                item.bitmapForAppName = createFontBitmap(item.appName);
                GL2JNILib.updateAppItem(item.packageName, item);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "reloadLocalizedAppLabels: " + item.packageName + " is gone");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) return;
        String packageName = intent.getData().getSchemeSpecificPart();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        String action = intent.getAction();
        Log.i(TAG, "onReceive " + action + " " + packageName + " replacing=" + replacing);
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            updateAppItem(packageName);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
            addAppItem(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            removeAppItem(packageName);
        }
    }

    /** White text on a transparent bitmap just large enough to hold it. */
    public static Bitmap createFontBitmap(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48f);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    public Intent setActivity(ComponentName component, int launchFlags) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        intent.setFlags(launchFlags);
        return intent;
    }

    private List<ResolveInfo> queryLaunchable(String packageName) {
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(packageName);
        return context.getPackageManager().queryIntentActivities(main, 0);
    }

    private int indexOf(String packageName, String className) {
        for (int i = 0; i < appItems.size(); i++) {
            AppItem item = appItems.get(i);
            if (item.packageName.equals(packageName) && item.className.equals(className)) return i;
        }
        return -1;
    }

    private AppItem buildItem(ResolveInfo info) {
        PackageManager pm = context.getPackageManager();
        AppItem item = new AppItem();
        item.packageName = info.activityInfo.packageName;
        item.className = info.activityInfo.name;
        item.appName = info.loadLabel(pm).toString();
        item.drawable = info.loadIcon(pm);
        item.bitmap = ShortcutNativeBridge.drawableToBitmap(item.drawable);
        item.bitmapForAppName = createFontBitmap(item.appName);
        try {
            item.installTime = pm.getPackageInfo(item.packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            item.installTime = 0L;
        }
        item.intent = setActivity(new ComponentName(item.packageName, item.className),
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return item;
    }
}
