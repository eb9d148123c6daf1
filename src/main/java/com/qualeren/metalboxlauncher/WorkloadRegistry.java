/*
 * Keeps registered Workload objects in insertion order and passes each generation start and
 * cancellation to every one of them, all with the same genId and sink.
 */
package com.qualeren.metalboxlauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * WorkloadRegistry is a tiny aggregation point for workloads.
 *
 * <p>Its only responsibilities:</p>
 * <ul>
 *   <li>Keep a list of {@link Workload} instances.</li>
 *   <li>Forward {@link #startGeneration(int, SliceSink)} and {@link #cancel(int)} to all of them.</li>
 * </ul>
 */
public final class WorkloadRegistry {

    private final List<Workload> workloads = new ArrayList<>();

    public void register(Workload workload) {
        // Null is ignored. The same workload may be added twice, and it is then called twice.
        if (workload != null) workloads.add(workload);
    }

    public void startGeneration(int genId, SliceSink sink) {
        for (Workload w : workloads) w.onGenerationStart(genId, sink);
    }

    public void cancel(int genId) {
        for (Workload w : workloads) w.onCancel(genId);
    }
}
