/*
 * Checks that Android framework classes can be used by building a Bundle, then logging one debug
 * line.
 */
package com.qualeren.metalboxlauncher.test;

import android.os.Bundle;
import android.util.Log;

public class AndroidClassTest {
    private static final String TAG = "AndroidClassTest";
    
    public void testAndroidClasses() {
        // 测试Bundle类是否可访问
        Bundle bundle = new Bundle();
        // Runs only if the Bundle constructor returned without throwing.
        Log.d(TAG, "Android classes are accessible");
    }
}
