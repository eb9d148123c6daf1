/*
 * An immutable snapshot of generation, frame index and deadline handed to each slice call; slices
 * compare its generation with the one they were submitted under.
 */
package com.qualeren.metalboxlauncher;

/** Passed to slice prefetch / execute (generation check + deadline). */
public final class FrameContext {
    public final int generation;
    public final int frameIndex;
    public final long deadlineNs;

    public FrameContext(final int generation, final int frameIndex, final long deadlineNs) {
        this.generation = generation;
        this.frameIndex = frameIndex;
        this.deadlineNs = deadlineNs;
    }
}
