/*
 * Runs submitted work slices a few per frame under a time budget, grouping them into per-module
 * lanes served round-robin, and runs commit barriers once the slices they wait for have settled.
 * Submission records each slice by job key and appends it to its lane's FIFO queue. Each pump
 * first expires work from other generations, then runs ready barriers, then walks the lanes
 * starting where the previous pump stopped. Slice state moves through PENDING, DECODING, READY and
 * RUNNING to a terminal COMPLETE, FAILED, EXPIRED or CANCELLED. The maps and lists have no locking
 * and persist across calls, and finished records stay in the map until reset or module removal.
 */
package com.qualeren.metalboxlauncher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 世代 + 槽位 FIFO + barrier。 */
public final class FrameExecutor implements SliceSink {
    /**
     * Used as the log tag and as the fallback trace section name for a null string.
     */
    private static final String TAG = "FrameSched";

    /**
     * Every submitted slice by job key, in submission order, kept after it finishes so the
     * duplicate check, barriers and summaries can still see its state.
     */
    private final Map<String, SliceRecord> records = new LinkedHashMap<>();
    /**
     * Lane (module id) to the job keys still waiting to run, oldest first; a key leaves on
     * completion, failure, expiry or cancellation.
     */
    private final Map<String, List<String>> laneQueues = new LinkedHashMap<>();
    /**
     * Lanes in first-seen order; nextLaneIndex indexes into it, and a lane stays listed even after
     * removeModule empties its queue.
     */
    private final List<String> laneOrder = new ArrayList<>();
    /**
     * Barriers in submission order; finished ones are kept so the status line and dump can still
     * report them.
     */
    private final List<BarrierRecord> barriers = new ArrayList<>();

    /**
     * Built with DECODE_INFLIGHT_MAX; here it is only exposed and reported in the dump.
     */
    private final DecodePool decodePool = new DecodePool(FrameSchedLimits.DECODE_INFLIGHT_MAX);

    /**
     * Live generation; unfinished records stamped with any other value are expired on the next
     * pump.
     */
    private int generation;
    /**
     * Round-robin cursor kept across pumps, so the next pump starts at the lane after the last one
     * visited.
     */
    private int nextLaneIndex;
    /**
     * Frame number of the latest pump; stamped into new records and used to choose which costs the
     * lane summary adds up.
     */
    private int frameIndex;

    // debug snapshot
    private long lastUsedNs;
    /**
     * Last pump's figures, written at its end; dumpBody reads lastUsedNs and lastHeavy.
     */
    private int lastRan;
    private boolean lastHeavy;
    private String lastLanesSummary = "";
    private String lastBarrierStatus = "-";

    public DecodePool decodePool() {
        return decodePool;
    }

    /**
     * cancelAll runs first so unfinished slices are cancelled under the generation still in force;
     * then every record, lane and barrier is dropped, so the next submit starts a fresh lane order
     * and cursor.
     */
    public void reset(int newGeneration) {
        cancelAll("reset");
        generation = newGeneration;
        frameIndex = 0;
        nextLaneIndex = 0;
        records.clear();
        laneQueues.clear();
        laneOrder.clear();
        barriers.clear();
    }

    /**
     * Marks every unfinished record and pending barrier CANCELLED with the reason as error;
     * terminal ones keep their state. Queues are not touched here: the next pump's expiry sweep
     * drops CANCELLED keys. Exceptions from slice.cancel are swallowed so one slice cannot stop
     * the rest.
     */
    public void cancelAll(String reason) {
        for (SliceRecord record : records.values()) {
            if (record.state == SliceState.COMPLETE
                    || record.state == SliceState.FAILED
                    || record.state == SliceState.EXPIRED
                    || record.state == SliceState.CANCELLED) {
                continue;
            }
            record.state = SliceState.CANCELLED;
            record.error = reason;
            try {
                record.slice.cancel(generation);
            } catch (Throwable ignored) {
            }
        }
        for (BarrierRecord b : barriers) {
            if (b.state == SliceState.PENDING) {
                b.state = SliceState.CANCELLED;
                b.error = reason;
            }
        }
    }

