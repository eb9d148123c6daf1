/*
 * Fetches a theme catalogue and per-theme download details from an HTTP JSON API, and streams a
 * theme file to disk. Each public method starts its own named background thread, does blocking I/O
 * through get and openConnection, and posts every callback to the main looper through one shared
 * static Handler. A caller typically runs fetchThemeList, then fetchDownloadInfo with a chosen
 * theme id, then downloadFile with the returned URL. API responses are expected to wrap their
 * payload in a "data" object.
 */
package com.qualeren.metalboxlauncher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeApiClient {

    /**
     * Read once, at class load, from a system property, with a built-in default; setting the
     * property after the class has loaded has no effect.
     */
    static final String BASE_URL = System.getProperty("metalbox.themestore.url", "https://api.themestore.example");

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS    = 30_000;

    /**
     * Every callback is posted through this handler, so listeners run on the main thread and may
     * touch UI directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ── Callbacks ────────────────────────────────────────────────────

    public interface ThemeListCallback {
        void onSuccess(List<ThemeInfo> themes);
        void onError(String msg);
    }

    public interface DownloadInfoCallback {
        void onSuccess(DownloadInfo info);
        void onError(String msg);
    }

    public interface ProgressListener {
        /**
         * Only reported by downloadFile when the server sends a content length.
         */
        void onProgress(int percent); // 0–100
    }

    public interface CompletionListener {
        void onComplete(File file);
        void onError(String msg);
    }

    // ── Data models ──────────────────────────────────────────────────

    public static class ThemeInfo {
        public final String  id;
        public final String  name;
        public final String  description;
        public final long    sizeBytes;
        public final boolean isFree;
        public final int     price;
        public final String  version;
        public final int     downloadCount;
        public final String  previewImageUrl;

        /**
         * id and name are required: getString throws when either is missing, and that fails the
         * whole list in fetchThemeList. The other fields fall back to defaults; for example, a
         * missing is_free counts as free.
         */
        ThemeInfo(JSONObject j) throws Exception {
            this.id                = j.getString("id");
            this.name              = j.getString("name");
            this.description       = resolveLocalizedText(j, "description");
            this.sizeBytes         = j.optLong("size_bytes", 0);
            this.isFree            = j.optBoolean("is_free", true);
            this.price             = j.optInt("price", 0);
            this.version           = j.optString("version", "1.0.0");
            this.downloadCount     = j.optInt("download_count", 0);
            this.previewImageUrl   = j.optString("preview_image_url", "");
        }

        /**
         * The value may be a plain string, a JSON object, or a string that holds a JSON object. It
         * is looked up in this order: Chinese keys (only when the default language is Chinese),
         * then "en", then "default", then the first key. For example, {"en":"Dark","zh":"Anse"}
         * gives "Dark" on an English device. A missing key or a non-string value such as a number
         * gives "".
         */
        private static String resolveLocalizedText(JSONObject json, String key) {
            Object rawValue = json.opt(key);
            JSONObject localizedJson = null;
            if (rawValue instanceof JSONObject) {
                localizedJson = (JSONObject) rawValue;
            } else if (rawValue instanceof String) {
                String rawString = (String) rawValue;
                // Only text that starts with "{" after trimming is parsed as JSON; if parsing
                // fails, the raw text is returned unchanged.
                if (rawString.trim().startsWith("{")) {
                    try {
                        localizedJson = new JSONObject(rawString);
                    } catch (Exception e) {
                        Log.e("ThemeApiClient", "Failed to parse description string as JSON", e);
                        return rawString; // Fallback to raw string on parsing error
                    }
                } else {
                    return rawString; // Not a JSON string, return as is
                }
            }

            if (localizedJson != null) {
                // getLanguage returns a bare code such as "zh" for both zh-CN and zh-TW, so all
                // Chinese locales take the branch below.
                String currentLang = Locale.getDefault().getLanguage();
                // Check for Chinese language first
                if ("zh".equalsIgnoreCase(currentLang)) {
                    if (localizedJson.has("zh")) return localizedJson.optString("zh", "");
                    if (localizedJson.has("zh-CN")) return localizedJson.optString("zh-CN", "");
                    if (localizedJson.has("cn")) return localizedJson.optString("cn", "");
                }
                // Fallback to English
                if (localizedJson.has("en")) {
                    return localizedJson.optString("en", "");
                }
                // Further fallbacks
                if (localizedJson.has("default")) {
                    return localizedJson.optString("default", "");
                }
                // As a last resort, return the first key's value if available
                if (localizedJson.length() > 0) {
                    // The length check above ensures the object is non-empty, so names() is not
                    // expected to be null here.
                    String firstKey = localizedJson.names() != null ? localizedJson.names().optString(0) : "";
                    return localizedJson.optString(firstKey, "");
                }
            }
            return ""; // Return empty string if no description is found
        }
    }

    public static class DownloadInfo {
        public final String downloadUrl;
        public final String checksum;
        public final long   sizeBytes;

        DownloadInfo(JSONObject j) throws Exception {
            // download_url is required and throws if absent; the checksum becomes an empty string
            // when the server omits it.
            this.downloadUrl = j.getString("download_url");
            this.checksum    = j.optString("checksum_md5", "");
            this.sizeBytes   = j.optLong("size_bytes", 0);
        }
    }

    // ── Public API ───────────────────────────────────────────────────

    /**
     * 从 API 拉取主题列表（第 1 页，每页 50 条）
     * 结果在主线程回调
     */
    public static void fetchThemeList(ThemeListCallback cb) {
        new Thread(() -> {
            try {
                // Only the first page of 50 themes is requested; later pages are never fetched.
                String resp = get(BASE_URL + "/api/themes?page=1&page_size=50");
                JSONObject root  = new JSONObject(resp);
                // Expects {"data":{"items":[...]}}; if any level is missing, this throws and the
                // caller gets onError.
                JSONArray  items = root.getJSONObject("data").getJSONArray("items");

                List<ThemeInfo> list = new ArrayList<>();
                // One malformed item throws from the ThemeInfo constructor, which fails the entire
                // call rather than skipping that item.
                for (int i = 0; i < items.length(); i++)
                    list.add(new ThemeInfo(items.getJSONObject(i)));

                MAIN.post(() -> cb.onSuccess(list));
            } catch (Exception e) {
                // getMessage can be null, so onError may receive null.
                MAIN.post(() -> cb.onError(e.getMessage()));
            }
        }, "ThemeApiList").start();
    }

    /**
     * 获取某个主题的下载直链
     * 结果在主线程回调
     */
    public static void fetchDownloadInfo(String themeId, DownloadInfoCallback cb) {
        new Thread(() -> {
            try {
                // The theme id is concatenated into the path exactly as given.
                String resp = get(BASE_URL + "/api/themes/" + themeId + "/download");
                JSONObject root = new JSONObject(resp);
                DownloadInfo info = new DownloadInfo(root.getJSONObject("data"));
                MAIN.post(() -> cb.onSuccess(info));
            } catch (Exception e) {
                MAIN.post(() -> cb.onError(e.getMessage()));
            }
        }, "ThemeApiInfo").start();
    }

    /**
     * 从直链下载文件到 dest
     * progress 在主线程回调，complete/error 在主线程回调
     */
    public static void downloadFile(String url, File dest,
                                    ProgressListener progress,
                                    CompletionListener complete) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = openConnection(url);
                // getContentLength returns -1 when the length is unknown; in that case no progress
                // is posted, only completion or error.
                int total = conn.getContentLength();
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(dest)) {

                    byte[] buf   = new byte[8192];
                    int    read;
                    int    done  = 0;

                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        done += read;
                        if (progress != null && total > 0) {
                            // The multiplication is done in long so it cannot overflow before the
                            // division; for example, 4096 bytes of 8192 gives 409600 / 8192 = 50.
                            final int pct = (int) (done * 100L / total);
                            // One progress post is made per chunk read, so the same percentage can
                            // arrive several times in a row.
                            MAIN.post(() -> progress.onProgress(pct));
                        }
                    }
                }
                // Posted after the try-with-resources has closed the output stream, so the file is
                // fully written when onComplete runs.
                MAIN.post(() -> complete.onComplete(dest));
            } catch (Exception e) {
                MAIN.post(() -> complete.onError(e.getMessage()));
            } finally {
                // Disconnecting in finally releases the connection on both the success path and
                // the failure path.
                if (conn != null) conn.disconnect();
            }
        }, "ThemeDownload").start();
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private static String get(String urlStr) throws IOException {
        HttpURLConnection conn = openConnection(urlStr);
        try {
            // Only status 200 is accepted; any other code, including other 2xx codes, throws with
            // the status and the URL in the message.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + urlStr);

            try (InputStream in  = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int    n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                // The body is decoded as UTF-8 whatever charset the response headers declare.
                return out.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection openConnection(String urlStr) throws IOException {
        // A malformed URL string throws MalformedURLException, a subclass of IOException, which
        // the callers' catch blocks turn into onError.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // These headers are also sent on file downloads, because downloadFile reuses this helper.
        conn.setRequestProperty("Accept",     "application/json");
        conn.setRequestProperty("User-Agent", "MetalBoxLauncher/1.0");
        return conn;
    }
}
