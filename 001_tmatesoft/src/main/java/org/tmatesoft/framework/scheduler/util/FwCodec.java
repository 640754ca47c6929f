/*
 * Pairs two functions into a two-way conversion: encode applies the coder from T to V, and decode
 * applies the decoder back from V to T.
 */
package org.tmatesoft.framework.scheduler.util;

import java.util.function.Function;

public class FwCodec<T, V> {
    private final Function<T, V> coder;
    private final Function<V, T> decoder;

    public FwCodec(Function<T, V> coder, Function<V, T> decoder) {
        this.coder = coder;
        this.decoder = decoder;
    }

    public V encode(T data) {
        return coder.apply(data);
    }

    public T decode(V data) {
        return decoder.apply(data);
    }
}
