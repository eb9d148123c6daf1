/*
 * Finds fixed launcher textures in the APK's textures/ asset folder and in an optional active
 * theme directory, along with localized string labels and skybox images, and submits each one as a
 * slice to the SliceSink when a generation starts. Texture slices decode bitmaps on the view's
 * decode pool and upload them in execute, while string and skybox slices build their GL textures
 * directly in execute through the view. Each slice stores the generation it was submitted under
 * and stops without uploading once the frame's generation differs. Every submitted key becomes a
 * dependency of one commit barrier, whose runnable calls the view's commitFixedTexturesBarrier.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fixed launcher textures, strings, and skybox faces as schedulable slices.
 *
 * <p>Texture decoding runs off the GL thread on the decode pool; GL upload
 * runs in {@code execute()}. A commit barrier waits for all submitted slices
 * (see {@link #onGenerationStart}).</p>
 */
public final class FixedTextureWorkload implements Workload {

    static final String MODULE_TEX = "fixed_textures";
    static final String MODULE_STR = "string_labels";
    static final String MODULE_SKY = "skybox";

    private final GL2JNIView view;
    /**
     * Set by onGenerationStart and copied into each slice's constructor, so all slices built in
     * one discovery pass carry the same generation.
     */
    private int generation;

    public FixedTextureWorkload(GL2JNIView view) {
        this.view = view;
    }

    @Override
    public String moduleId() {
        return MODULE_TEX;
    }

    @Override
    public void onGenerationStart(final int generation, final SliceSink sink) {
        // Must be assigned before discovery runs, because every slice constructor captures this
        // field.
        this.generation = generation;
        discoverAndSubmit(sink);
    }

    @Override
    public void onCancel(final int genId) {
        // Slices recycle their own decoded bitmaps in cancel().
    }

    /**
     * One fixed texture: prefetch or execute starts an off-thread decode at most once, execute
     * keeps returning false until a bitmap or a failure appears, then uploads on the calling
     * thread and registers the GL handle under the slice's debug name.
     */
    final class TexSlice extends AbstractSlice {
        private final FileOrAsset spec;
        private final boolean override;
        private final int submitGeneration;
        /**
         * The decode pool thread writes this and the scheduler thread reads it, which is why it is
         * volatile.
         */
        private volatile Bitmap bitmap;
        private volatile boolean decodeFailed;
        /**
         * Only tryStartDecode reads and writes this, always on the caller's thread.
         */
        private boolean decodeSubmitted;
        private volatile String decodeError;

        TexSlice(final String key, final String name, final String source,
                final FileOrAsset spec, final boolean override, final int submitGeneration) {
            super(key, name, MODULE_TEX, "tex", source, 1, 10, 0L);
            this.spec = spec;
            this.override = override;
            this.submitGeneration = submitGeneration;
        }

        @Override
        public boolean prefetch(final FrameContext ctx) {
            // A stale slice reports prefetch as done, so the scheduler does not wait on it;
            // execute then handles the expiry.
            if (ctx.generation != submitGeneration) return true;
            // Returns false while a submitted decode is still running, or while the pool is
            // missing or refused the job, so the next call retries.
            if (bitmap == null && !decodeFailed) {
                tryStartDecode();
                // Decode still pending.
                if (bitmap == null && !decodeFailed) return false;
            }
            return true;
        }

        @Override
        public boolean execute(final FrameContext ctx) {
            // A stale generation drops any decoded bitmap, marks the record EXPIRED and returns
            // true, which ends the slice without uploading.
            if (ctx.generation != submitGeneration) {
                recycleBitmap();
                markExpired();
                return true;
            }
            final SliceRecord rec = view.schedulerRecord(jobKey());
            if (rec != null) rec.override = override;

            // Returning false with state DECODING lets a later frame call execute again once the
            // pool thread has published the bitmap.
            if (bitmap == null && !decodeFailed) {
                tryStartDecode();
                if (bitmap == null && !decodeFailed) {
                    if (rec != null) rec.state = SliceState.DECODING;
                    return false;
                }
            }
            // A failure is final: an exception during decode, a null decode result, or a flip that
            // returned null all end here with true.
            if (decodeFailed || bitmap == null) {
                if (rec != null) {
                    rec.state = SliceState.FAILED;
                    rec.error = decodeError != null ? decodeError : "decode:null_bitmap";
                }
                return true;
            }

            final int glId = view.uploadBitmap2D(bitmap);
            // The field drops its reference right after upload, so a later cancel will not recycle
            // this bitmap.
            bitmap = null;
            // A handle of 0 means the upload produced no texture, which is recorded as a failure
            // instead of being registered.
            if (glId == 0) {
                if (rec != null) {
                    rec.state = SliceState.FAILED;
                    rec.error = "upload:glGenTextures_failed";
                }
                return true;
            }
            if (rec != null) rec.glHandle = glId;
            view.enqueueNativeTexture(debugName(), glId);
            return true;
        }

