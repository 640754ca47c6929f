package org.tmatesoft.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Small helpers of the Gx framework. Not the gitx GxUtil: here the default encoding is a Charset.
 */
public class GxUtil {

    public static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

    /**
     * Threads are daemons named "name-1", "name-2" and so on.
     */
    @NotNull
    public static ThreadFactory newDaemonThreadFactory(@NotNull String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
