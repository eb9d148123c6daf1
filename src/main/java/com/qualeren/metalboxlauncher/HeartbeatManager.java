/*
 * Sends a periodic heartbeat: a JSON POST carrying the anonymous ID, app version and device
 * fingerprint, and on success records the send time in SharedPreferences. getInstance returns one
 * lazily built instance. init stores the application context and schedules the first send 20 s
 * later on a single daemon worker, followed by a fixed-rate repeat every 30 min. Each send runs on
 * its own new thread, which calls postHeartbeat and then saveLastHeartbeatTime.
 * getLastHeartbeatTime reads the stored time and shutdown stops the scheduler.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 心跳管理器 - 单例模式
 * 在 init 后20秒向心跳服务发送第一次心跳，并每隔30分钟发送一次
 */
public class HeartbeatManager {
    private static final String TAG = "HeartbeatManager";

    // 心跳间隔：30分钟（毫秒）
    private static final long HEARTBEAT_INTERVAL_MS = 30L * 60 * 1000;

    // 初始延迟：20秒
    private static final long INITIAL_DELAY_MS = 20L * 1000;

    // 心跳服务地址
    private static final String HEARTBEAT_URL = System.getProperty("metalbox.heartbeat.url",
            "https://api.heartbeat-host.example/api/heartbeat");

    // 应用版本号
    private static final String APP_VERSION = BuildConfig.VERSION_NAME;

    /**
     * The send time lives in its own preferences file under this key. Until the key is first
     * written, getLastHeartbeatTime returns 0.
     */
    private static final String PREFS_NAME = "heartbeat_prefs";
    private static final String KEY_LAST_HEARTBEAT_TIME = "last_heartbeat_time";

    /**
     * Times are in ms: 15 s to connect and 30 s for each read. A slower server makes postHeartbeat
     * catch an IOException and return false.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * volatile so a thread passing the unlocked first check in getInstance sees a fully built
     * instance.
     */
    private static volatile HeartbeatManager sInstance;

    /**
     * Set once by init and read by every send thread, so no send may run before init.
     */
    private Context mAppContext;

    /** 调度器：从 init 起延迟 20 秒发首次心跳 + 每 30 分钟发一次 */
    private final ScheduledExecutorService mScheduler;

    /**
     * Guarded by the synchronized init. Once true it is never reset, so later init calls return
     * early.
     */
    private boolean mInitialized = false;

    /**
     * 获取单例
     */
    public static HeartbeatManager getInstance() {
        // The first null test skips the lock on later calls. The second test, inside the lock,
        // stops two threads that both saw null from each building an instance.
        if (sInstance == null) {
            synchronized (HeartbeatManager.class) {
                if (sInstance == null) {
                    sInstance = new HeartbeatManager();
                }
            }
        }
        return sInstance;
    }

