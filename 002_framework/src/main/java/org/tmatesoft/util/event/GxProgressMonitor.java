package org.tmatesoft.util.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A chain of activities: each monitor holds one activity and its parent monitor. Listeners are
 * plain objects whose methods are found by reflection: public no-argument {@link Canceller}
 * methods, and two-argument methods (activity, event) that receive the started and finished events
 * of this monitor and of every sub-monitor below it, on the caller's thread.
 */
public class GxProgressMonitor implements AutoCloseable {

    @Nullable
    private final GxProgressMonitor parent;
    @Nullable
    private final Object activity;
    private final List<Object> listeners;
    private final AtomicBoolean closed;

    /**
     * A root monitor. No started event is fired for it, since no listener can be registered yet.
     */
    public GxProgressMonitor(@Nullable Object activity) {
        this(null, activity);
    }

    private GxProgressMonitor(@Nullable GxProgressMonitor parent, @Nullable Object activity) {
        this.parent = parent;
        this.activity = activity;
        this.listeners = new CopyOnWriteArrayList<>();
        this.closed = new AtomicBoolean();
    }

    /**
     * The nearest activity of the given type: this monitor's own, then its parent's and so on; null
     * when there is none.
     */
    @Nullable
    public <A> A getActivityByClass(@NotNull Class<A> type) {
        for (GxProgressMonitor monitor = this; monitor != null; monitor = monitor.parent) {
            if (type.isInstance(monitor.activity)) {
                return type.cast(monitor.activity);
            }
        }
        return null;
    }

    /**
     * Opens a child monitor for the activity and fires its started event. The caller closes it.
     */
    @NotNull
    public GxProgressMonitor newSubMonitor(@Nullable Object activity) {
        GxProgressMonitor subMonitor = new GxProgressMonitor(this, activity);
        subMonitor.fire(new GxActivityStartedEvent<>(activity));
        return subMonitor;
    }

    public void addListener(@NotNull Object listener) {
        listeners.add(listener);
    }

    /**
     * Calls every {@link Canceller} method of the listeners of this monitor and of its ancestors.
     * A canceller's exception reaches the caller unchanged.
     */
    public void checkCancelled() {
        for (GxProgressMonitor monitor = this; monitor != null; monitor = monitor.parent) {
            for (Object listener : monitor.listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(Canceller.class) && method.getParameterCount() == 0) {
                        invoke(listener, method);
                    }
                }
            }
        }
    }

    /**
     * Fires the finished event once; closing again does nothing.
     */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            fire(new GxActivityFinishedEvent<>(activity));
        }
    }

    private void fire(@NotNull Object event) {
        for (GxProgressMonitor monitor = this; monitor != null; monitor = monitor.parent) {
            for (Object listener : monitor.listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length == 2 && types[0].isInstance(activity) && types[1].isInstance(event)) {
                        invoke(listener, method, activity, event);
                    }
                }
            }
        }
    }

    private static void invoke(@NotNull Object listener, @NotNull Method method, Object... args) {
        try {
            // Listeners may be anonymous classes, whose public methods are not accessible otherwise.
            method.setAccessible(true);
            method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
