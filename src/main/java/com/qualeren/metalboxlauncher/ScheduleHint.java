/*
 * Mutable holder of scheduling defaults, including a 20,000,000 ns (20 ms) budget.
 */
package com.qualeren.metalboxlauncher;

public final class ScheduleHint {
    public int startFrame = FrameSchedLimits.START_FRAME_DEFAULT;
    public long budgetNs = FrameSchedLimits.JAVA_CAP_NS;
    public int maxItemsPerFrame = FrameSchedLimits.MAX_ITEMS_PER_LANE;
    public boolean atLeastOne = FrameSchedLimits.AT_LEAST_ONE;
}
