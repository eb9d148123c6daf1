/*
 * Entry point through which producers hand slices, and barriers over dependency keys with
 * completion callbacks, to a scheduler.
 */
package com.qualeren.metalboxlauncher;

import java.util.Collection;

public interface SliceSink {
    void submit(Slice slice, ScheduleHint hint);
    void submitBarrier(String barrierKey, String moduleId, Collection<String> dependencyKeys, Runnable completion);
    /**
     * Returns the current number of queued slices in the scheduler. Implementations should return
     * 0 if the count cannot be determined or not supported.
     */
    int queuedCount();
}
