package org.tmatesoft.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

/**
 * Small helpers of the Gx framework. Not the gitx GxUtil: here the default encoding is a Charset.
 */
public class GxUtil {

    public static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

    /**
     * Always at end of stream.
     */
    public static final InputStream DUMMY_IN = org.tmatesoft.gitx.GxUtil.DUMMY_IN;

    /**
     * Copies everything and flushes; closes neither stream. An I/O error comes as GxException.
     */
    public static void copy(@NotNull InputStream in, @NotNull OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Null-safe and quiet.
     */
    public static void close(@Nullable AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The full stack trace, or null for no error.
     */
    @Nullable
    public static String toString(@Nullable Throwable error) {
        if (error == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @Nullable
    public static String getFirstLine(@Nullable String text) {
        if (text == null) {
            return null;
        }
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    /**
     * E.g. "250 ms", "2.500 s", "1:02:03".
     */
    @NotNull
    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60_000) {
            return String.format("%d.%03d s", millis / 1000, millis % 1000);
        }
        long seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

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