        private void tryStartDecode() {
            // These guards allow at most one submission per slice; when trySubmit returns false,
            // decodeSubmitted stays false and the next call tries again.
            if (decodeSubmitted || bitmap != null || decodeFailed) return;
            final DecodePool pool = view.decodePool();
            if (pool == null) return;
            if (pool.trySubmit(new Runnable() {
                @Override
                public void run() {
                    decodeOffThread();
                }
            })) {
                decodeSubmitted = true;
            }
        }

        private void decodeOffThread() {
            // The generation is checked both before and after decoding, so work begun for an old
            // generation never publishes a bitmap.
            if (submitGeneration != view.currentGeneration()) {
                recycleBitmap();
                return;
            }
            final Bitmap decoded;
            try {
                // Every texture is flipped vertically except the one whose debug name is exactly
                // "mblauncher_remove".
                final boolean flipY = !"mblauncher_remove".equals(debugName());
                if (spec.filePath != null) {
                    decoded = decodeFile(spec.filePath, flipY);
                } else {
                    decoded = decodeAsset(view.getContext(), spec.assetPath, flipY);
                }
            } catch (Throwable t) {
                decodeFailed = true;
                decodeError = "decode:" + t.getClass().getSimpleName();
                return;
            }
            // The generation may have moved on while decoding ran, so the result is recycled here
            // and never stored.
            if (submitGeneration != view.currentGeneration()) {
                if (decoded != null) decoded.recycle();
                return;
            }
            if (decoded == null) {
                decodeFailed = true;
                decodeError = "decode:null_bitmap";
                return;
            }
            // This volatile write comes last, so a reader that sees a non-null bitmap sees a fully
            // decoded one.
            bitmap = decoded;
        }

        @Override
        public void cancel(final int generation) {
            recycleBitmap();
        }

        private void recycleBitmap() {
            // The reference is taken and the field cleared before recycling, and the isRecycled
            // check skips a bitmap that has already been released.
            final Bitmap b = bitmap;
            bitmap = null;
            if (b != null && !b.isRecycled()) b.recycle();
        }

        private void markExpired() {
            final SliceRecord rec = view.schedulerRecord(jobKey());
            if (rec != null) {
                rec.state = SliceState.EXPIRED;
                rec.error = "generation_mismatch";
            }
        }
    }

    /**
     * Renders a text string into a GL texture in a single execute call, records a preview of the
     * text, and registers the handle under textureName.
     */
    final class StringSlice extends AbstractSlice {
        private final String textureName;
        private final String text;
        private final int submitGeneration;

        StringSlice(final String key, final String name, final String kind, final String source,
                final String textureName, final String text, final int submitGeneration) {
            super(key, name, MODULE_STR, kind, source, 1, 5, 0L);
            this.textureName = textureName;
            this.text = text;
            this.submitGeneration = submitGeneration;
        }

        @Override
        public boolean execute(final FrameContext ctx) {
            // A stale generation finishes the slice without touching its record.
            if (ctx.generation != submitGeneration) return true;
            final SliceRecord rec = view.schedulerRecord(jobKey());
            if (rec != null) {
                rec.extra = "text=\"" + SchedulerText.preview(text) + "\"";
            }
            final int texture = view.loadTextureFromString(text);
            if (texture == 0) {
                if (rec != null) {
                    rec.state = SliceState.FAILED;
                    rec.error = "upload:string_texture_failed";
                }
                return true;
            }
            if (rec != null) rec.glHandle = texture;
            view.enqueueNativeTexture(textureName, texture);
            return true;
        }
    }

    /**
     * Builds one cubemap from the face asset list and registers it as "mblauncher_skybox".
     */
    final class SkyboxFacesSlice extends AbstractSlice {
        private final ArrayList<String> assetPaths;
        private final int submitGeneration;

