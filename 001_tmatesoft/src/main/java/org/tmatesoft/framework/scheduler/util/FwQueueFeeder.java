/*
 * Drains a BlockingQueue into a sink for a bounded session. Each item goes to the consumer, and
 * each empty poll triggers the interval callback. An item that passes eof ends the session early.
 * The shutdown callback runs last in every case, including interruption and exceptions thrown by
 * callbacks.
 */
package org.tmatesoft.framework.scheduler.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class FwQueueFeeder<D, T> {
    private final long duration;
    private final long pollTimeout;
    private final BlockingQueue<D> queue;
    private final BiConsumer<D, T> consumer;
    private final Consumer<T> interval;
    private final Predicate<D> eof;
    private final Consumer<T> shutdown;

    public FwQueueFeeder(long duration, long pollTimeout,
                         BlockingQueue<D> queue,
                         BiConsumer<D, T> consumer,
                         Consumer<T> interval, Predicate<D> eof, Consumer<T> shutdown) {
        this.duration = duration;
        this.pollTimeout = pollTimeout;
        this.queue = queue;
        this.consumer = consumer;
        this.interval = interval;
        this.eof = eof;
        this.shutdown = shutdown;
    }

    public void feed(T t) {
        long expirationTime = System.currentTimeMillis() + duration;
        try {
            while (true) {
                long timeTillExpiration = expirationTime - System.currentTimeMillis();
                // The wait is clamped to at least 100 ms. For example, with a poll timeout of 5000
                // and 1200 ms left, it waits 1200, but with 30 ms left it still waits 100, so a
                // session can overrun slightly.
                long timeout = Math.max(100, Math.min(pollTimeout, timeTillExpiration));
                D data;
                try {
                    data = queue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Interruption ends feeding quietly, and the finally block still runs
                    // shutdown.
                    return;
                }
                if (data != null) {
                    if (consumer != null) {
                        consumer.accept(data, t);
                    }
                    // eof is tested after the consumer, so the final item is still written.
                    if (eof != null && eof.test(data)) {
                        return;
                    }
                } else {
                    if (interval != null) {
                        interval.accept(t);
                    }
                }
                // The check comes after the poll, so at least one poll happens even when the
                // duration is zero or negative.
                if (expirationTime - System.currentTimeMillis() <= 0) {
                    break;
                }
            }
        } finally {
            if (shutdown != null) {
                shutdown.accept(t);
            }
        }
    }
}
