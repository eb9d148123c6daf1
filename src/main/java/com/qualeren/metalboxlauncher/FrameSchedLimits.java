/*
 * Constants for the frame scheduler: time caps in nanoseconds, decode and lane limits, and debug
 * and trace size limits.
 */
package com.qualeren.metalboxlauncher;

/** 阈值与上限。 */
public final class FrameSchedLimits {
    /**
     * In nanoseconds, 20_000_000 is 20 ms; the executor dump prints NATIVE_CAP_NS.
     */
    public static final long NATIVE_CAP_NS = 20_000_000L;
    public static final long JAVA_CAP_NS = 20_000_000L;
    public static final long TOTAL_SLICE_NS = 40_000_000L;

    public static final int DECODE_INFLIGHT_MAX = 14;
    public static final int MAX_ITEMS_PER_LANE = 14;
    public static final boolean AT_LEAST_ONE = true;

    /**
     * pump flags javaHeavy above this many remaining items.
     */
    public static final int JAVA_HEAVY_THRESHOLD = 16;
    public static final int START_FRAME_DEFAULT = 1;
    public static final int START_FRAME_SHORTCUT = 2;
    public static final int DEBUG_RING_PER_LANE = 64;
    public static final int TRACE_SECTION_MAX = 127;
    public static final int DUMP_WAIT_NAMES_MAX = 8;

    private FrameSchedLimits() {
    }
}