    /**
     * Ignores a null slice or key, and a key already recorded in the current generation; a record
     * from an older generation is replaced. The new record joins the lane named by its module id,
     * creating the lane at the end of laneOrder, then is prefetched once with no deadline: ready
     * gives READY, not ready gives DECODING, and a throwing prefetch leaves it PENDING for
     * primePrefetch to retry.
     */
    @Override
    public void submit(Slice slice, ScheduleHint hint) {
        if (slice == null || slice.jobKey() == null) {
            return;
        }
        SliceRecord existing = records.get(slice.jobKey());
        if (existing != null && existing.generation == generation) {
            SchedLog.w(TAG, "duplicate jobKey ignored: " + slice.jobKey());
            return;
        }
        SliceRecord record = new SliceRecord(slice, hint, generation, frameIndex);
        record.state = SliceState.PENDING;
        records.put(slice.jobKey(), record);
        String lane = slice.moduleId();
        List<String> queue = laneQueues.get(lane);
        if (queue == null) {
            queue = new ArrayList<>();
            laneQueues.put(lane, queue);
            laneOrder.add(lane);
        }
        queue.add(slice.jobKey());
        try {
            boolean ready = slice.prefetch(new FrameContext(generation, frameIndex, Long.MAX_VALUE));
            if (ready) {
                if (record.state == SliceState.PENDING) {
                    record.state = SliceState.READY;
                }
            } else {
                record.state = SliceState.DECODING;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The barrier waits in submission order and runs on a later pump once dependenciesSettled
     * finds every awaited key finished or unknown.
     */
    @Override
    public void submitBarrier(String jobKey, String moduleId, Collection<String> waitForJobKeys, Runnable commitRunnable) {
        BarrierRecord barrier = new BarrierRecord(jobKey, moduleId, waitForJobKeys, commitRunnable);
        barrier.state = SliceState.PENDING;
        barriers.add(barrier);
    }

    /**
     * Counts every queued key, including ones still decoding or not yet at their start frame.
     */
    @Override
    public int queuedCount() {
        int total = 0;
        for (List<String> q : laneQueues.values()) {
            total += q.size();
        }
        return total;
    }

    /**
     * Cancels and deletes all records of the module, then empties its queue; the lane name stays
     * in laneOrder. Barriers waiting on those keys find no record and treat them as settled.
     */
    public void removeModule(String moduleId) {
        if (moduleId == null) {
            return;
        }
        Iterator<Map.Entry<String, SliceRecord>> it = records.entrySet().iterator();
        while (it.hasNext()) {
            SliceRecord record = it.next().getValue();
            if (moduleId.equals(record.slice.moduleId())) {
                try {
                    record.slice.cancel(generation);
                } catch (Throwable ignored) {
                }
                it.remove();
            }
        }
        List<String> queue = laneQueues.get(moduleId);
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * Null for unknown keys and for keys dropped by reset or removeModule.
     */
    public SliceRecord record(String jobKey) {
        return records.get(jobKey);
    }

    /**
     * deadlineNs is a duration: the absolute deadline is start plus max(0, deadlineNs), so
     * 4_000_000 lets optional work start for 4 ms and a negative value leaves only must-run work.
     * Barriers run before lanes and share that deadline.
     */
    public PumpResult pump(int currentFrame, int frameGeneration, long deadlineNs) {
        frameIndex = currentFrame;
        PumpResult result = new PumpResult();
        // When the frame's generation differs, the two passes together expire every unfinished
        // record: the first those of the live generation, the second all the rest.
        if (frameGeneration != generation) {
            expireMismatched(frameGeneration);
        }
        expireMismatched(generation);

        long start = System.nanoTime();
        int ran = 0;
        int sliceRan = 0;
        int barrierRan = 0;
        SchedLog.beginSection(truncate("FrameSched.pump"));
        try {
            barrierRan = pumpBarriers(frameIndex, start + Math.max(0L, deadlineNs));
            ran += barrierRan;
            sliceRan = pumpLanes(frameIndex, start + Math.max(0L, deadlineNs), deadlineNs);
            ran += sliceRan;
        } finally {
            SchedLog.endSection();
        }
        long used = System.nanoTime() - start;
        int remain = remainItems();
        result.usedNs = used;
        result.ranItems = ran;
        result.remainItems = remain;
        // Heavy when more than JAVA_HEAVY_THRESHOLD (16) queued slices and pending barriers
        // remain, e.g. 17.
        result.javaHeavy = remain > FrameSchedLimits.JAVA_HEAVY_THRESHOLD;
        result.lanesSummary = buildLanesSummary();
        result.barrierStatus = buildBarrierStatus();
        lastUsedNs = used;
        lastRan = ran;
        lastHeavy = result.javaHeavy;
        lastLanesSummary = result.lanesSummary;
        lastBarrierStatus = result.barrierStatus;
        return result;
    }

    /**
     * Runs settled barriers in list order. A null runnable just completes the barrier; a throwing
     * one marks it FAILED with "SimpleName:message". Barriers are never removed from the list.
     */
    private int pumpBarriers(int frameIndex, long deadlineNs) {
        int ran = 0;
        Iterator<BarrierRecord> it = barriers.iterator();
        while (it.hasNext()) {
            BarrierRecord barrier = it.next();
            if (barrier.state != SliceState.PENDING) {
                continue;
            }
            if (!dependenciesSettled(barrier)) {
                continue;
            }
            long t0 = System.nanoTime();
            SchedLog.beginSection(truncate(barrier.jobKey));
            try {
                if (barrier.runnable != null) {
                    barrier.runnable.run();
                }
                barrier.state = SliceState.COMPLETE;
                barrier.completedAtFrame = frameIndex;
            } catch (Throwable t) {
                barrier.state = SliceState.FAILED;
                barrier.error = t.getClass().getSimpleName() + ":" + t.getMessage();
                SchedLog.e(TAG, "barrier failed " + barrier.jobKey, t);
            } finally {
                SchedLog.endSection();
            }
            barrier.costNs = System.nanoTime() - t0;
            ran++;
            // ran is at least 1 here, so at least one settled barrier runs per pump even when the
            // budget is already spent.
            if (System.nanoTime() >= deadlineNs && ran > 0) {
                break;
            }
        }
        return ran;
    }

    /**
     * Prunes waitForJobKeys in place, dropping keys with no record and keys that completed,
     * failed, expired or were cancelled; settled once nothing is left, so an empty list settles at
     * once. Failed dependencies count as settled, so the barrier still runs.
     */
    private boolean dependenciesSettled(BarrierRecord barrier) {
        Iterator<String> it = barrier.waitForJobKeys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            SliceRecord rec = records.get(key);
            if (rec == null) {
                it.remove();
                continue;
            }
            if (rec.state == SliceState.COMPLETE || rec.state == SliceState.FAILED
                    || rec.state == SliceState.EXPIRED || rec.state == SliceState.CANCELLED) {
                it.remove();
            }
        }
        return barrier.waitForJobKeys.isEmpty();
    }

    /**
     * Visits lanes round-robin from nextLaneIndex, running at most one slice per visit.
     * emptyRounds counts consecutive visits that ran nothing, and a full circle of them ends the
     * pump. guard bounds the loop: 10 queued keys in 3 lanes give max(32, 10+3+8) = 32 visits.
     */
    private int pumpLanes(int frameIndex, long deadlineNs, long budgetNs) {
        if (laneOrder.isEmpty()) {
            return 0;
        }
        int totalRan = 0;
        int[] laneRan = new int[laneOrder.size()];
        FrameContext ctx = new FrameContext(generation, frameIndex, deadlineNs);
        // Slices that ran but reported not done are skipped for the rest of this pump so a lane
        // does not spin on them.
        Set<String> skipThisPump = new HashSet<>();

        // Refreshes readiness first so slices whose decode has finished can be picked.
        primePrefetch(ctx);

        int guard = Math.max(32, queuedCount() + laneOrder.size() + 8);
        int emptyRounds = 0;
        while (guard-- > 0 && !laneOrder.isEmpty()) {
            if (nextLaneIndex >= laneOrder.size()) {
                nextLaneIndex = 0;
            }
            int laneIndex = nextLaneIndex;
            String lane = laneOrder.get(laneIndex);
            List<String> queue = laneQueues.get(lane);
            if (queue == null || queue.isEmpty()) {
                emptyRounds++;
                nextLaneIndex = (nextLaneIndex + 1) % Math.max(1, laneOrder.size());
                if (emptyRounds >= laneOrder.size()) {
                    break;
                }
                continue;
            }
            int candidate = indexOfRunnable(queue, ctx, frameIndex, skipThisPump);
            if (candidate < 0) {
                emptyRounds++;
                nextLaneIndex = (nextLaneIndex + 1) % laneOrder.size();
                if (emptyRounds >= laneOrder.size()) {
                    break;
                }
                continue;
            }
            SliceRecord record = records.get(queue.get(candidate));
            ScheduleHint hint = record.hint;
            boolean budgetOk = System.nanoTime() < deadlineNs;
            // The quota comes from the candidate's own hint, and laneRan counts only slices that
            // finished: with maxItemsPerFrame 2, a lane is passed over after two completions.
            boolean laneQuotaOk = laneRan[laneIndex] < hint.maxItemsPerFrame;
            // Past the deadline, an atLeastOne lane keeps running until one of its slices finishes
            // this pump.
            boolean mustRun = hint.atLeastOne && laneRan[laneIndex] == 0;
            if (!laneQuotaOk) {
                emptyRounds++;
                nextLaneIndex = (nextLaneIndex + 1) % laneOrder.size();
                if (emptyRounds >= laneOrder.size()) {
                    break;
                }
                continue;
            }
            if (!budgetOk && !mustRun) {
                emptyRounds++;
                nextLaneIndex = (nextLaneIndex + 1) % laneOrder.size();
                if (emptyRounds >= laneOrder.size()) {
                    break;
                }
                continue;
            }

            // Running anything restarts the count of idle visits.
            emptyRounds = 0;
            record.attempt++;
            record.startedAtFrame = frameIndex;
            // A slice whose prefetch threw in indexOfRunnable is already FAILED: it leaves the
            // queue as done without executing.
            boolean prefetchFailed = record.state == SliceState.FAILED;
            if (!prefetchFailed) {
                record.state = SliceState.RUNNING;
            }
            long t0 = System.nanoTime();
            SchedLog.beginSection(truncate(record.slice.jobKey()));
            boolean done;
            try {
                done = prefetchFailed || record.slice.execute(ctx);
            } catch (Throwable t) {
                // A throwing execute counts as done, so the slice leaves the queue as FAILED
                // instead of being retried.
                record.state = SliceState.FAILED;
                record.error = t.getClass().getSimpleName() + ":" + t.getMessage();
                done = true;
                SchedLog.e(SchedulerDebug.tagForModule(record.slice.moduleId()), "slice failed " + record.slice.jobKey(), t);
            } finally {
                SchedLog.endSection();
            }
            record.costNs += System.nanoTime() - t0;
            if (done) {
                // Keeps FAILED set by the catch above or by a failed prefetch.
                if (record.state == SliceState.RUNNING) {
                    record.state = SliceState.COMPLETE;
                }
                record.completedAtFrame = frameIndex;
                // candidate is still valid: indexOfRunnable returns the index after its own
                // removals.
                queue.remove(candidate);
                laneRan[laneIndex]++;
                totalRan++;
                SchedulerDebug.logSlice(record);
                // A completion may make other slices' prefetch ready, so readiness is refreshed
                // before the next pick.
                primePrefetch(ctx);
            } else {
                // Not done: the slice stays queued in place as DECODING for a later pump.
                record.state = SliceState.DECODING;
                skipThisPump.add(record.slice.jobKey());
            }
            nextLaneIndex = (nextLaneIndex + 1) % laneOrder.size();
        }
        return totalRan;
    }

    /**
     * Prefetches queued current-generation slices that are neither running nor finished. Ready
     * moves PENDING or DECODING to READY; not ready moves only PENDING to DECODING, so a READY
     * slice is not demoted here. A throwing prefetch leaves the state unchanged.
     */
    private void primePrefetch(FrameContext ctx) {
        for (List<String> queue : laneQueues.values()) {
            if (queue == null) {
                continue;
            }
            for (int i = 0; i < queue.size(); i++) {
                SliceRecord record = records.get(queue.get(i));
                if (record == null || record.generation != generation) {
                    continue;
                }
                if (record.state == SliceState.COMPLETE || record.state == SliceState.FAILED
                        || record.state == SliceState.EXPIRED || record.state == SliceState.CANCELLED
                        || record.state == SliceState.RUNNING) {
                    continue;
                }
                boolean ready;
                try {
                    ready = record.slice.prefetch(ctx);
                } catch (Throwable ignored) {
                    continue;
                }
                if (ready) {
                    if (record.state == SliceState.PENDING || record.state == SliceState.DECODING) {
                        record.state = SliceState.READY;
                    }
                } else if (record.state == SliceState.PENDING) {
                    record.state = SliceState.DECODING;
                }
            }
        }
    }

    /**
     * Scans oldest first and returns the first index that can run now; a not-ready slice is marked
     * DECODING and passed over, so a later ready one can overtake it. Keys with no record are
     * removed, and older-generation records are expired and removed, with i-- keeping the scan
     * aligned. A slice waits until the frame reaches max(hint.startFrame, earliestFrame): with 2
     * and 0, frame 1 skips it. A throwing prefetch still returns its index.
     */
    private int indexOfRunnable(List<String> queue, FrameContext ctx, int currentFrame, Set<String> skipThisPump) {
        for (int i = 0; i < queue.size(); i++) {
            SliceRecord record = records.get(queue.get(i));
            if (record == null) {
                queue.remove(i);
                i--;
                continue;
            }
            if (record.generation != generation) {
                expireRecord(record, "generation_mismatch");
                queue.remove(i);
                i--;
                continue;
            }
            if (skipThisPump.contains(record.slice.jobKey())) {
                continue;
            }
            if (currentFrame < Math.max(record.hint.startFrame, record.slice.earliestFrame())) {
                continue;
            }
            boolean ready;
            try {
                ready = record.slice.prefetch(ctx);
            } catch (Throwable t) {
                record.state = SliceState.FAILED;
                record.error = t.getClass().getSimpleName() + ":" + t.getMessage();
                return i;
            }
            if (ready) {
                return i;
            }
            record.state = SliceState.DECODING;
        }
        return -1;
    }

    /**
     * Expires unfinished records whose generation is not liveGeneration, then strips unknown,
     * EXPIRED and CANCELLED keys from every queue; this second sweep also clears keys cancelled by
     * cancelAll. Expired records stay in the map.
     */
    private void expireMismatched(int liveGeneration) {
        for (SliceRecord record : records.values()) {
            if (record.generation == liveGeneration) {
                continue;
            }
            if (record.state == SliceState.COMPLETE || record.state == SliceState.FAILED
                    || record.state == SliceState.EXPIRED || record.state == SliceState.CANCELLED) {
                continue;
            }
            expireRecord(record, "generation_mismatch");
        }
        for (List<String> queue : laneQueues.values()) {
            Iterator<String> it = queue.iterator();
            while (it.hasNext()) {
                SliceRecord record = records.get(it.next());
                if (record == null || record.state == SliceState.EXPIRED || record.state == SliceState.CANCELLED) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Cancels under the live generation, not the record's own, and logs the record; exceptions
     * from cancel are ignored.
     */
    private void expireRecord(SliceRecord record, String reason) {
        record.state = SliceState.EXPIRED;
        record.error = reason;
        try {
            record.slice.cancel(generation);
        } catch (Throwable ignored) {
        }
        SchedulerDebug.logSlice(record);
    }

    /**
     * Queued slices plus PENDING barriers; pump compares this with JAVA_HEAVY_THRESHOLD.
     */
    public int remainItems() {
        int barrierRemain = 0;
        for (BarrierRecord b : barriers) {
            if (b.state == SliceState.PENDING) {
                barrierRemain++;
            }
        }
        return queuedCount() + barrierRemain;
    }

    /**
     * One "<alias> done/total ms" entry per lane in laneOrder, e.g. "<alias> 3/5 1.25ms". done
     * counts COMPLETE and FAILED among all records kept for the lane, other generations included;
     * ms sums costNs of records started this frame, and costNs accumulates over earlier attempts
     * too.
     */
    private String buildLanesSummary() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < laneOrder.size(); i++) {
            String lane = laneOrder.get(i);
            int done = 0;
            int total = 0;
            long ms = 0L;
            for (SliceRecord record : records.values()) {
                if (!lane.equals(record.slice.moduleId())) {
                    continue;
                }
                total++;
                if (record.state == SliceState.COMPLETE || record.state == SliceState.FAILED) {
                    done++;
                }
                if (record.startedAtFrame == frameIndex) {
                    ms += record.costNs;
                }
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(String.format(Locale.US, "%s %d/%d %.2fms", SchedulerDebug.laneAlias(lane), done, total, ms / 1_000_000.0));
        }
        return sb.toString();
    }

    /**
     * The first PENDING or FAILED barrier in list order wins ("wait:" or "fail:"); otherwise
     * "done:" only if the last barrier completed, and "-" when there are none or the last one was
     * cancelled.
     */
    private String buildBarrierStatus() {
        for (BarrierRecord b : barriers) {
            if (b.state == SliceState.PENDING) {
                return "wait:" + shortBarrierName(b.jobKey);
            }
            if (b.state == SliceState.FAILED) {
                return "fail:" + shortBarrierName(b.jobKey);
            }
        }
        if (!barriers.isEmpty()) {
            BarrierRecord last = barriers.get(barriers.size() - 1);
            if (last.state == SliceState.COMPLETE) {
                return "done:" + shortBarrierName(last.jobKey);
            }
        }
        return "-";
    }

    /**
     * Text after the last colon, e.g. "a:b:commit" gives "commit"; with no colon the key is
     * returned whole.
     */
    private static String shortBarrierName(String jobKey) {
        if (jobKey == null) {
            return "?";
        }
        int idx = jobKey.lastIndexOf(':');
        return idx >= 0 ? jobKey.substring(idx + 1) : jobKey;
    }

    /**
     * Multi-line debug text: the last pump's Java time, the native cap and flags, decode pool use,
     * one block per lane alias in record order, then each barrier with its state and error;
     * pending barriers list up to DUMP_WAIT_NAMES_MAX awaited names, with ", ..." beyond that.
     */
    public String dumpBody() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "javaUsedLastFrame=%.2fms nativeBudget=%.2fms flags=%s\n",
                lastUsedNs / 1_000_000.0,
                FrameSchedLimits.NATIVE_CAP_NS / 1_000_000.0,
                (lastHeavy ? "JAVA_HEAVY" : "-") + (SchedulerDebug.enabled() ? "|DEBUG" : "")));
        sb.append("decodeInFlight=").append(decodePool.inFlight()).append('/').append(decodePool.maxInFlight()).append("\n\n");
        // Grouped by alias, so lanes sharing an alias land in one block.
        Map<String, List<String>> laneKeys = new LinkedHashMap<>();
        for (SliceRecord record : records.values()) {
            String lane = SchedulerDebug.laneAlias(record.slice.moduleId());
            List<String> keys = laneKeys.get(lane);
            if (keys == null) {
                keys = new ArrayList<>();
                laneKeys.put(lane, keys);
            }
            keys.add(record.slice.jobKey());
        }
        for (Map.Entry<String, List<String>> entry : laneKeys.entrySet()) {
            SchedulerDebug.appendLaneDump(sb, entry.getKey(), records, entry.getValue());
            sb.append('\n');
        }
        sb.append("barrier\n");
        if (barriers.isEmpty()) {
            sb.append("  (none)\n");
        } else {
            for (BarrierRecord b : barriers) {
                sb.append("  ").append(String.format(Locale.US, "%-9s %-40s", b.state == SliceState.PENDING ? "WAITING" : b.state.name(), b.jobKey));
                if (b.state == SliceState.PENDING) {
                    List<String> remain = remainingDebugNames(b);
                    sb.append(" waitRemain=").append(remain.size());
                    sb.append("  names=[");
                    for (int i = 0; i < remain.size() && i < FrameSchedLimits.DUMP_WAIT_NAMES_MAX; i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(remain.get(i));
                    }
                    if (remain.size() > FrameSchedLimits.DUMP_WAIT_NAMES_MAX) {
                        sb.append(", ...");
                    }
                    sb.append(']');
                }
                if (b.error != null) {
                    sb.append(" err=").append(b.error);
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Debug names of the keys the barrier still waits on, sorted; a key with no record appears as
     * the raw key.
     */
    private List<String> remainingDebugNames(BarrierRecord barrier) {
        List<String> out = new ArrayList<>();
        for (String key : barrier.remainingKeys()) {
            SliceRecord record = records.get(key);
            out.add(record != null ? record.slice.debugName() : key);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Shallow copy: later map changes do not show, the SliceRecord objects are shared, and HashMap
     * drops submission order.
     */
    public Map<String, SliceRecord> recordsSnapshot() {
        return new HashMap<>(records);
    }

    /**
     * Null becomes TAG; longer names are cut to TRACE_SECTION_MAX (127) characters.
     */
    private static String truncate(String s) {
        if (s == null) {
            return TAG;
        }
        if (s.length() <= FrameSchedLimits.TRACE_SECTION_MAX) {
            return s;
        }
        return s.substring(0, FrameSchedLimits.TRACE_SECTION_MAX);
    }
}
