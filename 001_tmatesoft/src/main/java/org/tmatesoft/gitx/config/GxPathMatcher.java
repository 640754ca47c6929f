/*
 * Pairs a pattern string with a JGit ignore-style matcher built from it, using '/' as the path
 * separator. Matching delegates to that matcher, while equality, hashing and the string form go by
 * the pattern text alone.
 */
package org.tmatesoft.gitx.config;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.eclipse.jgit.ignore.internal.IMatcher;
import org.eclipse.jgit.ignore.internal.PathMatcher;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxInvalidPatternException;

public class GxPathMatcher {

    /**
     * Matches every path without consulting JGit; its '**' text is what getPatterns reports for
     * it.
     */
    public static final GxPathMatcher ANY = new GxPathMatcher("**", new IMatcher() {
        @Override
        public boolean matches(String path, boolean assumeDirectory) {
            return true;
        }

        @Override
        public boolean matches(String segment, int startIncl, int endExcl, boolean assumeDirectory) {
            return true;
        }
    });

    public static GxPathMatcher parse(@NotNull String pattern) throws GxInvalidPatternException {
        try {
            // Passing false means the pattern is not limited to directories; JGit's
            // InvalidPatternException is converted to GxInvalidPatternException.
            final IMatcher matcher = PathMatcher.createPathMatcher(pattern, '/', false);
            return new GxPathMatcher(pattern, matcher);
        } catch (InvalidPatternException e) {
            throw new GxInvalidPatternException(e);
        }
    }

    @NotNull
    private final String pattern;

    @NotNull
    private final IMatcher matcher;

    private GxPathMatcher(@NotNull String pattern, @NotNull IMatcher matcher) {
        this.pattern = pattern;
        this.matcher = matcher;
    }

    @NotNull
    public String getPattern() {
        return pattern;
    }

    public boolean matches(@NotNull String path, boolean assumeDirectory) {
        return matcher.matches(path, assumeDirectory);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxPathMatcher that = (GxPathMatcher) o;

        if (!pattern.equals(that.pattern)) return false;

        return true;
    }

    @Override
    public String toString() {
        return pattern;
    }

}
