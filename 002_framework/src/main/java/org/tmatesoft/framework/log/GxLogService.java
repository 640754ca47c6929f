package org.tmatesoft.framework.log;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.MDC;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.util.event.GxActivityFinishedEvent;
import org.tmatesoft.util.event.GxActivityStartedEvent;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * Logs per log name and scope. Monitors made here put the logged activity into the MDC ("log",
 * "scope", "scope-name", "qualifier", "scope-log") while they are open; the level of each scope
 * is computed once and cached until reset.
 *
 * @param <L> the logging backend's level type
 */
public abstract class GxLogService<L> {

    private final Map<GxScopeId, L> levels;
    private final ThreadLocal<Boolean> computing;

    protected GxLogService() {
        this.levels = new ConcurrentHashMap<>();
        this.computing = ThreadLocal.withInitial(() -> Boolean.FALSE);
    }

    @NotNull
    public abstract Collection<String> getLogNames();

    public abstract void writeLog(@NotNull String logName, @NotNull Writer out) throws IOException;

    protected abstract L computeLogLevel(GxScopeId scope);

    public void start() {
        levels.clear();
    }

    public void stop() {
        levels.clear();
    }

    /**
     * The level of a scope given in its encoded form; a missing, non-numeric or negative value means
     * the global scope. A level asked for while one is being computed on this thread is the cached
     * global level (null if none) and is not cached.
     */
    @Nullable
    public L getLogLevel(@Nullable String encodedScope) {
        long encoded = -1;
        if (encodedScope != null) {
            try {
                encoded = Long.parseLong(encodedScope);
            } catch (NumberFormatException ignore) {
            }
        }
        GxScopeId scope = encoded < 0 ? GxScopeId.GLOBAL : GxScopeId.of(encoded);

        L level = levels.get(scope);
        if (level != null || computing.get()) {
            return level != null ? level : levels.get(GxScopeId.GLOBAL);
        }
        computing.set(Boolean.TRUE);
        try {
            level = computeLogLevel(scope);
            if (level != null) {
                levels.put(scope, level);
            }
            return level;
        } finally {
            computing.set(Boolean.FALSE);
        }
    }

    /**
     * Drops the cached levels of the scopes the filter accepts.
     */
    public void resetLogLevels(@NotNull Predicate<GxScopeId> filter) {
        levels.keySet().removeIf(filter);
    }

    @NotNull
    public GxProgressMonitor createMonitor(@NotNull String logName, @Nullable GxScopeId scope) {
        return createMonitor(logName, scope, null);
    }

    /**
     * A root monitor for this thread. The thread's MDC is restored when it is closed.
     */
    @NotNull
    public GxProgressMonitor createMonitor(@NotNull String logName, @Nullable GxScopeId scope, @Nullable String qualifier) {
        GxLoggedActivity activity = new GxLoggedActivity(logName, scope, qualifier);
        GxProgressMonitor monitor = new GxProgressMonitor(activity);
        MdcListener listener = new MdcListener();
        listener.push(activity);
        monitor.addListener(listener);
        return monitor;
    }

    /**
     * Sets the MDC for each logged activity that starts and restores the previous values when it
     * finishes.
     */
    private static class MdcListener {

        private final Deque<Map<String, String>> saved = new ArrayDeque<>();

        public void onStarted(GxLoggedActivity activity, GxActivityStartedEvent<?> event) {
            push(activity);
        }

        public void onFinished(GxLoggedActivity activity, GxActivityFinishedEvent<?> event) {
            if (saved.isEmpty()) {
                return;
            }
            Map<String, String> previous = saved.pop();
            MDC.clear();
            if (previous != null) {
                MDC.setContextMap(previous);
            }
        }

        private void push(GxLoggedActivity activity) {
            saved.push(MDC.getCopyOfContextMap() != null ? MDC.getCopyOfContextMap() : new HashMap<>());
            GxScopeId scope = activity.getLogScope();
            MDC.put("log", activity.getLogName());
            MDC.put("scope", Long.toString(scope.encoded()));
            MDC.put("scope-name", scope.toString());
            MDC.put("qualifier", activity.getLogQualifier() != null ? activity.getLogQualifier() : "");
            MDC.put("scope-log", activity.getLogName() + "-" + scope.encoded());
        }
    }
}
