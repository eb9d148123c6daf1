/*
 * Stand-in for the app's native renderer, libmetalboxgraphics. It renders nothing. It implements
 * every native method that GL2JNILib declares and keeps what it is given, so that the launcher's
 * Java code runs through it: render options, the parameters of mb_config.txt, render_settings.cfg,
 * the active theme, counts of apps, textures, shortcuts and badges, and the analytics log. Each call
 * is logged to stderr and to native_calls.log in the config directory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <sys/stat.h>
#include <sys/time.h>

#define FN(name) JNICALL Java_com_qualeren_metalboxlauncher_GL2JNILib_##name
#define MAX_PARAMS 256

static char config_dir[1024];
static char active_theme[1024];
static char analytics_file[1200];
static long long load_time_ms;
static int app_count, texture_count, shortcut_packages, badge_count;
static int params_loaded, param_count;
static char param_names[MAX_PARAMS][128];
static float param_values[MAX_PARAMS];

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void trace(const char *fmt, ...) {
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "[metalboxgraphics] %s\n", line);
    if (config_dir[0]) {
        char path[1100];
        snprintf(path, sizeof path, "%s/native_calls.log", config_dir);
        FILE *f = fopen(path, "a");
        if (f) { fprintf(f, "%s\n", line); fclose(f); }
    }
}

/* Copies a Java string into buf; a null string gives "". */
static const char *cstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s) {
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", u);
        (*env)->ReleaseStringUTFChars(env, s, u);
    }
    return buf;
}

static jint list_size(JNIEnv *env, jobject list) {
    if (!list) return 0;
    jclass c = (*env)->GetObjectClass(env, list);
    return (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, c, "size", "()I"));
}

/* Reads the String field of element i of an ArrayList into buf. */
static const char *list_field(JNIEnv *env, jobject list, jint i, const char *field, char *buf, size_t size) {
    jclass lc = (*env)->GetObjectClass(env, list);
    jobject item = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;"), i);
    buf[0] = 0;
    if (item) {
        jclass ic = (*env)->GetObjectClass(env, item);
        cstr(env, (jstring) (*env)->GetObjectField(env, item, (*env)->GetFieldID(env, ic, field, "Ljava/lang/String;")), buf, size);
    }
    return buf;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    load_time_ms = now_ms();
    return JNI_VERSION_1_6;
}

