/*
 * A mutable holder for one launchable app: intent, label, icon forms, package and class names,
 * install time.
 */
package com.qualeren.metalboxlauncher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class AppItem {
    public Intent intent;
    public String appName;
    public Bitmap bitmapForAppName;
    public Bitmap bitmap;

    public int iconID;
    public Drawable drawable;

    public String packageName;
    public String className;

    public long installTime;

}
