/*
 * A GxCache with a limit of 100 that sizes each entry by the length of its string.
 */
package org.tmatesoft.gitx.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GxCacheTest {
    @Test
    void evictsTheLargestEntriesBeyondTheLimit() {
        GxCache<String> cache = new GxCache<>(data -> data.length(), 100);
        GxCacheEntry<String> large = cache.add("x".repeat(60));
        GxCacheEntry<String> small = cache.add("y".repeat(30));
        // The total reaches 60+30+50=140, over 100, so the largest entry (60) is evicted and 80
        // remains.
        GxCacheEntry<String> medium = cache.add("z".repeat(50));

        assertNull(large.getData());
        assertEquals(30, small.getData().length());
        assertEquals(50, medium.getData().length());
        assertEquals(80, cache.getTotal());

        // dispose drops the data of every entry and resets the total to 0.
        cache.dispose();
        assertNull(small.getData());
        assertEquals(0, cache.getTotal());
    }
}