/* ---- render options: each setter stores, the paired getter returns ---- */
#define BOOL_OPTION(N, DEF) static jboolean opt_##N = DEF; \
    JNIEXPORT jboolean FN(nativeGet##N)(JNIEnv *e, jclass c) { return opt_##N; } \
    JNIEXPORT void FN(nativeSet##N)(JNIEnv *e, jclass c, jboolean v) { opt_##N = v; trace("set " #N "=%d", v); }
#define FLOAT_OPTION(N, DEF) static jfloat opt_##N = DEF; \
    JNIEXPORT jfloat FN(nativeGet##N)(JNIEnv *e, jclass c) { return opt_##N; } \
    JNIEXPORT void FN(nativeSet##N)(JNIEnv *e, jclass c, jfloat v) { opt_##N = v; trace("set " #N "=%g", v); }
#define INT_OPTION(N, DEF) static jint opt_##N = DEF; \
    JNIEXPORT jint FN(nativeGet##N)(JNIEnv *e, jclass c) { return opt_##N; } \
    JNIEXPORT void FN(nativeSet##N)(JNIEnv *e, jclass c, jint v) { opt_##N = v; trace("set " #N "=%d", v); }

BOOL_OPTION(DrawNormalMap, JNI_TRUE)
BOOL_OPTION(DrawShadow, JNI_TRUE)
BOOL_OPTION(EnableBloomPostProcessing, JNI_TRUE)
BOOL_OPTION(ShowFps, JNI_FALSE)
BOOL_OPTION(GlobalAlbedoOnly, JNI_FALSE)
BOOL_OPTION(IBLEnabled, JNI_TRUE)
BOOL_OPTION(AmbientParticlesEnabled, JNI_TRUE)
BOOL_OPTION(SceneRotationAnimation, JNI_TRUE)
BOOL_OPTION(CenterFlameEnabled, JNI_TRUE)
BOOL_OPTION(SurroundBeamsEnabled, JNI_TRUE)
BOOL_OPTION(MoveBeamEnabled, JNI_TRUE)
BOOL_OPTION(DebugIBL, JNI_FALSE)
BOOL_OPTION(DebugShadowMap, JNI_FALSE)
BOOL_OPTION(AmbientDebug, JNI_FALSE)
BOOL_OPTION(BeamDebug, JNI_FALSE)
BOOL_OPTION(FlameDebug, JNI_FALSE)
BOOL_OPTION(DebugAttachEmittersOnTransition, JNI_FALSE)
FLOAT_OPTION(NormalStrength, 1.0f)
FLOAT_OPTION(BloomIntensity, 1.0f)
FLOAT_OPTION(Gamma, 2.2f)
FLOAT_OPTION(SceneEnvIntensity, 1.0f)
INT_OPTION(MaxShadowLights, 4)
INT_OPTION(DebugShadowMapLightIndex, 0)

JNIEXPORT void FN(nativeSaveRenderSettings)(JNIEnv *e, jclass c) {
    char path[1100];
    snprintf(path, sizeof path, "%s/render_settings.cfg", config_dir);
    FILE *f = fopen(path, "w");
    if (!f) { trace("nativeSaveRenderSettings: cannot write %s", path); return; }
    fprintf(f, "showFps=%d\nenableSurroundBeams=%d\nenableMoveBeam=%d\nenableCenterFlame=%d\n",
            opt_ShowFps ? 1 : 0, opt_SurroundBeamsEnabled ? 1 : 0, opt_MoveBeamEnabled ? 1 : 0,
            opt_CenterFlameEnabled ? 1 : 0);
    fclose(f);
    trace("nativeSaveRenderSettings -> %s", path);
}

/* ---- parameters from the name=value lines of mb_config.txt ---- */
static void load_params(void) {
    if (params_loaded || !config_dir[0]) return;
    char path[1100], line[512];
    snprintf(path, sizeof path, "%s/mb_config.txt", config_dir);
    FILE *f = fopen(path, "r");
    if (!f) return;
    params_loaded = 1;
    while (param_count < MAX_PARAMS && fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (line[0] == '#' || !eq) continue;
        *eq = 0;
        snprintf(param_names[param_count], sizeof param_names[0], "%s", line);
        param_values[param_count++] = strtof(eq + 1, NULL);
    }
    fclose(f);
}

static int find_param(JNIEnv *env, jstring key) {
    char name[128];
    load_params();
    cstr(env, key, name, sizeof name);
    for (int i = 0; i < param_count; i++)
        if (strcmp(param_names[i], name) == 0) return i;
    return -1;
}

JNIEXPORT jobjectArray FN(nativeListParams)(JNIEnv *env, jclass c) {
    load_params();
    jobjectArray out = (*env)->NewObjectArray(env, param_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < param_count; i++)
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, param_names[i]));
    return out;
}

JNIEXPORT jfloat FN(nativeGetParamFloat)(JNIEnv *env, jclass c, jstring key) {
    int i = find_param(env, key);
    return i < 0 ? 0.0f : param_values[i];
}

JNIEXPORT jboolean FN(nativeSetParamFloat)(JNIEnv *env, jclass c, jstring key, jfloat value) {
    int i = find_param(env, key);
    if (i < 0) return JNI_FALSE;
    param_values[i] = value;
    trace("param %s=%g", param_names[i], value);
    return JNI_TRUE;
}

JNIEXPORT jfloatArray FN(nativeGetParamRange)(JNIEnv *env, jclass c, jstring key) { return NULL; }

/* ---- surface and frames ---- */
JNIEXPORT void FN(onSurfaceCreated)(JNIEnv *e, jclass c, jobject s) { trace("onSurfaceCreated"); }
JNIEXPORT void FN(renderFrame__Lcom_qualeren_metalboxlauncher_GL2JNIView_2)(JNIEnv *e, jclass c, jobject v) {}
JNIEXPORT void FN(renderFrame__Lcom_qualeren_metalboxlauncher_GL2JNIView_2IIJI)(JNIEnv *e, jclass c, jobject v,
        jint mode, jint order, jlong delta, jint direction) {}
JNIEXPORT void FN(resizeScreen)(JNIEnv *e, jclass c, jint w, jint h) { trace("resizeScreen %dx%d", w, h); }
JNIEXPORT void FN(onNativeWindowChanged)(JNIEnv *e, jclass c, jobject h) { trace("onNativeWindowChanged"); }
JNIEXPORT void FN(onNativeWindowDestroyed)(JNIEnv *e, jclass c) { trace("onNativeWindowDestroyed"); }
JNIEXPORT void FN(onTouch)(JNIEnv *e, jclass c, jobject v, jint type, jfloat x1, jfloat y1, jfloat x2, jfloat y2) {
    trace("onTouch type=%d x=%g y=%g", type, x1, y1);
}
JNIEXPORT void FN(onSurfaceDestroyed)(JNIEnv *e, jclass c) { trace("onSurfaceDestroyed"); }

/* ---- textures and setup ---- */
static void take_textures(JNIEnv *env, jobject list, const char *call, int merge) {
    char name[256];
    int n = list_size(env, list);
    texture_count = merge ? texture_count + n : n;
    trace("%s n=%d total=%d", call, n, texture_count);
    for (int i = 0; i < n; i++) trace("  texture %s", list_field(env, list, i, "name", name, sizeof name));
}
JNIEXPORT void FN(initFixedTextures)(JNIEnv *env, jclass c, jobject list) { take_textures(env, list, "initFixedTextures", 0); }
JNIEXPORT void FN(mergeFixedTextures)(JNIEnv *env, jclass c, jobject list) { take_textures(env, list, "mergeFixedTextures", 1); }
JNIEXPORT void FN(clearTextureCache)(JNIEnv *e, jclass c) { texture_count = 0; trace("clearTextureCache"); }
JNIEXPORT void FN(setConfigFilePath)(JNIEnv *env, jclass c, jstring path) {
    cstr(env, path, config_dir, sizeof config_dir);
    params_loaded = param_count = 0;
    snprintf(analytics_file, sizeof analytics_file, "%s/analytics/analytics_%lld.jsonl", config_dir, load_time_ms);
    trace("setConfigFilePath %s", config_dir);
}
JNIEXPORT void FN(initAssetManager)(JNIEnv *e, jclass c, jobject am) { trace("initAssetManager"); }
JNIEXPORT void FN(initResources)(JNIEnv *e, jclass c) { trace("initResources"); }

/* ---- app list ---- */
JNIEXPORT void FN(initAppList)(JNIEnv *env, jclass c, jobject list) {
    char name[256];
    app_count = list_size(env, list);
    trace("initAppList n=%d", app_count);
    for (int i = 0; i < app_count; i++) trace("  app %s", list_field(env, list, i, "packageName", name, sizeof name));
}
JNIEXPORT void FN(addAppItem)(JNIEnv *env, jclass c, jobject item) {
    char name[256] = "";
    if (item) cstr(env, (jstring) (*env)->GetObjectField(env, item, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, item), "packageName", "Ljava/lang/String;")), name, sizeof name);
    trace("addAppItem %s n=%d", name, ++app_count);
}
JNIEXPORT void FN(updateAppItem)(JNIEnv *env, jclass c, jstring pkg, jobject item) {
    char name[256];
    trace("updateAppItem %s", cstr(env, pkg, name, sizeof name));
}
JNIEXPORT void FN(removeAppItem)(JNIEnv *env, jclass c, jstring pkg) {
    char name[256];
    trace("removeAppItem %s n=%d", cstr(env, pkg, name, sizeof name), --app_count);
}
JNIEXPORT void FN(deliverDataSize)(JNIEnv *e, jclass c, jint n) { trace("deliverDataSize %d", n); }
JNIEXPORT void FN(setDataSizeDeliveryLock)(JNIEnv *e, jclass c) { trace("setDataSizeDeliveryLock"); }

/* ---- layout ---- */
JNIEXPORT void FN(nativeSetDesktopLayout)(JNIEnv *e, jclass c, jint columns, jint rows, jfloat w, jfloat h) {
    trace("nativeSetDesktopLayout columns=%d rows=%d icon=%g dock=%g", columns, rows, w, h);
}

/* ---- shortcuts and badges ---- */
JNIEXPORT void FN(nativeSetShortcutsForPackage)(JNIEnv *env, jclass c, jstring pkg, jobjectArray shortcuts) {
    char name[256];
    shortcut_packages++;
    trace("nativeSetShortcutsForPackage %s n=%d", cstr(env, pkg, name, sizeof name),
          shortcuts ? (*env)->GetArrayLength(env, shortcuts) : 0);
}
JNIEXPORT void FN(nativeSetShortcutDebugMode)(JNIEnv *e, jclass c, jboolean on) { trace("nativeSetShortcutDebugMode %d", on); }
JNIEXPORT void FN(nativeSetBadgeForPackage)(JNIEnv *env, jclass c, jstring pkg, jint count, jobject bitmap) {
    char name[256];
    badge_count++;
    trace("nativeSetBadgeForPackage %s count=%d", cstr(env, pkg, name, sizeof name), count);
}
JNIEXPORT void FN(nativeClearShortcutsForPackage)(JNIEnv *env, jclass c, jstring pkg) {
    char name[256];
    trace("nativeClearShortcutsForPackage %s", cstr(env, pkg, name, sizeof name));
}
JNIEXPORT void FN(nativeClearBadgeForPackage)(JNIEnv *env, jclass c, jstring pkg) {
    char name[256];
    trace("nativeClearBadgeForPackage %s", cstr(env, pkg, name, sizeof name));
}
JNIEXPORT void FN(nativeShowShortcutsAt)(JNIEnv *env, jclass c, jstring pkg, jint entity, jint point) {
    char name[256];
    trace("nativeShowShortcutsAt %s entity=%d", cstr(env, pkg, name, sizeof name), entity);
}
JNIEXPORT void FN(nativeHideShortcuts)(JNIEnv *e, jclass c) { trace("nativeHideShortcuts"); }
JNIEXPORT void FN(nativeSetShortcutActivePackage)(JNIEnv *env, jclass c, jstring pkg) {
    char name[256];
    trace("nativeSetShortcutActivePackage %s", cstr(env, pkg, name, sizeof name));
}

/* ---- theme ---- */
JNIEXPORT jstring FN(nativeGetActiveTheme)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, active_theme); }
JNIEXPORT void FN(nativeSetActiveTheme)(JNIEnv *env, jclass c, jstring theme) {
    trace("nativeSetActiveTheme %s", cstr(env, theme, active_theme, sizeof active_theme));
}
JNIEXPORT void FN(nativeReloadActiveTheme)(JNIEnv *e, jclass c) { trace("nativeReloadActiveTheme %s", active_theme); }

