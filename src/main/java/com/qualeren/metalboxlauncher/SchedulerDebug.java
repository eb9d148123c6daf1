/*
 * Static, process-wide debug switchboard for the frame scheduler: a clamped verbosity level (0
 * off, 1 summary, 2 verbose) gates what is written through SchedLog, while frame and dump text is
 * cached in volatile fields for later display. Callers report each frame through onFrameEnd, which
 * always refreshes the overlay line but logs only when summary logging is on and work ran or
 * remains. Slice records are formatted per event by formatSliceLine and logged under a per-module
 * tag. dumpAll wraps the executor's dump body in a header and footer, caches it, and logs it;
 * appendLaneDump builds one lane's section of such a body.
 */
package com.qualeren.metalboxlauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SchedulerDebug {
    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_SUMMARY = 1;
    public static final int LEVEL_VERBOSE = 2;
    public static final String TAG = "FrameSched";
    public static final String TAG_BADGE = "FrameSched.badge";
    public static final String TAG_JNI = "FrameSched.jni";
    public static final String TAG_SC = "FrameSched.sc";
    public static final String TAG_SKY = "FrameSched.sky";
    public static final String TAG_STR = "FrameSched.str";
    public static final String TAG_TEX = "FrameSched.tex";
    /**
     * Volatile so a level set on one thread is seen by reader threads without locking; the default
     * 0 means logging is off.
     */
    private static volatile int sLevel = 0;
    /**
     * Both cached strings start empty and stay empty until the first dumpAll or onFrameEnd call.
     */
    private static volatile String sLastDump = "";
    private static volatile String sOverlayLine = "";

    private SchedulerDebug() {
    }

    public static void setLevel(int level) {
        // Clamped to 0..2, so setLevel(5) stores 2 and setLevel(-1) stores 0.
        sLevel = Math.max(LEVEL_OFF, Math.min(LEVEL_VERBOSE, level));
    }

    public static int level() {
        return sLevel;
    }

    public static boolean enabled() {
        return sLevel >= LEVEL_SUMMARY;
    }

    public static boolean verbose() {
        return sLevel >= LEVEL_VERBOSE;
    }

    public static String overlayLine() {
        return sOverlayLine;
    }

    public static String lastDump() {
        return sLastDump;
    }

    /**
     * Logged only at summary level or above; marks the start of a new generation at frame 0.
     */
    public static void onGeneration(int generationId) {
        if (enabled()) {
            SchedLog.i(TAG, "generation=" + generationId + " frame=0");
        }
    }

    public static void onFrameEnd(FrameClock clock, PumpResult result) {
        // A null clock or result leaves the previous overlay line in place.
        if (clock == null || result == null) {
            return;
        }
        // Refreshed on every frame whatever the level; usedNs is shown in milliseconds with one
        // decimal, e.g. 2,500,000 ns becomes "2.5ms".
        sOverlayLine = String.format(Locale.US, "g%d f%d %.1fms | %s", clock.generation(), clock.frameIndex(), result.usedNs / 1000000.0d, result.lanesSummary);
        // Frames where nothing ran and nothing remains are not logged, so idle frames do not flood
        // the log; javaHeavy is printed as 1 or 0.
        if (sLevel >= LEVEL_SUMMARY && (result.ranItems > 0 || result.remainItems > 0)) {
            SchedLog.i(TAG, String.format(Locale.US, "gen=%d frame=%d used=%.2fms ran=%d remain=%d heavy=%d lanes=[%s] barrier=%s", clock.generation(), clock.frameIndex(), result.usedNs / 1000000.0d, result.ranItems, result.remainItems, result.javaHeavy ? 1 : 0, result.lanesSummary, result.barrierStatus));
        }
    }

    /**
     * Null and unrecognised module ids fall back to the base TAG.
     */
    public static String tagForModule(String moduleId) {
        if (moduleId == null) {
            return TAG;
        }
        switch (moduleId) {
            case "shortcuts":
                return TAG_SC;
            case "fixed_textures":
                return TAG_TEX;
            case "skybox":
                return TAG_SKY;
            case "string_labels":
                return TAG_STR;
            case "badges":
                return TAG_BADGE;
            default:
                return TAG;
        }
    }

    public static String formatSliceLine(String eventType, SliceRecord record) {
        String frames;
        // If a start or completion frame is known, the column is start-end with "-" for an unknown
        // side, e.g. 12 and 15 give "12-15", and 12 with no completion gives "12--"; otherwise it
        // is the enqueue frame plus "--", e.g. "7--".
        if (record.startedAtFrame >= 0 || record.completedAtFrame >= 0) {
            String startPart = record.startedAtFrame < 0 ? "-" : String.valueOf(record.startedAtFrame);
            String endPart = record.completedAtFrame < 0 ? "-" : String.valueOf(record.completedAtFrame);
            frames = startPart + "-" + endPart;
        } else {
            frames = record.enqueuedAtFrame + "--";
        }
        StringBuilder line = new StringBuilder();
        // The event name is left-padded to 8 characters so lines align; cost is converted from ns
        // to ms with two decimals.
        line.append(String.format(Locale.US, "%-8s key=%s name=%s src=%s gen=%d frames=%s cost=%.2fms", eventType, record.slice.jobKey(), record.slice.debugName(), record.slice.source(), record.generation, frames, record.costNs / 1000000.0d));
        // The GL handle is shown only when nonzero and the slice has completed.
        if (record.glHandle != 0 && record.state == SliceState.COMPLETE) {
            line.append(" gl=").append(record.glHandle);
        }
        if (record.override) {
            line.append(" override=1");
        }
        // Null and empty error and extra strings are both skipped here.
        if (record.error != null && !record.error.isEmpty()) {
            line.append(" err=").append(record.error);
        }
        if (record.extra != null && !record.extra.isEmpty()) {
            line.append(' ').append(record.extra);
        }
        return line.toString();
    }

    public static void logSlice(SliceRecord record) {
        if (record == null) {
            return;
        }
        // Failed and expired slices are logged at every level, including off; any other state is
        // logged only at verbose level.
        boolean isFail = record.state == SliceState.FAILED || record.state == SliceState.EXPIRED;
        if (isFail || verbose()) {
            SchedLog.i(tagForModule(record.slice.moduleId()), formatSliceLine(record.state.name(), record));
        }
    }

    public static String dumpAll(String reason, FrameClock clock, FrameExecutor executor) {
        StringBuilder out = new StringBuilder();
        // With no clock the header reports gen 0 and frame 0; with no executor the dump holds only
        // the header and footer.
        int gen = clock != null ? clock.generation() : 0;
        int frame = clock != null ? clock.frameIndex() : 0;
        out.append("=== FrameSched DUMP reason=").append(reason)
                .append(" gen=").append(gen).append(" frame=").append(frame)
                .append(" clockNs=").append(System.nanoTime()).append(" ===\n");
        if (executor != null) {
            out.append(executor.dumpBody());
        }
        out.append("=== END DUMP ===\n");
        String dump = out.toString();
        // Cached before logging so lastDump returns the same text that was logged and returned.
        sLastDump = dump;
        SchedLog.i(TAG, dump);
        return dump;
    }

    /**
     * Null gives "?" and unrecognised lane ids are returned unchanged.
     */
    public static String laneAlias(String laneId) {
        if (laneId == null) {
            return "?";
        }
        switch (laneId) {
            case "shortcuts":
                return "sc";
            case "fixed_textures":
                return "tex";
            case "skybox":
                return "sky";
            case "string_labels":
                return "str";
            case "badges":
                return "badge";
            default:
                return laneId;
        }
    }

    /**
     * Keys with no record in byKey are skipped and are neither counted nor listed.
     */
    static void appendLaneDump(StringBuilder out, String laneId, Map<String, SliceRecord> byKey, List<String> keys) {
        int countDone = 0;
        int countFail = 0;
        int countExpire = 0;
        int countQueued = 0;
        int countRunning = 0;
        List<SliceRecord> list = new ArrayList<>();
        for (String key : keys) {
            SliceRecord record = byKey.get(key);
            if (record != null) {
                list.add(record);
                switch (record.state) {
                    case COMPLETE:
                        countDone++;
                        break;
                    case RUNNING:
                        countRunning++;
                        break;
                    case FAILED:
                        countFail++;
                        break;
                    case EXPIRED:
                    // Expired and cancelled records share the expire count; every state not named
                    // above counts as queued.
                    case CANCELLED:
                        countExpire++;
                        break;
                    default:
                        countQueued++;
                        break;
                }
            }
        }
        // Sorting by job key keeps the listing order stable regardless of the order of keys.
        Collections.sort(list, new Comparator<SliceRecord>() {
            public int compare(SliceRecord a, SliceRecord b) {
                return a.slice.jobKey().compareTo(b.slice.jobKey());
            }
        });
        out.append("lane ").append(laneId).append("  done=").append(countDone)
                .append(" fail=").append(countFail).append(" expire=").append(countExpire)
                .append(" queued=").append(countQueued).append(" running=").append(countRunning).append('\n');
        for (SliceRecord record : list) {
            // State and job key are padded to 9 and 48 characters so the columns line up.
            out.append("  ").append(String.format(Locale.US, "%-9s %-48s src=%s", record.state.name(), record.slice.jobKey(), record.slice.source()));
            if (record.glHandle != 0) {
                out.append(" gl=").append(record.glHandle);
            }
            // Cost is printed only when positive.
            if (record.costNs > 0) {
                out.append(String.format(Locale.US, " cost=%.2fms", record.costNs / 1000000.0d));
            }
            // Printed as enqueue frame, dash, completion frame, using "-" when not completed, e.g.
            // "f=3-9" or "f=3--".
            out.append(" f=").append(record.enqueuedAtFrame).append('-').append(record.completedAtFrame < 0 ? "-" : record.completedAtFrame);
            if (record.override) {
                out.append(" override=1");
            }
            // Unlike formatSliceLine, only null is skipped here, so an empty error or extra still
            // adds its separator.
            if (record.error != null) {
                out.append(" err=").append(record.error);
            }
            if (record.extra != null) {
                out.append(' ').append(record.extra);
            }
            out.append('\n');
        }
    }
}
