/*
 * A mutable per-frame record of generation, frame index, budget and flags; each flag constant is a
 * single bit and can be combined with bitwise OR.
 */
package com.qualeren.metalboxlauncher;

public final class FrameEnvelope {
    public int generation;
    public int frameIndex;
    public int flags;
    public long budgetNs;

    public static final int FLAG_CONTEXT_NEW = 0x1;
    public static final int FLAG_JAVA_HEAVY = 0x2;
    public static final int FLAG_DEBUG = 0x4;
}
