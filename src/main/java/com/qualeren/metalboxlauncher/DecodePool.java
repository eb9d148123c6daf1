/*
 * Runs decode tasks on a small thread pool and caps outstanding work with its own counter.
 * trySubmit raises inFlight before handing a wrapped task to the executor. The wrapper lowers it
 * when the task ends, whether normally or by throwing, and a rejected hand-off lowers it at once.
 * inFlight is an AtomicInteger because submitting threads and worker threads both change it.
 */
package com.qualeren.metalboxlauncher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bounded background executor for decode work. {@link #trySubmit} never blocks;
 * when {@link #inFlight()} reaches {@link #maxInFlight()} it returns false.
 */
public final class DecodePool {
    private static final String TAG = "FrameSched";
    private final ThreadPoolExecutor executor;
    private final int maxInFlight;
    private final AtomicInteger inFlight = new AtomicInteger();

    public DecodePool(int maxInFlight) {
        this.maxInFlight = Math.max(1, maxInFlight);
        // Thread count is min(maxInFlight, max(2, CPUs)), at least 1: maxInFlight 4 on 8 CPUs
        // gives 4, maxInFlight 6 on 1 CPU gives 2, and maxInFlight 1 gives 1.
        int core = Math.max(1, Math.min(this.maxInFlight, Math.max(2, Runtime.getRuntime().availableProcessors())));
        executor = new ThreadPoolExecutor(core, core, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(this.maxInFlight), new ThreadFactory() {
                    private final AtomicInteger n = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "FrameSched-decode-" + n.getAndIncrement());
                        t.setPriority(Thread.NORM_PRIORITY - 1);
                        return t;
                    }
                }, new ThreadPoolExecutor.AbortPolicy());
        // Core threads may also time out, so after 30 idle seconds the pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public int inFlight() {
        return inFlight.get();
    }

    public int maxInFlight() {
        return maxInFlight;
    }

    public boolean trySubmit(final Runnable task) {
        if (task == null)
            return false;
        // Check and increment are one atomic step, so concurrent submitters cannot pass the cap.
        int n;
        do {
            n = inFlight.get();
            if (n >= maxInFlight)
                return false;
        } while (!inFlight.compareAndSet(n, n + 1));
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable th) {
                        SchedLog.w(TAG, "decode task failed: " + th.getMessage());
                    } finally {
                        // Runs on success and failure alike, so each accepted task frees its slot
                        // exactly once.
                        inFlight.decrementAndGet();
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            // Undoes the increment above, because the task never entered the executor.
            inFlight.decrementAndGet();
            return false;
        }
    }

    public void shutdown() {
        // Interrupts running tasks and discards queued ones unrun.
        executor.shutdownNow();
    }
}
