/*
 * Holds a protocol and a path, builds id URLs and checks them. assertProtocol and getValidId throw
 * GxInvalidUrlException, giving the full URL text, when the URL is not of the expected kind. The
 * protocol always compares ignoring case, and the path compares exactly.
 */
package org.tmatesoft.git.util;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A repository URL of the form "protocol://path". An id URL has a path of decimal digits, e.g.
 * "bitbucket://42".
 */
public final class GxUrl {

    private static final Pattern ID_PATTERN = Pattern.compile("[0-9]+");

    @NotNull
    private final String protocol;
    @NotNull
    private final String path;

    private GxUrl(@NotNull String protocol, @NotNull String path) {
        this.protocol = protocol;
        this.path = path;
    }

    @NotNull
    public static GxUrl fromId(@NotNull String protocol, int id) {
        // A negative id gives a path such as "-5", which isId rejects.
        return new GxUrl(protocol, Integer.toString(id));
    }

    /**
     * Protocols compare ignoring case.
     */
    public boolean matchesProtocol(@NotNull String protocol) {
        return this.protocol.equalsIgnoreCase(protocol);
    }

    /**
     * Whether the path is a non-negative id.
     */
    public boolean isId() {
        // The whole path must be digits: "42" matches, while "4a" and "" do not.
        return ID_PATTERN.matcher(path).matches();
    }

    @NotNull
    public GxUrl assertProtocol(@NotNull String protocol) {
        if (!matchesProtocol(protocol)) {
            throw new GxInvalidUrlException(toString());
        }
        return this;
    }

    public int getValidId() {
        if (!isId()) {
            throw new GxInvalidUrlException(toString());
        }
        // A digit string beyond the int range, such as "9999999999", passes isId but makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxUrl)) return false;
        GxUrl url = (GxUrl) o;
        return protocol.equalsIgnoreCase(url.protocol) && path.equals(url.path);
    }

    @Override
    public int hashCode() {
        return 31 * protocol.toLowerCase().hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        // The protocol keeps the case it was given.
        return protocol + "://" + path;
    }
}
