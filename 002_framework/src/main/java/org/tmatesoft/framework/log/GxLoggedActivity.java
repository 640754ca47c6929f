package org.tmatesoft.framework.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.scope.GxScopeId;

/**
 * An activity whose log lines go to the named log of a scope, tagged with a qualifier.
 */
public class GxLoggedActivity {

    private final String logName;
    private final GxScopeId logScope;
    private final String logQualifier;

    public GxLoggedActivity(@NotNull String logName, @Nullable GxScopeId logScope, @Nullable String logQualifier) {
        this.logName = logName;
        this.logScope = logScope != null ? logScope : GxScopeId.UNKNOWN;
        this.logQualifier = logQualifier;
    }

    @NotNull
    public String getLogName() {
        return logName;
    }

    @NotNull
    public GxScopeId getLogScope() {
        return logScope;
    }

    @Nullable
    public String getLogQualifier() {
        return logQualifier;
    }
}
