/*
 * Holds an ordered list of path matchers and treats a path as matching when any one of them
 * matches, which lets a list of ref patterns from config filter a GxRefMap by ref name. Masks are
 * built from pattern strings with parse, and getPatterns gives the strings back so GxConfig can
 * store them.
 */
package org.tmatesoft.gitx.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxInvalidPatternException;
import org.tmatesoft.gitx.ref.GxRefMap;
import org.tmatesoft.gitx.ref.GxResolvedRef;

public class GxPathMask {

    /**
     * ALL uses the catch-all '**' matcher; NONE has no matchers and so matches nothing.
     */
    public static final GxPathMask ALL = new GxPathMask(GxPathMatcher.ANY);

    public static final GxPathMask NONE = new GxPathMask();

    public static GxPathMask parse(String... patterns) throws GxInvalidPatternException {
        return parse(Arrays.asList(patterns));
    }

    public static GxPathMask parse(@NotNull List<String> patterns) throws GxInvalidPatternException {
        // An empty list returns the shared NONE instance rather than a new mask.
        if (patterns.isEmpty()) {
            return NONE;
        }
        final List<GxPathMatcher> matchers = new ArrayList<>(patterns.size());
        for (String pattern : patterns) {
            matchers.add(GxPathMatcher.parse(pattern));
        }
        return new GxPathMask(matchers);
    }

    @NotNull
    private final List<GxPathMatcher> matchers;

    public GxPathMask(@NotNull GxPathMatcher... matchers) {
        this.matchers = Arrays.asList(matchers);
    }

    public GxPathMask(@NotNull List<GxPathMatcher> matchers) {
        this.matchers = matchers;
    }

    @NotNull
    public GxRefMap filter(@NotNull GxRefMap refs) {
        final GxRefMap.Builder builder = new GxRefMap.Builder();
        for (GxResolvedRef ref : refs) {
            if (matches(ref.getName())) {
                builder.addRef(ref);
            }
        }
        return builder.build();
    }

    public boolean matches(@NotNull String path) {
        for (GxPathMatcher matcher : matchers) {
            // Each path is checked as if it named a directory, and the first matcher that matches
            // ends the scan.
            if (matcher.matches(path, true)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public List<String> getPatterns() {
        final List<String> patterns = new ArrayList<>(matchers.size());
        for (GxPathMatcher matcher : matchers) {
            patterns.add(matcher.getPattern());
        }
        return patterns;
    }

    public boolean isEmpty() {
        return matchers.isEmpty();
    }

    @Override
    public int hashCode() {
        return matchers.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxPathMask that = (GxPathMask) o;

        if (!matchers.equals(that.matchers)) return false;

        return true;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        for (GxPathMatcher matcher : matchers) {
            buffer.append(matcher.getPattern()).append(";");
        }
        return buffer.toString();
    }

}
