/*
 * Collects finished analytics_*.jsonl logs from the app's files/analytics directory, zips a batch
 * into the cache directory and POSTs it as a multipart form to UPLOAD_URL. The source logs are
 * deleted only after the server answers 2xx with JSON code 0. Triggers come from four places: a
 * fixed-delay poll on one daemon worker thread, the lifecycle callback when the last started
 * activity stops, onAppStop, and a JVM shutdown hook; all of them end in checkAndUploadSync. That
 * method decides using two timestamps kept in SharedPreferences: the checkpoint time, which drives
 * the 6-hour fallback, and the last success time, which drives the 30-minute guard. Both are reset
 * together after a successful upload. init must run first to set the application context; until
 * then checkAndUploadSync returns false.
 */
package com.qualeren.metalboxlauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * 埋点日志智能检查点上传器
 *
 * 核心特性：
 *   1. 应用切入后台/息屏 (onStop) 时触发回调检查，并在合适条件下静默打包上传。
 *   2. Application.ActivityLifecycleCallbacks 记录用户执行 onStart/onStop，避免横竖屏/Activity 跳转误判。
 *   3. ScheduledExecutor 每隔 15 分钟在后台线程进行轮询检查。
 *   4. 分级增量上传条件：文件数达到 4 个，或总大小达到 10MB，或距离上次检查点已超 6 小时。
 *   5. 单次打包原始总大小上限 15MB，目标 zip 不超过 10MB，且服务器限流为每 IP 每小时 2 次。
 */
public class AnalyticsUploader {

    private static final String TAG = "AnalyticsUploader";

    // ---------------- 配置常量 ----------------

    public static final String UPLOAD_URL = System.getProperty("metalbox.upload.url", "https://api.upload-service.example/api/upload");

    // 多层次触发上传阈值
    public static final long UPLOAD_INTERVAL_MS = 6L * 60 * 60 * 1000L;                 // 6 小时定时兜底
    /**
     * Counts only files that getEligibleFiles kept after dropping active, empty and non-matching
     * files; four such files trigger an upload however small they are.
     */
    public static final int TRIGGER_FILE_COUNT_THRESHOLD = 4;                          // >= 4 个 analytics 日志文件
    /**
     * Compared with the sum of raw eligible file sizes, not the zip size: 10 * 1024 * 1024 =
     * 10,485,760 bytes.
     */
    public static final long TRIGGER_TOTAL_SIZE_THRESHOLD_BYTES = 10L * 1024 * 1024;    // 总大小 >= 10MB 触发

    // 客户端最小间隔频率防护 (30 分钟)：结合服务端每小时 2 次限流策略
    public static final long MIN_UPLOAD_INTERVAL_MS = 30L * 60 * 1000L;

    // 服务端安全上传阈值 (10MB)
    public static final long MAX_UPLOAD_FILE_SIZE_BYTES = 10L * 1024 * 1024;

    // 后台轮询频率 (15 分钟)
    public static final long POLL_INTERVAL_MS = 15L * 60 * 1000L;
    // App 启动后延迟 30 秒执行首次轮询检查
    public static final long POLL_INITIAL_DELAY_MS = 30L * 1000L;

    // HTTP 通信超时时间
    public static final int CONNECT_TIMEOUT_MS = 20000;
    /**
     * A timeout surfaces as an exception that uploadMultipartFile turns into false, so the logs
     * are kept for a later run.
     */
    public static final int READ_TIMEOUT_MS = 60000;

    /**
     * Resolved under Context.getFilesDir(), so the logs live in app-private internal storage.
     */
    public static final String ANALYTICS_DIR_NAME = "analytics";
    /**
     * Millisecond precision keeps zip names from two runs within the same second apart.
     */
    public static final String ZIP_DATE_FORMAT = "yyyyMMdd_HHmmssSSS";

    // ---------------- SharedPreferences 常量 ----------------

    private static final String PREFS_NAME = "analytics_uploader_prefs";
    /**
     * Start of the current accumulation window; set on first init and on every successful upload,
     * and read for the 6-hour fallback.
     */
    private static final String KEY_CHECKPOINT_TIME = "checkpoint_last_upload_time";
    /**
     * Drives the 30-minute guard; the default of 0 means a first-ever upload is never throttled.
     */
    private static final String KEY_LAST_UPLOAD_SUCCESS_TIME = "last_successful_upload_time";

