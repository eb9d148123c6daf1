/*
 * At process start, it reads the anonymous ID and device fingerprint, logs them with the pid and
 * initialises the AnalyticsUploader singleton with this Application. attachBaseContext runs before
 * onCreate and installs MultiDex there.
 */
package com.qualeren.metalboxlauncher;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

public class Gapplication extends Application {
    private static final String TAG = "Gapplication";
    private static String anonymousId;
    
    @Override
    public void onCreate() {
        super.onCreate();
        anonymousId = AnonymousIdUtil.getAnonymousId(this);
        Log.i(TAG, "设备指纹: " + AnonymousIdUtil.getDeviceFingerprint(this));
        Log.i(TAG, "当前匿名用户ID: " + anonymousId);
        Log.i(TAG, "onCreate - process started (pid=" + android.os.Process.myPid() + ")");
        
        AnalyticsUploader.getInstance().init(this);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        // super must run first so the base context exists before MultiDex.install uses this
        // Application.
        super.attachBaseContext(base);
        // 安装 MultiDex 工具类，确保多 DEX 文件的正确加载
        MultiDex.install(this);
    }
}
