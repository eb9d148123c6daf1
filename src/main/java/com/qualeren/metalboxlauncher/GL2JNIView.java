/*
 * The launcher's GL surface. Its renderer hands each surface and frame to GL2JNILib and drives the
 * frame scheduler: a new surface starts a generation in which FixedTextureWorkload submits the
 * fixed, label and skybox textures as slices, and every frame pumps FrameExecutor within the Java
 * budget until the commit barrier hands the collected textures to native.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
    private static final String TAG = "GL2JNIView";
    private static final String[] THEME_TEXTURE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".webp"};

    final Renderer renderer = new Renderer();
    private final FrameClock clock = new FrameClock();
    private final FrameExecutor executor = new FrameExecutor();
    private final WorkloadRegistry registry = new WorkloadRegistry();
    private final ArrayList<TextureItem> pendingTextures = new ArrayList<>();
    private boolean fixedTexturesCommitted;
    private volatile boolean reloadLabels;
    private volatile boolean showFps;
    private TextView fpsTextView;

    public GL2JNIView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setPreserveEglContextOnPauseEnabled(context.getSharedPreferences("layout_prefs", Context.MODE_PRIVATE)
                .getBoolean("preserveEglContextOnPause", true));
        registry.register(new FixedTextureWorkload(this));
        setRenderer(renderer);
    }

    public void setFpsTextView(TextView view) {
        fpsTextView = view;
    }

    public void setShowFps(boolean show) {
        showFps = show;
        if (fpsTextView != null) {
            fpsTextView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public boolean getShowFps() {
        return showFps;
    }

    public void setPreserveEglContextOnPauseEnabled(boolean enabled) {
        setPreserveEGLContextOnPause(enabled);
    }

    public boolean isPreserveEglContextOnPauseEnabled() {
        return getPreserveEGLContextOnPause();
    }

    /** Drops the EGL context by a pause that does not preserve it; the resume creates a new surface. */
    public void recreateEglContext(String reason) {
        Log.i(TAG, "recreateEglContext: " + reason);
        boolean preserve = getPreserveEGLContextOnPause();
        setPreserveEGLContextOnPause(false);
        onPause();
        onResume();
        setPreserveEGLContextOnPause(preserve);
    }

    /** The next frame starts a new generation, which rebuilds the label textures in the current locale. */
    public void reloadLocalizedFixedTextures() {
        reloadLabels = true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        final float x = event.getX(), y = event.getY(), pressure = event.getPressure(), size = event.getSize();
        queueEvent(() -> GL2JNILib.onTouch(this, action, x, y, pressure, size));
        return true;
    }

    SliceRecord schedulerRecord(String key) {
        return executor.record(key);
    }

    DecodePool decodePool() {
        return executor.decodePool();
    }

    int currentGeneration() {
        return clock.generation();
    }

    String skyboxPrefix() {
        return "skybox_face_";
    }

    File findThemeTexture(File themeTexturesDir, String stem) {
        if (themeTexturesDir == null) return null;
        for (String ext : THEME_TEXTURE_EXTENSIONS) {
            File file = new File(themeTexturesDir, stem + ext);
            if (file.isFile()) return file;
        }
        return null;
    }

    void enqueueNativeTexture(String name, int textureId) {
        TextureItem item = new TextureItem();
        item.name = name;
        item.textureID = textureId;
        pendingTextures.add(item);
    }

    /** The first commit of a generation replaces native's fixed textures; later ones add to them. */
    void commitFixedTexturesBarrier() {
        ArrayList<TextureItem> textures = new ArrayList<>(pendingTextures);
        pendingTextures.clear();
        if (fixedTexturesCommitted) {
            GL2JNILib.mergeFixedTextures(textures);
        } else {
            GL2JNILib.initFixedTextures(textures);
            fixedTexturesCommitted = true;
        }
    }

    int uploadBitmap2D(Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    int loadTextureFromString(String text) {
        Bitmap bitmap = AppsDataSource.createFontBitmap(text);
        int id = uploadBitmap2D(bitmap);
        bitmap.recycle();
        return id;
    }

    /** Six face images, in asset name order, become the cube map faces +X, -X, +Y, -Y, +Z, -Z. */
    int loadSkyboxTextureFromAssets(Context context, ArrayList<String> assetPaths) {
        ArrayList<String> paths = new ArrayList<>(assetPaths);
        Collections.sort(paths);
        Bitmap[] faces = new Bitmap[paths.size()];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = FixedTextureWorkload.decodeAsset(context, paths.get(i), false);
            if (faces[i] == null) return 0;
        }
        return uploadCubeMap(faces);
    }

    /** A 4x3 cross: row 1 holds -X, +Z, +X, -Z; +Y sits above +Z and -Y below it. */
    int loadSkyboxTextureFromCrossImageAsset(Context context, String assetPath) {
        Bitmap cross = FixedTextureWorkload.decodeAsset(context, assetPath, false);
        if (cross == null) return 0;
        int size = cross.getWidth() / 4;
        int[][] cells = {{2, 1}, {0, 1}, {1, 0}, {1, 2}, {1, 1}, {3, 1}};
        Bitmap[] faces = new Bitmap[6];
        for (int i = 0; i < 6; i++) {
            faces[i] = Bitmap.createBitmap(cross, cells[i][0] * size, cells[i][1] * size, size, size);
        }
        return uploadCubeMap(faces);
    }

    private int uploadCubeMap(Bitmap[] faces) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        for (int i = 0; i < faces.length; i++) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, faces[i], 0);
            faces[i].recycle();
        }
        return ids[0];
    }

    private void startGeneration() {
        int generation = clock.beginGeneration();
        SchedulerDebug.onGeneration(generation);
        executor.reset(generation);
        pendingTextures.clear();
        fixedTexturesCommitted = false;
        registry.startGeneration(generation, executor);
    }

    final class Renderer implements GLSurfaceView.Renderer {
        private long fpsWindowStartNs;
        private int fpsFrames;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GL2JNILib.onSurfaceCreated(getHolder().getSurface());
            reloadLabels = false;
            startGeneration();
            ShortcutNativeBridge.onGraphicsSurfaceCreated(getContext());
            BadgeNativeBridge.repushAllBadges();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GL2JNILib.resizeScreen(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (reloadLabels) {
                reloadLabels = false;
                startGeneration();
            }
            int frame = clock.beginFrame();
            PumpResult result = executor.pump(frame, clock.generation(), FrameSchedLimits.JAVA_CAP_NS);
            GL2JNILib.renderFrame(GL2JNIView.this);
            SchedulerDebug.onFrameEnd(clock, result);
            updateFps();
        }

        private void updateFps() {
            long now = System.nanoTime();
            fpsFrames++;
            if (fpsWindowStartNs == 0) fpsWindowStartNs = now;
            if (now - fpsWindowStartNs < 1_000_000_000L) return;
            final String text = getContext().getString(R.string.fps) + " "
                    + Math.round(fpsFrames * 1e9 / (now - fpsWindowStartNs));
            fpsWindowStartNs = now;
            fpsFrames = 0;
            final TextView label = fpsTextView;
            if (showFps && label != null) label.post(() -> label.setText(text));
        }
    }
}
