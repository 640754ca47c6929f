package org.tmatesoft.framework.job;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * One kind of job. The job service runs it for the scope object of type S, with arguments of type
 * A.
 */
public abstract class GxJobRunner<S, A extends Serializable> {

    public abstract Class<A> getArgumentsType();

    public abstract Class<S> getScopeType();

    /**
     * Used when a job comes without arguments.
     */
    public A getDefaultArguments() {
        return null;
    }

    protected abstract void run(S scope, A arguments, GxProgressMonitor monitor);

    /**
     * Takes the cluster lock of this name in the job's scope; it is held until the job ends. A
     * cancel that arrives while the lock is awaited is checked once it is held.
     */
    protected void lock(@NotNull String name, @NotNull GxProgressMonitor monitor) {
        GxJobActivity activity = monitor.getActivityByClass(GxJobActivity.class);
        if (activity == null) {
            throw new GxException("lock '%s' requested outside of a job", name);
        }
        monitor.checkCancelled();
        GxScopeId scope = activity.getDescriptor().getScope();
        activity.lock(new GxJobLockId(scope, name, GxJobLockType.CLUSTER));
        monitor.checkCancelled();
    }
}
