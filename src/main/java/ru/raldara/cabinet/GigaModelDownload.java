/*
 * Runs at most one transfer at a time on the given executor and exposes running, failed and
 * progress to readers on other threads. After a failure, a non-explicit start is refused for 30
 * seconds measured by the injected clock; an explicit start skips the wait. A second start is
 * never allowed while a transfer runs.
 */
package ru.raldara.cabinet;

import java.util.concurrent.Executor;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

/** Single model transfer at a time, with a retry delay after a failure unless the start is explicit. */
final class GigaModelDownload {
    private static final long RETRY_DELAY_MS = 30_000;

    interface Transfer {
        void run(IntConsumer progress) throws Exception;
    }

    private final Executor worker;
    private final LongSupplier milliseconds;
    private volatile boolean running;
    /**
     * Only touched inside synchronized methods, unlike the volatile fields read by the
     * unsynchronized getters.
     */
    private long failedAt;
    private volatile boolean failed;
    private volatile int progress;

    GigaModelDownload(Executor worker, LongSupplier milliseconds) {
        this.worker = worker;
        this.milliseconds = milliseconds;
    }

    synchronized boolean start(boolean explicit, Transfer transfer) {
        // If a failure was recorded at 10000 ms, an automatic start at 25000 ms is refused because
        // only 15000 ms passed; one at 40000 ms proceeds.
        if (running || (!explicit && failed && milliseconds.getAsLong() - failedAt < RETRY_DELAY_MS)) {
            return false;
        }
        // Set before the task is handed over, so a second start is refused even before the worker
        // begins.
        running = true;
        failed = false;
        progress = 0;
        worker.execute(() -> {
            boolean ok = false;
            try {
                transfer.run(percent -> progress = percent);
                ok = true;
            } catch (Exception ignored) {
                // Recorded as a failure in finish.
            } finally {
                // Runs whatever the transfer throws, so running is always cleared.
                finish(ok);
            }
        });
        return true;
    }

    private synchronized void finish(boolean ok) {
        failed = !ok;
        // Success forces progress to 100 whatever the transfer last reported; a failure keeps the
        // last value.
        if (ok) progress = 100;
        else failedAt = milliseconds.getAsLong();
        running = false;
    }

    boolean running() {
        return running;
    }

    boolean failed() {
        return failed;
    }

    int progress() {
        return progress;
    }
}
