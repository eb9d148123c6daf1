/*
 * Counts generations and the frames within the current generation; beginGeneration increments the
 * generation and resets the frame index, so the next beginFrame returns 1.
 */
package com.qualeren.metalboxlauncher;

/**
 * Owns the generation counter and the per-generation frame counter.
 */
public final class FrameClock {
    private volatile int generation;
    private int frameIndex;

    public int beginGeneration() {
        generation += 1;
        frameIndex = 0;
        return generation;
    }

    public int beginFrame() {
        frameIndex += 1;
        return frameIndex;
    }

    public int generation() {
        return generation;
    }

    public int frameIndex() {
        return frameIndex;
    }
}
