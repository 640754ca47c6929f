/*
 * Adapts a callback that writes to a Writer into a JAX-RS StreamingOutput, encoding the response
 * body as UTF-8.
 */
package org.tmatesoft.framework.scheduler.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

public class FwRestStreamingOutput<T> implements StreamingOutput {
    private final Consumer<Writer> consumer;

    /**
     * Binds a fixed value to the callback so that only the Writer varies.
     */
    public FwRestStreamingOutput(T t, BiConsumer<T, Writer> consumer) {
        this(appendable -> consumer.accept(t, appendable));
    }

    public FwRestStreamingOutput(Consumer<Writer> consumer) {
        this.consumer = consumer;
    }

    public void write(OutputStream output) throws IOException, WebApplicationException {
        // The writer is closed after the callback returns. Any Throwable, unchecked ones included,
        // is rethrown as IOException.
        try (Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            consumer.accept(writer);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }
}
