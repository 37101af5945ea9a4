/*
 * One background thread that owns a MapTileStorage, so tile files are only ever touched from that
 * thread. Callers hand it work with submit and get a future back; at most 64 tasks may wait, and a
 * refused task (queue full or worker closed) returns null so the caller can keep its data and try
 * again later. close flushes every change and ends the thread; its future completes when that is
 * done.
 */
package minelio.hundred_years_war.main.army.map;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import minelio.hundred_years_war.main.utils.HywLogger;

/** 地图图块的单线程读写器。 */
public final class MapIoWorker {
    private static final int MAX_QUEUED = 64;

    private final MapTileStorage storage;
    private final ExecutorService executor;
    private CompletableFuture<Void> closing;

    public MapIoWorker(Path directory, int cacheTiles, boolean client) {
        this.storage = new MapTileStorage(directory, cacheTiles);
        String name = client ? "HYW map cache IO" : "HYW map atlas IO";
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(MAX_QUEUED), runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /** Runs the task on the worker thread; null when the worker refuses it. */
    public synchronized <T> CompletableFuture<T> submit(Function<MapTileStorage, T> task) {
        if (closing != null) {
            return null;
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                if (future.isDone()) {
                    return;
                }
                try {
                    future.complete(task.apply(storage));
                } catch (Throwable throwable) {
                    HywLogger.LOGGER.warn("MapIoWorker: map task failed", throwable);
                    future.completeExceptionally(throwable);
                }
            });
        } catch (RejectedExecutionException exception) {
            return null;
        }
        return future;
    }

    /**
     * Writes every pending change after the queued tasks and stops the thread. Calling it again
     * returns the same future.
     */
    public synchronized CompletableFuture<Void> close() {
        if (closing != null) {
            return closing;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        closing = done;
        Runnable finish = () -> {
            try {
                storage.releaseMemory();
                done.complete(null);
            } catch (Throwable throwable) {
                HywLogger.LOGGER.error("MapIoWorker: final map flush failed", throwable);
                done.completeExceptionally(throwable);
            }
        };
        try {
            executor.execute(finish);
            executor.shutdown();
        } catch (RejectedExecutionException exception) {
            // The queue is full: the final flush waits its turn on a helper thread.
            Thread waiter = new Thread(() -> {
                while (true) {
                    try {
                        executor.execute(finish);
                        executor.shutdown();
                        return;
                    } catch (RejectedExecutionException retry) {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            done.completeExceptionally(interrupted);
                            return;
                        }
                    }
                }
            }, "HYW map IO close");
            waiter.setDaemon(true);
            waiter.start();
        }
        return done;
    }
}
