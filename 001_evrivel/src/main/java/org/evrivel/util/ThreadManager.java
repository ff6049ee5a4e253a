package org.evrivel.util;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Worker pool of its own for optimization work, so a caller already running on the common pool
 * never waits on that same pool. The queue is unbounded, so a task may submit more work without
 * blocking.
 */
public final class ThreadManager {
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    private static final int WORKERS = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            WORKERS,
            WORKERS,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "EvriVel-Worker-" + THREAD_NUMBER.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                return t;
            });

    private ThreadManager() {}

    /** Runs the task once per item on the pool. The future completes when every item has run. */
    public static <T> CompletableFuture<Void> processInParallel(Collection<T> items, Consumer<? super T> task) {
        return CompletableFuture.allOf(items.stream()
                .map(item -> CompletableFuture.runAsync(() -> task.accept(item), POOL))
                .toArray(CompletableFuture[]::new));
    }

    /** Number of pool threads running a task right now. */
    public static int getActiveThreads() {
        return POOL.getActiveCount();
    }

    /** Queues the task on the pool and returns at once. */
    public static void executeAsync(Runnable task) {
        POOL.execute(task);
    }
}
