/*
 * Ids are made either from a client string through of or from a random UUID through random. Two
 * ids are equal exactly when their strings are equal, so they can serve as map keys.
 */
package org.tmatesoft.framework.query;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Id of a query session, chosen by the client and kept exactly as given.
 */
public final class GxQuerySessionId {

    @NotNull
    private final String id;

    @NotNull
    public static GxQuerySessionId of(@NotNull String id) {
        return new GxQuerySessionId(id);
    }

    @NotNull
    public static GxQuerySessionId random() {
        // The UUID text has 36 characters, so its short form is its first hex group.
        return new GxQuerySessionId(UUID.randomUUID().toString());
    }

    private GxQuerySessionId(@NotNull String id) {
        this.id = id;
    }

    /**
     * The first 8 characters.
     */
    @NotNull
    public String toShortString() {
        // Ids of 8 characters or fewer come back whole; "abc" stays "abc".
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    @Override
    public boolean equals(Object o) {
        // Case counts here: "ABC" and "abc" are different sessions.
        return o instanceof GxQuerySessionId && id.equals(((GxQuerySessionId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