    // ---------------- 单例成员 ----------------

    private static volatile AnalyticsUploader sInstance;
    /**
     * Held for the length of one checkAndUploadSync run and cleared in its finally block, so an
     * overlapping trigger returns false instead of packing the same files twice.
     */
    private final AtomicBoolean mIsUploading = new AtomicBoolean(false);
    /**
     * One thread runs both the periodic poll and every checkAndUploadAsync task, so queued checks
     * execute one after another; it is a daemon thread so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AnalyticsUploader-Worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Application context set once by init; while it is null, checkAndUploadSync returns false at
     * once.
     */
    private Context mAppContext;
    /**
     * Guards init against registering the poll, callbacks and shutdown hook more than once.
     */
    private boolean mInitialized = false;

    private AnalyticsUploader() {}

    /**
     * Double-checked locking; because sInstance is volatile, a thread that sees it non-null also
     * sees a fully constructed object.
     */
    public static AnalyticsUploader getInstance() {
        if (sInstance == null) {
            synchronized (AnalyticsUploader.class) {
                if (sInstance == null) {
                    sInstance = new AnalyticsUploader();
                }
            }
        }
        return sInstance;
    }

    // ---------------- 初始化与生命周期管理 ----------------

    /**
     * 初始化埋点上传器，注册生命周期回调与后台轮询调度器
     *
     * @param context 上下文（可为 Activity 或 Application）
     */
    public synchronized void init(Context context) {
        // Second and later calls do nothing, even if they pass a different context.
        if (mInitialized) return;
        // Keeps the application context rather than a possibly short-lived Activity; this is also
        // what makes the Application cast below succeed.
        mAppContext = context.getApplicationContext();
        mInitialized = true;

        // 1. 首次初始化时记录检查点时间
        long lastCheckpoint = getLastCheckpointTime(mAppContext);
        // A stored 0 means nothing has been saved yet. Seeding it with now makes the 6-hour
        // fallback count from the first launch; otherwise it would fire at once, since time 0 is
        // far more than 6 hours ago.
        if (lastCheckpoint <= 0L) {
            saveCheckpointTime(mAppContext, System.currentTimeMillis());
            Log.i(TAG, "Initialized first checkpoint at " + System.currentTimeMillis());
        }

        // 2. 注册后台定时器轮询 (每 15 分钟轮询检查一次文件数/大小/间隔)
        mScheduler.scheduleWithFixedDelay(() -> {
            // The first run comes 30 s after init, then each run starts 15 min after the previous
            // one ends (fixed delay). Catching Throwable matters because an exception escaping a
            // scheduled task cancels all its later runs.
            try {
                Log.d(TAG, "Checkpoint: 15-minute polling tick triggered");
                // Runs on the worker thread, so the network upload never blocks the caller of
                // init.
                checkAndUploadSync(false);
            } catch (Throwable e) {
                Log.e(TAG, "Polling check failed: " + e.getMessage(), e);
            }
        }, POLL_INITIAL_DELAY_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

        // 3. 注册 Activity 生命周期回调
        if (mAppContext instanceof Application) {
            ((Application) mAppContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Counts activities between onStart and onStop. During a rotation or a switch
                // between activities, the next one normally starts before the previous one stops,
                // so the count stays above zero and no upload fires.
                private int startedActivities = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {}

                @Override
                public void onActivityStarted(Activity activity) {
                    startedActivities++;
                }

                @Override public void onActivityResumed(Activity activity) {}
                @Override public void onActivityPaused(Activity activity) {}

                @Override
                public void onActivityStopped(Activity activity) {
                    startedActivities--;
                    // Clamping at zero keeps the counter from going negative when stops outnumber
                    // recorded starts, so the next start brings it back to one.
                    if (startedActivities <= 0) {
                        startedActivities = 0;
                        Log.i(TAG, "Checkpoint: App entered background (all activities stopped)");
                        // App 由真实前台进入后台，立即触发异步检查与静默打包上传
                        checkAndUploadAsync(false);
                    }
                }

                @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
                @Override public void onActivityDestroyed(Activity activity) {}
            });
        }

        // 4. 注册 ProcessDied / 进程正常关停 Hook
        try {
            // Calls checkAndUploadSync directly on the hook's own thread; if a worker run is in
            // progress, the hook waits for the instance lock.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Log.i(TAG, "Checkpoint: JVM shutdown / onProcessDied hook triggered");
                // 同步执行检查与上传
                checkAndUploadSync(false);
            }, "Analytics-ShutdownHook"));
        } catch (Throwable t) {
            // A registration failure is only logged; polling and lifecycle triggers still work.
            Log.w(TAG, "Failed to register shutdown hook: " + t.getMessage());
        }

        Log.i(TAG, "AnalyticsUploader initialized successfully.");
    }

    /**
     * 应用停止时调用；尚未初始化时先行初始化
     */
    public void onAppStop(Context context) {
        // Lets callers that arrive before init still get a working uploader; with a null context
        // and no earlier init, the queued check returns false because mAppContext is null.
        if (!mInitialized && context != null) {
            init(context);
        }
        Log.i(TAG, "Checkpoint: onAppStop() triggered");
        // Not forced, so the thresholds and the 30-minute guard still apply.
        checkAndUploadAsync(false);
    }

    // ---------------- 核心判断与上传逻辑 ----------------

    /**
     * 异步触发检查与上传
     */
    public void checkAndUploadAsync(boolean force) {
        // Queued on the single worker thread behind any pending poll; the returned Future is
        // ignored, so errors show up only through the log in the catch.
        mScheduler.submit(() -> {
            try {
                checkAndUploadSync(force);
            } catch (Throwable e) {
                Log.e(TAG, "checkAndUploadAsync error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 同步执行检查、打包与上传逻辑
     *
     * @param force 是否强制上传（跳过触发条件与客户端频率防护）
     */
    public synchronized boolean checkAndUploadSync(boolean force) {
        if (mAppContext == null) {
            Log.w(TAG, "mAppContext is null, skipping checkAndUploadSync");
            return false;
        }

        // 防止并发执行上传线程
        if (!mIsUploading.compareAndSet(false, true)) {
            Log.d(TAG, "Upload task is already running, skipping this trigger.");
            return false;
        }

        // Declared outside the try so the catch block can remove a partial zip.
        File zipFile = null;
        try {
            // 1. 获取可打包的日志文件列表 (排除当前正在写入的实时日志文件)
            List<File> eligibleFiles = getEligibleFiles(mAppContext);
            // With nothing to pack, neither timestamp changes, so the 6-hour window keeps running.
            if (eligibleFiles.isEmpty()) {
                Log.d(TAG, "No eligible analytics files found to package.");
                return false;
            }

            // 2. 多层次增量聚合评估条件
            long now = System.currentTimeMillis();
            long lastCheckpoint = getLastCheckpointTime(mAppContext);
            long totalSize = calculateTotalSize(eligibleFiles);
            // Example: a checkpoint 6.5 h ago gives 23,400,000 ms, which is at least
            // UPLOAD_INTERVAL_MS (21,600,000), so isTimeoutTriggered is true even with one small
            // file.
            long elapsedSinceCheckpoint = now - lastCheckpoint;

            boolean isTimeoutTriggered = elapsedSinceCheckpoint >= UPLOAD_INTERVAL_MS;
            boolean isFileCountTriggered = eligibleFiles.size() >= TRIGGER_FILE_COUNT_THRESHOLD; // >= 4 个立刻触发
            boolean isSizeTriggered = totalSize >= TRIGGER_TOTAL_SIZE_THRESHOLD_BYTES;

            // Any single condition is enough; force skips all three.
            if (!force && !isTimeoutTriggered && !isFileCountTriggered && !isSizeTriggered) {
                Log.d(TAG, "Trigger conditions not met. Files=" + eligibleFiles.size() + "/" + TRIGGER_FILE_COUNT_THRESHOLD +
                        ", TotalSize=" + totalSize / 1024 + "KB/" + TRIGGER_TOTAL_SIZE_THRESHOLD_BYTES / 1024 + "KB" +
                        ", TimeElapsed=" + elapsedSinceCheckpoint / 1000 / 60 + "m/" + UPLOAD_INTERVAL_MS / 1000 / 60 + "m");
                return false;
            }

            // 3. 客户端最小间隔频率防护 (>= 30 分钟)
            long lastSuccessTime = getLastUploadSuccessTime(mAppContext);
            // Example: a last success 20 minutes ago gives 1,200,000 ms, below 1,800,000, so a
            // triggered upload is still refused; with the default of 0 the difference is huge and
            // the check passes.
            if (!force && (now - lastSuccessTime < MIN_UPLOAD_INTERVAL_MS)) {
                Log.w(TAG, "Upload throttled by client-side rate guard. Elapsed=" + (now - lastSuccessTime) / 1000 +
                        "s, minimum=" + (MIN_UPLOAD_INTERVAL_MS / 1000) + "s. Avoid exceeding server 2 uploads/hour limit.");
                return false;
            }

            Log.i(TAG, "Trigger condition satisfied! Eligible files: " + eligibleFiles.size() + ", totalSize: " + totalSize + " bytes, force: " + force);

            // 4. 选择打包文件集合 (单次包含所有有效日志，或最大安全限制限制内)
            List<File> selectedFiles = selectFilesToPack(eligibleFiles);
            // The selection is empty only when every eligible file exceeds
            // MAX_UPLOAD_FILE_SIZE_BYTES.
            if (selectedFiles.isEmpty()) {
                Log.w(TAG, "No valid files selected for packaging.");
                return false;
            }

            // 5. 创建物理 ZIP 包
            String zipFileName = generateZipFileName(mAppContext, now);
            // Written to the cache directory, outside files/analytics, so the zip itself can never
            // be picked up as an eligible log.
            zipFile = new File(mAppContext.getCacheDir(), zipFileName);
            Log.i(TAG, "Packaging " + selectedFiles.size() + " files into " + zipFile.getName());

            boolean packOk = createZipFile(selectedFiles, zipFile);
            // A true result alone is not trusted; a missing or zero-length zip also counts as a
            // failure and is removed.
            if (!packOk || !zipFile.exists() || zipFile.length() == 0) {
                Log.e(TAG, "Failed to create zip package or zip is empty.");
                safeDelete(zipFile);
                return false;
            }

            // 6. 最终大小安全防护检查 (服务端10MB限制)
            if (zipFile.length() > MAX_UPLOAD_FILE_SIZE_BYTES) {
                // The compressed size is checked separately because up to 15 MB of raw logs may be
                // packed; an oversized zip is discarded and the logs stay for a later run.
                Log.e(TAG, "Zip file size (" + zipFile.length() + " bytes) exceeds maximum limit " + MAX_UPLOAD_FILE_SIZE_BYTES + " bytes (10MB). Aborting upload.");
                safeDelete(zipFile);
                return false;
            }

            Log.i(TAG, "Uploading " + zipFile.getName() + " (" + zipFile.length() + " bytes) to " + UPLOAD_URL);

            // 7. 在当前线程同步执行网络上传
            boolean uploadSuccess = uploadMultipartFile(zipFile);

            if (uploadSuccess) {
                Log.i(TAG, "Upload SUCCESS! Cleaning up local zip and " + selectedFiles.size() + " packaged files.");
                // 8. 上传成功，安全清理本地打包文件与原始已打包日志文件
                safeDelete(zipFile);
                for (File f : selectedFiles) {
                    // A file that cannot be deleted stays eligible and will be packed again next
                    // time.
                    if (!f.delete()) {
                        Log.w(TAG, "Failed to delete packaged file: " + f.getName());
                    }
                }

                // 更新成功上传时间戳与阶段性检查点时间
                long finalNow = System.currentTimeMillis();
                // Both timestamps take the time after the upload finishes, not now from the start,
                // so a slow upload still leaves a full 30 minutes before the next one.
                saveCheckpointTime(mAppContext, finalNow);
                saveLastUploadSuccessTime(mAppContext, finalNow);
                Log.i(TAG, "Checkpoint time updated to " + finalNow);
                return true;
            } else {
                // Failure leaves both timestamps unchanged, so the trigger condition still holds
                // and the next poll or background event retries.
                Log.w(TAG, "Upload FAILED! Removing temporary zip and keeping original log files for next attempt.");
                // 上传失败，删除打包的 zip 文件，原日志文件原封不动，待下次重试
                safeDelete(zipFile);
                return false;
            }

        } catch (Throwable t) {
            // Catches anything thrown by file, JSON or network code, so a trigger never throws and
            // the finally block still runs.
            Log.e(TAG, "checkAndUploadSync unexpected error: " + t.getMessage(), t);
            if (zipFile != null && zipFile.exists()) {
                safeDelete(zipFile);
            }
            return false;
        } finally {
            // Releases the flag on every path, including each early return above.
            mIsUploading.set(false);
        }
    }

    // ---------------- 物理打包与路径辅助提取 ----------------

    /**
     * 获取 files/analytics/ 目录内按时间戳从旧到新排序的有效可压缩日志文件列表（排除当前正在写入的文件）
     */
    public List<File> getEligibleFiles(Context context) {
        // Only entries directly in this directory are considered; subdirectories are skipped by
        // the isFile check below.
        File analyticsDir = new File(context.getFilesDir(), ANALYTICS_DIR_NAME);
        if (!analyticsDir.exists() || !analyticsDir.isDirectory()) {
            return Collections.emptyList();
        }

        String currentWriting = null;
        try {
            // 尝试通过本地库接口获取 native 当前写入日志的路径
            currentWriting = GL2JNILib.nativeGetAnalyticsCurrentFile();
        } catch (Throwable t) {
            // native 接口不可用时回退到按修改时间排除
            Log.w(TAG, "GL2JNILib.nativeGetAnalyticsCurrentFile() call failed: " + t.getMessage());
        }

        File currentFile = null;
        // An empty path is treated like no answer, which switches exclusion to the
        // modification-time fallback.
        if (currentWriting != null && !currentWriting.isEmpty()) {
            currentFile = new File(currentWriting);
        }

        File[] files = analyticsDir.listFiles();
        // listFiles returns null on an I/O error or if the path is no longer a directory.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<File> eligible = new ArrayList<>();
        for (File f : files) {
            if (!f.isFile()) continue;
            String name = f.getName();

            // 仅打包 analytics_*.jsonl 格式文件
            if (!name.startsWith("analytics_") || !name.endsWith(".jsonl")) {
                continue;
            }

            // 排除正在写入的文件
            if (currentFile != null) {
                // Matches by absolute path or by bare name; a relative native path resolves
                // against the process working directory, so the name comparison still catches it.
                if (f.getAbsolutePath().equals(currentFile.getAbsolutePath()) || name.equals(currentFile.getName())) {
                    Log.d(TAG, "Excluding active writing file: " + name);
                    continue;
                }
            } else {
                long age = System.currentTimeMillis() - f.lastModified();
                // Fallback: a file modified within the last 5,000 ms is taken as still being
                // written; a negative age, from a timestamp in the future, does not exclude the
                // file.
                if (age >= 0 && age < 5000) {
                    Log.d(TAG, "Excluding recently modified file (fallback): " + name);
                    continue;
                }
            }

            // Empty logs are skipped and left on disk.
            if (f.length() == 0) {
                continue;
            }

            eligible.add(f);
        }

        // 按照最后修改时间戳从最旧到最新正序排列
        Collections.sort(eligible, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Oldest first, so selectFilesToPack fills the batch with the oldest logs;
        // Collections.sort is stable, so files with equal timestamps keep their listing order.
        return eligible;
    }

    /**
     * 产生 <yyyyMMdd_HHmmssSSS>_<anonymousId>_analytics.zip 格式文件名
     */
    public static String generateZipFileName(Context context, long timeMillis) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe; it
        // formats in the default time zone, and Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat(ZIP_DATE_FORMAT, Locale.US);
        String timestamp = sdf.format(new Date(timeMillis));
        String anonymousId = AnonymousIdUtil.getAnonymousId(context);
        // A null or blank ID falls back to a fixed placeholder, so the name always has three
        // parts.
        if (anonymousId == null || anonymousId.trim().isEmpty()) {
            anonymousId = "anonymous";
        }
        // The ID is inserted as is, so it also appears in the multipart filename header.
        return timestamp + "_" + anonymousId + "_analytics.zip";
    }

    /**
     * 在限制范围内选取文件进行打包：
     *  - 跳过超过 10MB 的单文件，单次压缩包总原始大小不超过 15MB（至少包含一个文件）。
     */
    private List<File> selectFilesToPack(List<File> eligibleFiles) {
        List<File> selected = new ArrayList<>();
        long totalSize = 0L;
        // 单次压缩包内原始文件总大小上限（15MB）
        long maxPackSize = 15L * 1024 * 1024;

        for (File f : eligibleFiles) {
            // 过滤超出自身最大大小限制（10MB）的单文件
            if (f.length() > MAX_UPLOAD_FILE_SIZE_BYTES) {
                Log.w(TAG, "Single log file exceeds 10MB limit, skipping: " + f.getName());
                continue;
            }

            // The first accepted file is taken without checking the 15 MB cap; because larger
            // files were skipped above, it is at most 10 MB.
            if (!selected.isEmpty()) {
                // 如果加上当前文件超过最大包大小限制，则立即终断文件选取
                if (totalSize + f.length() > maxPackSize) {
                    // Stops at the first file that would overflow instead of searching for smaller
                    // later ones, which keeps strict oldest-first order. Example: sizes 6, 6 and 4
                    // MB give 12 MB after two files; 16 MB would exceed 15, so the 4 MB file
                    // waits.
                    break;
                }
            }

            selected.add(f);
            totalSize += f.length();
        }

        return selected;
    }

    /**
     * 标准 zip 压缩实现，将传入文件列表归档至指定输出 ZIP 文件
     */
    private boolean createZipFile(List<File> files, File outZip) {
        // One read buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        try (FileOutputStream fos = new FileOutputStream(outZip);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             ZipOutputStream zos = new ZipOutputStream(bos)) {

            for (File file : files) {
                // Entries are stored flat under each file's bare name; the names are unique
                // because all files come from one directory.
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified());
                zos.putNextEntry(entry);

                try (FileInputStream fis = new FileInputStream(file);
                     BufferedInputStream bis = new BufferedInputStream(fis)) {
                    int count;
                    while ((count = bis.read(buffer)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                }
                zos.closeEntry();
            }
            // Writes the central directory before the streams close.
            zos.finish();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "createZipFile error: " + e.getMessage(), e);
            // Removes a partial zip; the caller deleting it again does no harm, since safeDelete
            // checks that the file exists.
            safeDelete(outZip);
            return false;
        }
    }

    // ---------------- 网络与 Multipart 上传实现 ----------------

    /**
     * 基于 HttpURLConnection 的 Multipart 表单文件上传
     */
    private boolean uploadMultipartFile(File file) {
        // The random 32-hex-digit suffix makes it very unlikely that the boundary appears inside
        // the zip bytes.
        String boundary = "----MetalBoxFormBoundary" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(UPLOAD_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // 设置 HTTP 请求头
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "MetalBoxLauncher-Android");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // 构造表单头与表单尾帧，表单字段名为 "file"
            String headPart = "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n" +
                    "Content-Type: application/zip\r\n\r\n";
            // The closing delimiter adds a trailing "--"; with a 56-character boundary it is
            // always 64 bytes.
            String footPart = "\r\n--" + boundary + "--\r\n";

            byte[] headBytes = headPart.getBytes(StandardCharsets.UTF_8);
            byte[] footBytes = footPart.getBytes(StandardCharsets.UTF_8);

            // 计算并发送固定长度的 HTTP 负载体
            long contentLength = headBytes.length + file.length() + footBytes.length;
            // Fixed-length mode streams the body without buffering it in memory, but the count
            // must be exact: header + zip length + footer. Example: a 150-byte header and a
            // 2,000,000-byte zip with the 64-byte footer give 2,000,214.
            conn.setFixedLengthStreamingMode(contentLength);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(headBytes);

                try (FileInputStream fis = new FileInputStream(file);
                     BufferedInputStream bis = new BufferedInputStream(fis)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = bis.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                }

                os.write(footBytes);
                os.flush();
            }

            // 获取服务端处理响应结果 (JSON)
            int statusCode = conn.getResponseCode();
            String respText = "";
            // A non-2xx body comes from getErrorStream, which may return null; readStreamToString
            // maps that to an empty string.
            if (statusCode >= 200 && statusCode < 300) {
                respText = readStreamToString(conn.getInputStream());
            } else {
                respText = readStreamToString(conn.getErrorStream());
            }

            Log.i(TAG, "Server response (HTTP " + statusCode + "): " + respText);

            // 解析并校验返回的 JSON 业务逻辑 code 字段 (必须严格等于 0 才代表成功处理上传)
            if (statusCode >= 200 && statusCode < 300) {
                if (respText != null && !respText.trim().isEmpty()) {
                    // A 2xx body that is not JSON throws here, and the outer catch turns that into
                    // false.
                    JSONObject json = new JSONObject(respText);
                    // A missing or non-numeric code defaults to -1, so only an explicit 0 counts
                    // as success.
                    int code = json.optInt("code", -1);
                    if (code == 0) {
                        JSONObject data = json.optJSONObject("data");
                        Log.i(TAG, "Upload accepted by server: " + data);
                        return true;
                    } else {
                        // Uses message first, then msg, then a fixed text.
                        String msg = json.optString("message", json.optString("msg", "Unknown error"));
                        Log.e(TAG, "Upload rejected with business error code " + code + ": " + msg);
                        return false;
                    }
                } else {
                    Log.e(TAG, "Server returned empty response body.");
                    return false;
                }
            } else if (statusCode == 429) {
                // 429 and 413 are only logged differently; every non-success returns false and
                // keeps the logs.
                Log.w(TAG, "Server rate limit hit (HTTP 429: max 2 uploads per hour per IP).");
                return false;
            } else if (statusCode == 413) {
                Log.e(TAG, "Server rejected payload: file size too large (HTTP 413).");
                return false;
            } else {
                Log.e(TAG, "Server error HTTP " + statusCode + ": " + respText);
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Network upload exception: " + e.getMessage(), e);
            return false;
        } finally {
            if (conn != null) {
                // Releases the connection on every path, including after exceptions.
                conn.disconnect();
            }
        }
    }

    private String readStreamToString(InputStream is) {
        if (is == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // Lines are rejoined with '\n' and the trim removes the trailing one; the text is used
            // only for logging and JSON parsing.
            return sb.toString().trim();
        } catch (IOException e) {
            Log.w(TAG, "Error reading response stream: " + e.getMessage());
            return "";
        }
    }

    // ---------------- 辅助小工具 ----------------

    private long calculateTotalSize(List<File> files) {
        long total = 0L;
        for (File f : files) {
            // length() gives 0 for a file that was removed after listing, so it adds nothing.
            total += f.length();
        }
        return total;
    }

    private void safeDelete(File file) {
        if (file != null && file.exists()) {
            try {
                // The result of delete is ignored; callers need only a best-effort removal of
                // temporary zips.
                file.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------- 持久化检查点时间管理 ----------------

    public static long getLastCheckpointTime(Context context) {
        // MODE_PRIVATE keeps the prefs file private to this app; a 0 default signals that no
        // checkpoint has been stored.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_CHECKPOINT_TIME, 0L);
    }

    public static void saveCheckpointTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory value at once and writes it to disk in the background.
        prefs.edit().putLong(KEY_CHECKPOINT_TIME, time).apply();
    }

    public static long getLastUploadSuccessTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when no upload has ever succeeded, which lets the 30-minute guard pass.
        return prefs.getLong(KEY_LAST_UPLOAD_SUCCESS_TIME, 0L);
    }

    public static void saveLastUploadSuccessTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_UPLOAD_SUCCESS_TIME, time).apply();
    }
}