    private HeartbeatManager() {
        // One worker runs every scheduled task in turn. Marking it daemon lets the process end
        // without waiting for it, and threads it starts inherit daemon status.
        mScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HeartbeatManager-Worker");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * 初始化心跳管理器
     * @param context Application Context
     */
    public synchronized void init(Context context) {
        if (mInitialized) {
            Log.d(TAG, "HeartbeatManager already initialized");
            return;
        }
        // Keeps the application context rather than the one passed in, so a short-lived Activity
        // is not held by this long-lived singleton.
        mAppContext = context.getApplicationContext();
        mInitialized = true;

        Log.i(TAG, "HeartbeatManager initialized, scheduling first heartbeat in "
                + (INITIAL_DELAY_MS / 1000) + "s");

        // The first send comes 20,000 ms after init. scheduleAtFixedRate then adds sends 1,800,000
        // ms later and every 1,800,000 ms after that, for example at 20 s, 30 min 20 s and 60 min
        // 20 s. Both branches register the same repeat, so it is set up whether or not the first
        // call throws.
        mScheduler.schedule(() -> {
            try {
                sendHeartbeat();
                mScheduler.scheduleAtFixedRate(
                        this::sendHeartbeat,
                        HEARTBEAT_INTERVAL_MS,
                        HEARTBEAT_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.e(TAG, "First heartbeat failed: " + e.getMessage(), e);
                mScheduler.scheduleAtFixedRate(
                        this::sendHeartbeat,
                        HEARTBEAT_INTERVAL_MS,
                        HEARTBEAT_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);
            }
        }, INITIAL_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 发送一次心跳（在后台线程中执行）
     */
    private void sendHeartbeat() {
        // Returns as soon as the thread starts, so the scheduler worker never waits on the
        // network. Exceptions inside are logged here and not passed back to the caller.
        new Thread(() -> {
            try {
                String anonymousId = AnonymousIdUtil.getAnonymousId(mAppContext);
                String fingerprint = AnonymousIdUtil.getDeviceFingerprint(mAppContext);

                // A null or blank ID means no request is sent and no time is stored.
                if (anonymousId == null || anonymousId.trim().isEmpty()) {
                    Log.w(TAG, "Anonymous ID is empty, skipping heartbeat");
                    return;
                }

                JSONObject payload = new JSONObject();
                payload.put("uuid", anonymousId);
                payload.put("version", APP_VERSION);
                payload.put("device_fingerprint", fingerprint);

                // The time is saved only when postHeartbeat returns true, so the stored value
                // reflects the last accepted send, not the last attempt.
                boolean success = postHeartbeat(payload);
                if (success) {
                    // 落本地"上次心跳时间"标记
                    saveLastHeartbeatTime(mAppContext, System.currentTimeMillis());
                    Log.i(TAG, "Heartbeat sent successfully");
                } else {
                    Log.w(TAG, "Heartbeat sending failed");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending heartbeat: " + e.getMessage(), e);
            }
        }, "HeartbeatSend").start();
    }

    /**
     * 用 HttpURLConnection 直接向心跳服务发 POST JSON
     * @return 是否收到 2xx 且业务 code = 0（响应体无法解析时以 HTTP 200 为准）
     */
    private boolean postHeartbeat(JSONObject payload) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(HEARTBEAT_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "MetalBoxLauncher-Android/" + APP_VERSION);

            // The body is encoded as UTF-8, matching the charset named in Content-Type.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Closing the stream completes the request body before getResponseCode waits for the
            // reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
                os.flush();
            }

            int code = conn.getResponseCode();
            Log.d(TAG, "Heartbeat response code: " + code);
            // Any status outside 200..299, for example 404 or 503, counts as failure without
            // reading the body.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Heartbeat HTTP error: " + code);
                return false;
            }

            // 读响应体，检查业务层 code
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String respBody = sb.toString();
                Log.d(TAG, "Heartbeat response: " + respBody);
                try {
                    JSONObject obj = new JSONObject(respBody);
                    // A missing code field defaults to -1, so only an explicit code 0 counts as
                    // success.
                    int bizCode = obj.optInt("code", -1);
                    return bizCode == 0;
                } catch (Exception parseEx) {
                    Log.w(TAG, "Failed to parse heartbeat response: " + parseEx.getMessage());
                    // HTTP 200 本身算心跳到过
                    return code == 200;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Heartbeat network error: " + e.getMessage(), e);
            return false;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns, so each attempt releases its
                // connection.
                conn.disconnect();
            }
        }
    }

    /** 落"上次心跳时刻" */
    private void saveLastHeartbeatTime(Context context, long timeMs) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply writes in the background without blocking the send thread. The catch keeps a
            // storage error from reaching the caller.
            prefs.edit().putLong(KEY_LAST_HEARTBEAT_TIME, timeMs).apply();
            Log.d(TAG, "Saved last heartbeat time: " + timeMs);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save heartbeat checkpoint: " + e.getMessage(), e);
        }
    }

    /** 读"上次心跳时刻"；为 0 表示没发过 */
    public static long getLastHeartbeatTime(Context context) {
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong(KEY_LAST_HEARTBEAT_TIME, 0);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get heartbeat checkpoint: " + e.getMessage(), e);
            return 0;
        }
    }

    /** 关停调度器 */
    public synchronized void shutdown() {
        // shutdownNow cancels the pending first send or the fixed-rate repeat. Threads already
        // started by sendHeartbeat keep running to completion.
        if (mScheduler != null && !mScheduler.isShutdown()) {
            mScheduler.shutdownNow();
            Log.i(TAG, "HeartbeatManager shut down");
        }
    }
}
