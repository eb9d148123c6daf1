package com.qualeren.metalboxlauncher;

/**
 * A Workload participates in generations identified by a genId and
 * submits its results into a SliceSink.
 */
public interface Workload {

    /** Module identifier this workload submits slices for. */
    String moduleId();

    /** Called when a new generation starts; results go into the sink. */
    void onGenerationStart(int genId, SliceSink sink);

    /** Called on cancellation of the given generation. */
    void onCancel(int genId);
}
