/*
 * Declares the Java side of a JNI bridge to the metalboxgraphics library. Every method is static
 * native, so each call goes straight into native code with no Java logic in between, and the class
 * holds no Java state besides its int constants. Callers drive the surface lifecycle
 * (onSurfaceCreated, resizeScreen, renderFrame, onSurfaceDestroyed). They also hand over textures,
 * a config path, the AssetManager and app entries, and read or write render and debug options
 * through paired getters and setters. The constants are event codes for nativeTrackAnalyticsEvent.
 */
package com.qualeren.metalboxlauncher;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class GL2JNILib {
    static {
        // Runs once, when the class is first initialised, so the library is loaded before any
        // native method below can be called. If it cannot be loaded, class initialisation fails
        // with UnsatisfiedLinkError and later uses of the class fail as well.
        System.loadLibrary("metalboxgraphics");
    }
    /**
     * Event type codes passed as the eventType argument of nativeTrackAnalyticsEvent. Only the int
     * value crosses into native code, so a code must keep its number even if its name changes.
     */
    public static final int ANALYTICS_LAYOUT_SETTINGS_CHANGED = 0;
    public static final int ANALYTICS_RENDER_SETTINGS_CHANGED = 1;
    public static final int ANALYTICS_THEME_APPLIED = 7;
    public static final int ANALYTICS_THEME_REDOWNLOADED = 8;
    public static final int ANALYTICS_ANONYMOUS_ID_RETRIEVED = 9;
    public static final int ANALYTICS_DEVICE_FINGERPRINT_RETRIEVED = 10;
    public static final int ANALYTICS_COMMON_EVENT = 11;

    /**
     * onSurfaceCreated and onNativeWindowChanged take plain Object handles, so the Java compiler
     * cannot check what type is passed.
     */
    public static native void onSurfaceCreated(Object surface);
    public static native void renderFrame(GL2JNIView view);
    /**
     * Second renderFrame overload. Because the name is overloaded, JNI binds each form to a long
     * native symbol that includes its argument signature, so the 1-argument and 5-argument forms
     * are separate native functions.
     */
    public static native void renderFrame(GL2JNIView view, int renderMode, int frameOrder, long timeDelta, int direction);
    public static native void resizeScreen(int width, int height);
    public static native void onNativeWindowChanged(Object newRefHandle);
    public static native void onNativeWindowDestroyed();
    /**
     * The final on ev_type has no effect on a native declaration. Each event passes its position,
     * pressure and size as floats.
     */
    public static native void onTouch(GL2JNIView view,final int ev_type,
                                      float x, float y, float pressure, float size);
    public static native void onSurfaceDestroyed();
    /**
     * Both texture calls take a whole ArrayList of TextureItem. clearTextureCache takes no
     * arguments, so it acts on whatever the native side already holds.
     */
    public static native void initFixedTextures(ArrayList<TextureItem> textures);
    public static native void mergeFixedTextures(ArrayList<TextureItem> textures);
    public static native void clearTextureCache();
    public static native void setConfigFilePath(String configPath);
    /**
     * initAppList passes the full list at once. addAppItem, updateAppItem and removeAppItem change
     * single entries, and the last two name the target by its packageName string.
     */
    public static native void initAppList(ArrayList<AppItem> appList);
    public static native void addAppItem(AppItem item);
    public static native void updateAppItem(String packageName, AppItem item);
    public static native void removeAppItem(String packageName);
    /**
     * Hands the Android AssetManager to native code. initResources takes no arguments, so anything
     * it needs must come from earlier calls such as this one or setConfigFilePath.
     */
    public static native void initAssetManager(AssetManager assetManager);
    public static native void initResources();
    
    // 最大阴影光源数 getter
    public static native int nativeGetMaxShadowLights();
    
    // 桌面布局设置的 native 方法声明
    public static native void nativeSetDesktopLayout(int columns, int rows, float screenWidth, float screenHeight);
    
    public static native void nativeSaveRenderSettings();
    
    // 参数系统
    public static native boolean nativeSetParamFloat(String key, float value);
    /**
     * nativeSetParamFloat reports the outcome as a boolean. The range getter returns a float array
     * and nativeListParams a String array, while the other three take a String key.
     */
    public static native float[] nativeGetParamRange(String key);
    public static native float nativeGetParamFloat(String key);
    public static native String[] nativeListParams();
    
    // 快捷方式管理相关方法声明
    public static native void nativeSetShortcutsForPackage(String packageName, ShortcutParcel[] shortcuts);
    public static native void nativeSetShortcutDebugMode(boolean enabled);
    /**
     * Carries both an int count and a Bitmap for one package. nativeClearBadgeForPackage removes
     * it by package name alone.
     */
    public static native void nativeSetBadgeForPackage(String packageName, int badgeCount, Bitmap bitmap);
    public static native void nativeClearShortcutsForPackage(String packageName);
    public static native void nativeClearBadgeForPackage(String packageName);
    
    // 快捷面板状态管理相关方法声明
    public static native void nativeShowShortcutsAt(String packageName, int entityIndex, int screenPoint);
    /**
     * Takes no package name, unlike nativeShowShortcutsAt.
     */
    public static native void nativeHideShortcuts();
    public static native void nativeSetShortcutActivePackage(String packageName);
    
    public static native void deliverDataSize(int objectNumber);
    public static native void setDataSizeDeliveryLock();

    // 主题管理相关方法声明
    public static native String nativeGetActiveTheme();
    /**
     * The theme is named by a String. nativeReloadActiveTheme takes no name, so it works on the
     * theme the native side holds as active.
     */
    public static native void nativeSetActiveTheme(String themeName);
    public static native void nativeReloadActiveTheme();
    
    // 渲染参数 getter/setter 方法声明
    public static native boolean nativeGetDrawNormalMap();
    /**
     * Each render option below is a getter and setter pair of one type: boolean for switches,
     * float for strengths, intensities and gamma, and int for counts and indices.
     */
    public static native void nativeSetDrawNormalMap(boolean enabled);
    
    public static native boolean nativeGetDrawShadow();
    public static native void nativeSetDrawShadow(boolean enabled);
    
    public static native float nativeGetNormalStrength();
    public static native void nativeSetNormalStrength(float strength);
    
    public static native boolean nativeGetEnableBloomPostProcessing();
    public static native void nativeSetEnableBloomPostProcessing(boolean enabled);
    
    public static native float nativeGetBloomIntensity();
    public static native void nativeSetBloomIntensity(float intensity);
    
    public static native boolean nativeGetShowFps();
    public static native void nativeSetShowFps(boolean enabled);
    
    /**
     * Setter for the int read by nativeGetMaxShadowLights, which is declared near the top.
     * nativeSetGlobalAlbedoOnly pairs with a getter declared further down.
     */
    public static native void nativeSetMaxShadowLights(int value);
    public static native void nativeSetGlobalAlbedoOnly(boolean enabled);
    
    public static native float nativeGetGamma();
    public static native void nativeSetGamma(float gamma);
    
    public static native boolean nativeGetIBLEnabled();
    public static native void nativeSetIBLEnabled(boolean enabled);
    
    public static native float nativeGetSceneEnvIntensity();
    public static native void nativeSetSceneEnvIntensity(float intensity);
    
    // 环境粒子开关方法声明
    public static native boolean nativeGetAmbientParticlesEnabled();
    public static native void nativeSetAmbientParticlesEnabled(boolean enabled);
    
    // 场景旋转动画开关方法声明
    public static native boolean nativeGetSceneRotationAnimation();
    public static native void nativeSetSceneRotationAnimation(boolean enabled);
    
    // 中心火焰特效开关方法声明
    public static native boolean nativeGetCenterFlameEnabled();
    public static native void nativeSetCenterFlameEnabled(boolean enabled);

    /**
     * eventType takes one of the ANALYTICS_ constants above. featureName and detailValue are
     * passed as given.
     */
    public static native void nativeTrackAnalyticsEvent(int eventType, String featureName, String detailValue);
    public static native String nativeGetAnalyticsCurrentFile();
    
    // 环绕光柱灯开关方法声明
    public static native boolean nativeGetSurroundBeamsEnabled();
    public static native void nativeSetSurroundBeamsEnabled(boolean enabled);
    
    // 移动光柱灯开关方法声明
    public static native boolean nativeGetMoveBeamEnabled();
    public static native void nativeSetMoveBeamEnabled(boolean enabled);
    
    // 全局仅使用 albedo 的开关方法声明
    public static native boolean nativeGetGlobalAlbedoOnly();
    
    // IBL调试模式方法声明
    public static native boolean nativeGetDebugIBL();
    public static native void nativeSetDebugIBL(boolean enabled);
    
    // 阴影贴图调试模式方法声明
    public static native boolean nativeGetDebugShadowMap();
    public static native void nativeSetDebugShadowMap(boolean enabled);
    
    public static native boolean nativeGetAmbientDebug();
    public static native void nativeSetAmbientDebug(boolean enabled);
    
    public static native boolean nativeGetBeamDebug();
    public static native void nativeSetBeamDebug(boolean enabled);

    public static native boolean nativeGetFlameDebug();
    public static native void nativeSetFlameDebug(boolean enabled);

    public static native boolean nativeGetDebugAttachEmittersOnTransition();
    public static native void nativeSetDebugAttachEmittersOnTransition(boolean enabled);
    
    /**
     * Int light index used alongside the shadow map debug switch. No range check is made on the
     * Java side.
     */
    public static native int nativeGetDebugShadowMapLightIndex();
    public static native void nativeSetDebugShadowMapLightIndex(int lightIndex);
}