        SkyboxFacesSlice(final String key, final ArrayList<String> assetPaths,
                final int submitGeneration) {
            // get(0) throws on an empty list; discoverAndSubmit builds this slice only when there
            // are exactly six faces.
            super(key, "cubemap commit", MODULE_SKY, "commit",
                    "apk:" + assetPaths.get(0), 1, 20, 0L);
            this.assetPaths = assetPaths;
            this.submitGeneration = submitGeneration;
        }

        @Override
        public boolean execute(final FrameContext ctx) {
            if (ctx.generation != submitGeneration) return true;
            final int texture = view.loadSkyboxTextureFromAssets(
                    view.getContext(), assetPaths);
            final SliceRecord rec = view.schedulerRecord(jobKey());
            if (texture == 0) {
                if (rec != null) {
                    rec.state = SliceState.FAILED;
                    rec.error = "upload:cubemap_failed";
                }
                return true;
            }
            if (rec != null) rec.glHandle = texture;
            view.enqueueNativeTexture("mblauncher_skybox", texture);
            return true;
        }
    }

    /**
     * Builds a skybox from a single cross-layout image asset.
     */
    final class SkyboxCrossSlice extends AbstractSlice {
        private final String assetPath;
        private final int submitGeneration;

        SkyboxCrossSlice(final String key, final String assetPath, final int submitGeneration) {
            super(key, basename(assetPath), MODULE_SKY, "cross",
                    "apk:" + assetPath, 1, 20, 0L);
            this.assetPath = assetPath;
            this.submitGeneration = submitGeneration;
        }

        @Override
        public boolean execute(final FrameContext ctx) {
            if (ctx.generation != submitGeneration) return true;
            final int texture = view.loadSkyboxTextureFromCrossImageAsset(
                    view.getContext(), assetPath);
            final SliceRecord rec = view.schedulerRecord(jobKey());
            if (texture == 0) {
                if (rec != null) {
                    rec.state = SliceState.FAILED;
                    rec.error = "upload:skybox_cross_failed";
                }
                return true;
            }
            if (rec != null) rec.glHandle = texture;
            view.enqueueNativeTexture("mblauncher_skybox_cross", texture);
            // The same GL handle is registered under two native names.
            view.enqueueNativeTexture("mblauncher_cubemaps_skybox_in_one", texture);
            return true;
        }
    }

    /**
     * The factories make exactly one of the two paths non-null, and decodeOffThread chooses the
     * file path whenever it is set.
     */
    static final class FileOrAsset {
        final String filePath;
        final String assetPath;

        private FileOrAsset(final String filePath, final String assetPath) {
            this.filePath = filePath;
            this.assetPath = assetPath;
        }

        static FileOrAsset file(final String path) {
            return new FileOrAsset(path, null);
        }

        static FileOrAsset asset(final String path) {
            return new FileOrAsset(null, path);
        }
    }

    /**
     * Submits one StringSlice per config_labels entry, keyed by index (entry 0 gives key
     * "string_labels.config:0" and texture "configStrings0"), then one per R.string field. It
     * returns every key it submitted, so the caller can add them to the barrier.
     */
    List<String> submitLocalizedStrings(final SliceSink sink) {
        final ScheduleHint hint = defaultHint();
        final List<String> deps = new ArrayList<>();

        // R.array.config_labels (string-array), one slice per entry.
        final String[] configLabels =
                view.getResources().getStringArray(R.array.config_labels);
        for (int i = 0; i < configLabels.length; ++i) {
            final String text = configLabels[i];
            final String key = MODULE_STR + ".config:" + i;
            final String name = "configStrings" + i + " \"" + SchedulerText.preview(text) + "\"";
            sink.submit(new StringSlice(key, name, "config",
                    "array:R.array.config_labels[" + i + "]",
                    "configStrings" + i, text, generation), hint);
            deps.add(key);
        }

        // Reflection-enumerated R.string.*: dynamic keys use res name + tex name.
        final Field[] fields = R.string.class.getDeclaredFields();
        for (final Field field : fields) {
            try {
                // A null receiver reads the static field, which holds the resource id.
                final int resId = field.getInt(null);
                final String text = view.getContext().getString(resId);
                final String key = MODULE_STR + ".res:" + field.getName();
                final String tex = "stringTexture_" + field.getName();
                sink.submit(new StringSlice(key, tex, "res",
                        "string:R.string." + field.getName(),
                        tex, text, generation), hint);
                deps.add(key);
            } catch (Exception e) {
                Log.w(SchedulerDebug.TAG_STR, "skip string field " + field.getName() +
                        ": " + e.getMessage());
            }
        }
        return deps;
    }

