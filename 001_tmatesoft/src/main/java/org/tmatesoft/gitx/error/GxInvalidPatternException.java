/*
 * Turns a JGit InvalidPatternException into a GxException that keeps its message, its cause and
 * the pattern that failed.
 */
package org.tmatesoft.gitx.error;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.jetbrains.annotations.NotNull;

public class GxInvalidPatternException extends GxException {
    private final String pattern;

    public GxInvalidPatternException(@NotNull InvalidPatternException ipe) {
        super(ipe.getMessage());
        // The inherited constructor used here takes no cause, so initCause attaches it afterwards.
        this.initCause(ipe);
        this.pattern = ipe.getPattern();
    }

    @NotNull
    public String getPattern() {
        return pattern;
    }
}
