package org.tmatesoft.gitx.options;

import org.tmatesoft.gitx.error.GxException;

/**
 * Option values implementing this are inverted by reverseObjectMapping before being copied to the
 * reversed entry.
 */
public interface Reversible<T> {
    /**
     * Reverse T.
     *
     * @return the reversed value
     * @throws GxException if the value cannot be reversed
     */
    T reverse() throws GxException;
}