    /**
     * First builds texture slices from the APK assets, where a theme file with the same stem takes
     * the place of the APK asset. It then adds theme-only textures, the skybox slices and the
     * string slices, and finally submits one barrier that depends on all of them.
     */
    private void discoverAndSubmit(final SliceSink sink) {
        final ScheduleHint hint = defaultHint();
        final List<String> deps = new ArrayList<>();

        final File themeTextures;
        // A null or empty theme root means there is no theme directory, and themeTextures stays
        // null.
        final String themeRoot = GL2JNILib.nativeGetActiveTheme();
        if (themeRoot != null && !themeRoot.isEmpty()) {
            themeTextures = new File(themeRoot, "textures");
        } else {
            themeTextures = null;
        }
        if (themeTextures != null) {
            Log.i("GL2JNIView", "loadFixedTexturesFromAssets: theme textures dir = "
                    + themeTextures.getAbsolutePath() + "  exists="
                    + themeTextures.isDirectory());
        }

        final AssetManager assets = view.getContext().getAssets();
        final String[] textureFiles;
        try {
            textureFiles = assets.list("textures");
        } catch (final IOException error) {
            Log.e("GL2JNIView", "Unable to list textures asset folder", error);
            // A listing failure returns before anything is submitted, including the string slices
            // and the barrier.
            return;
        }
        // An empty asset folder also returns early, so no barrier is submitted for this
        // generation.
        if (textureFiles == null || textureFiles.length == 0) {
            Log.w("GL2JNIView", "No texture assets found in textures/");
            return;
        }

        final Set<String> fixedApkStems = new HashSet<>();
        final ArrayList<String> skyboxFacePaths = new ArrayList<>();
        String skyboxAtlasPath = null;

        for (final String file : textureFiles) {
            if (file == null) continue;
            final String lowerName = file.toLowerCase();
            // The extension check uses the lower-cased name, so "ICON.PNG" passes.
            if (!lowerName.endsWith(".png") && !lowerName.endsWith(".jpg") &&
                    !lowerName.endsWith(".jpeg") && !lowerName.endsWith(".webp") &&
                    !lowerName.endsWith(".bmp") && !lowerName.endsWith(".gif")) {
                continue;
            }
            final int dot = file.lastIndexOf('.');
            // The stem drops the last extension, so "mblauncher_icon.png" becomes
            // "mblauncher_icon"; a name whose only dot is at index 0 keeps the whole name.
            final String key = dot > 0 ? file.substring(0, dot) : file;

            // Names containing mblauncher_ become texture slices, loaded from the theme file with
            // the same stem when findThemeTexture returns one.
            if (key.contains("mblauncher_")) {
                final File themeOverride = view.findThemeTexture(themeTextures, key);
                final String subKey = MODULE_TEX + ".tex:" + key;
                final String source;
                final FileOrAsset spec;
                final boolean override;
                if (themeOverride != null) {
                    source = "theme:" + themeOverride.getAbsolutePath();
                    spec = FileOrAsset.file(themeOverride.getAbsolutePath());
                    override = true;
                } else {
                    source = "apk:textures/" + file;
                    spec = FileOrAsset.asset("textures/" + file);
                    override = false;
                }
                sink.submit(new TexSlice(subKey, key, source, spec, override, generation), hint);
                deps.add(subKey);
                // Recording the stem keeps the theme pass below from submitting a second slice for
                // the same texture.
                fixedApkStems.add(key);
                continue;
            }

            // Atlas or cross names are checked first; each match overwrites skyboxAtlasPath, so
            // only the last match in listing order is kept.
            if (key.contains("skybox_")) {
                if ("skybox_gothi_1".equals(key) || key.contains("skybox_gothi_1") ||
                        key.contains("skybox_atlas") || key.contains("skybox_cross")) {
                    skyboxAtlasPath = "textures/" + file;
                    Log.i("GL2JNIView", "skybox cross asset found: " + file);
                } else if (key.contains(view.skyboxPrefix())) {
                    skyboxFacePaths.add("textures/" + file);
                    Log.i("GL2JNIView", "skybox face asset found: " + file);
                } else {
                    Log.i("GL2JNIView", "Ignored skybox asset filename: " + file);
                }
            }
        }

        // The theme pass accepts fewer extensions than the asset pass (no bmp or gif). It only
        // adds mblauncher_ stems that no APK asset already covered.
        if (themeTextures != null && themeTextures.isDirectory()) {
            final File[] themeFiles = themeTextures.listFiles();
            if (themeFiles != null) {
                for (final File themeFile : themeFiles) {
                    final String name = themeFile.getName();
                    final String lowerName = name.toLowerCase();
                    if (!lowerName.endsWith(".png") && !lowerName.endsWith(".jpg") &&
                            !lowerName.endsWith(".jpeg") && !lowerName.endsWith(".webp")) {
                        continue;
                    }
                    // The extension check above guarantees a dot in the name, so lastIndexOf is
                    // never -1 here.
                    final String key = name.substring(0, name.lastIndexOf('.'));
                    if (!key.contains("mblauncher_")) continue;
                    if (fixedApkStems.contains(key)) continue;
                    final String subKey = MODULE_TEX + ".tex:" + key;
                    sink.submit(new TexSlice(subKey, key,
                            "theme:" + themeFile.getAbsolutePath(),
                            FileOrAsset.file(themeFile.getAbsolutePath()), true, generation), hint);
                    deps.add(subKey);
                    fixedApkStems.add(key);
                }
            }
        }

        // A cubemap is submitted only when exactly six faces were found; any other count submits
        // nothing for faces.
        if (skyboxFacePaths.size() == 6) {
            final String subKey = MODULE_SKY + ".commit:mblauncher_skybox";
            sink.submit(new SkyboxFacesSlice(subKey, skyboxFacePaths, generation), hint);
            deps.add(subKey);
        }
        if (skyboxAtlasPath != null) {
            // The key uses the extension-free file name, so "textures/skybox_cross.png" gives
            // "skybox.cross:skybox_cross".
            final String subKey = MODULE_SKY + ".cross:" + basename(skyboxAtlasPath);
            sink.submit(new SkyboxCrossSlice(subKey, skyboxAtlasPath, generation), hint);
            deps.add(subKey);
        }

        // String slice keys join the dependency list, so the barrier also waits for every label
        // texture.
        deps.addAll(submitLocalizedStrings(sink));

        // The barrier is submitted last, after every key it depends on has been submitted.
        sink.submitBarrier("barrier.commit:" + MODULE_TEX, "initFixedTextures", deps,
                new Runnable() {
                    @Override
                    public void run() {
                        view.commitFixedTexturesBarrier();
                    }
                });
    }

