/*
 * Holds one shortcut's id, optional icon and label bitmaps, and action data, in the form passed as
 * an array to native code, which the bridge recycles afterwards.
 */
package com.qualeren.metalboxlauncher;

import android.graphics.Bitmap;

public class ShortcutParcel {
    public String id;
    public Bitmap iconBitmap;
    public Bitmap labelBitmap;
    public String actionData; // free-form

    public ShortcutParcel(String id, Bitmap icon, Bitmap label, String actionData) {
        this.id = id;
        this.iconBitmap = icon;
        this.labelBitmap = label;
        this.actionData = actionData;
    }
}
