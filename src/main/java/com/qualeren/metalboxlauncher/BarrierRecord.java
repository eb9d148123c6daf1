/*
 * Holds the bookkeeping for one barrier job: the keys it waits for, the code to run, and its state
 * and outcome fields. All fields except the constructor-set ones are package-private and mutable,
 * so scheduler code in the package updates them in place.
 */
package com.qualeren.metalboxlauncher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// ── Job state ──────────────────────────────────────────────────────────────

/** Barrier job holding a runnable and the job keys it waits for. */
final class BarrierRecord {
    final String jobKey;
    final String debugName;
    final Set<String> waitForJobKeys;
    final Runnable runnable;
    SliceState state = SliceState.PENDING;
    /**
     * Starts at -1 until a completion frame is assigned.
     */
    int completedAtFrame = -1;
    long costNs;
    boolean runOnFailure = true;
    String error;

    BarrierRecord(String jobKey, String debugName, Collection<String> waitForJobKeys, Runnable runnable) {
        this.jobKey = jobKey;
        this.debugName = debugName;
        // A null collection becomes an empty set; the LinkedHashSet drops duplicates and keeps
        // first-given order, so [a, b, a] becomes {a, b}.
        this.waitForJobKeys = new LinkedHashSet<>(waitForJobKeys == null ? new ArrayList<>() : waitForJobKeys);
        this.runnable = runnable;
    }

    List<String> remainingKeys() {
        // Returns a fresh list, so callers can change it without touching waitForJobKeys.
        return new ArrayList<>(waitForJobKeys);
    }
}