    /**
     * Each call builds a new hint, which all slices from that discovery call share; the budget of
     * 20_000_000 ns is 20 ms, with at most 14 items per frame.
     */
    private static ScheduleHint defaultHint() {
        final ScheduleHint hint = new ScheduleHint();
        hint.startFrame = FrameSchedLimits.START_FRAME_DEFAULT;
        hint.budgetNs = FrameSchedLimits.JAVA_CAP_NS;
        hint.maxItemsPerFrame = FrameSchedLimits.MAX_ITEMS_PER_LANE;
        hint.atLeastOne = FrameSchedLimits.AT_LEAST_ONE;
        return hint;
    }

    private static String basename(final String path) {
        // Both separators are accepted, so "textures/skybox_atlas.jpg" gives "skybox_atlas"; a
        // name beginning with a dot keeps it.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        final int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return name;
    }

    static Bitmap decodeFile(final String filePath, final boolean flipY) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inScaled false the bitmap keeps the file's pixel size instead of being scaled for
        // screen density.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return maybeFlip(BitmapFactory.decodeFile(filePath, opts), flipY);
    }

    static Bitmap decodeAsset(final Context context, final String assetPath,
            final boolean flipY) {
        final AssetManager assets = context.getAssets();
        InputStream input = null;
        Bitmap bitmap = null;
        try {
            // An IOException is logged and the method returns null, which the slice then records
            // as "decode:null_bitmap"; the stream is closed in finally on both paths.
            input = assets.open(assetPath);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(input, null, opts);
        } catch (IOException error) {
            Log.e(SchedulerDebug.TAG_TEX, "Failed to decode asset texture: " + assetPath, error);
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException ignore) {}
            }
        }
        return maybeFlip(bitmap, flipY);
    }

    private static Bitmap maybeFlip(Bitmap bitmap, final boolean flipY) {
        // A null bitmap is passed through unchanged.
        if (bitmap == null || !flipY) return bitmap;
        final Matrix matrix = new Matrix();
        // A Y scale of -1 mirrors the image vertically.
        matrix.preScale(1.0f, -1.0f);
        final Bitmap flipped = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was created.
        if (flipped != bitmap) bitmap.recycle();
        return flipped;
    }
}
