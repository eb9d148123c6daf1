/*
 * Contract for a schedulable unit of work. A scheduler reads its identity, priority, cost and
 * readiness attributes, may call prefetch repeatedly, calls execute until it returns true, or
 * calls cancel when the slice is dropped without running.
 */
package com.qualeren.metalboxlauncher;

public interface Slice {
    String kind();
    String moduleId();
    String jobKey();
    /**
     * How this value is ordered against other slices is decided by the scheduler implementation.
     */
    int priority();
    String source();
    long estimatedCostNs();
    /**
     * Earliest frame this work can legally be prefetched for. This does not override ScheduleHint.notBeforeFrame;
     * it represents readiness of the underlying resource/module state.
     */
    int earliestFrame();
    String debugName();

    /**
     * Prefetch may be called multiple times while work is still PENDING or SCHEDULED.
     *
     * @return true when this slice knows it is dead/stale and should be skipped rather than retried.
     */
    boolean prefetch(FrameContext frameContext);

    /**
     * Execute must perform only work that is safe for the current thread context.
     * GL-bound slices should do GL work here when called from the render frame.
     *
     * @return true when the slice completed, false when it should remain in the queue for later GL-safe execution.
     */
    boolean execute(FrameContext frameContext);

    /**
     * Called when the slice is dropped without executing. Slices that own Java-visible handles should recycle them here
     * unless ownership has already been transferred to a completed GL/native activity.
     */
    void cancel(int generation);

}
