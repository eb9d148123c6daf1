/*
 * Bookkeeping for one submitted slice: its hint, its generation and its state, which starts at
 * PENDING, plus frame markers that stay -1 until set.
 */
package com.qualeren.metalboxlauncher;

final class SliceRecord {
    final Slice slice;
    final ScheduleHint hint;
    final int generation;
    SliceState state = SliceState.PENDING;
    int enqueuedAtFrame;
    int startedAtFrame = -1;
    int completedAtFrame = -1;
    long costNs;
    boolean override;
    int glHandle;
    String error;
    int attempt;
    String extra;

    SliceRecord(Slice slice, ScheduleHint hint, int generation, int enqueuedAtFrame) {
        this.slice = slice;
        // A null hint is replaced with a default ScheduleHint, so readers never need a null check.
        this.hint = hint == null ? new ScheduleHint() : hint;
        this.generation = generation;
        this.enqueuedAtFrame = enqueuedAtFrame;
    }
}