/* ---- analytics: one JSON line per event in <config dir>/analytics/analytics_<load time>.jsonl ---- */
static void json_escape(FILE *f, const char *s) {
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') fputc('\\', f);
        if ((unsigned char) *s < 0x20) fprintf(f, "\\u%04x", *s); else fputc(*s, f);
    }
}
JNIEXPORT void FN(nativeTrackAnalyticsEvent)(JNIEnv *env, jclass c, jint type, jstring feature, jstring detail) {
    char f1[512], d1[1024], dir[1100];
    if (!config_dir[0]) { trace("nativeTrackAnalyticsEvent: no config dir"); return; }
    snprintf(dir, sizeof dir, "%s/analytics", config_dir);
    mkdir(dir, 0755);
    FILE *f = fopen(analytics_file, "a");
    if (!f) return;
    fprintf(f, "{\"type\":%d,\"feature\":\"", type);
    json_escape(f, cstr(env, feature, f1, sizeof f1));
    fputs("\",\"detail\":\"", f);
    json_escape(f, cstr(env, detail, d1, sizeof d1));
    fprintf(f, "\",\"time\":%lld}\n", now_ms());
    fclose(f);
    trace("nativeTrackAnalyticsEvent %d %s", type, f1);
}
JNIEXPORT jstring FN(nativeGetAnalyticsCurrentFile)(JNIEnv *env, jclass c) {
    return analytics_file[0] ? (*env)->NewStringUTF(env, analytics_file) : NULL;
}
