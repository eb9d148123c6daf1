/*
 * Figures of one FrameExecutor pump: time used, slices run and left, whether Java work is heavy,
 * and the lane and barrier summaries.
 */
package com.qualeren.metalboxlauncher;

public final class PumpResult {
    public long usedNs;
    public int ranItems;
    public int remainItems;
    public boolean javaHeavy;
    public String lanesSummary;
    public String barrierStatus;
}
