/*
 * Holds one scope's view at a point in time: its data, metadata, scheduled, running and completed
 * jobs, and a resolved scope state. The constructor replaces null job arrays with empty ones. If
 * no state is given, it derives one from the jobs. The arrays are stored and returned as given.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;

import org.tmatesoft.framework.scheduler.data.FwCommonScopeState;
import org.tmatesoft.framework.scheduler.data.FwScopeData;

public class FwScopeSnapshot<D extends Serializable> {

    private final FwScope scope;
    private final IFwScopeState scopeState;
    private final FwScopeData<D> data;
    private final FwJobDescriptor[] scheduledJobs;
    private final FwJobDescriptor runningJob;
    private final FwJobDescriptor[] completedJobs;
    private final D metaData;

    public FwScopeSnapshot(FwScope scope, FwScopeData<D> data, D metaData, FwJobDescriptor[] scheduledJobs, FwJobDescriptor runningJob, FwJobDescriptor[] completedJobs, IFwScopeState scopeState) {
        this.scope = scope;
        this.data = data;
        this.metaData = metaData;
        this.scheduledJobs = scheduledJobs != null ? scheduledJobs : new FwJobDescriptor[0];
        this.runningJob = runningJob;
        this.completedJobs = completedJobs != null ? completedJobs : new FwJobDescriptor[0];

        // The state is resolved in this order: the explicit argument, then the running job's
        // state, then the first completed job's state, then UNKNOWN. Callers that pass completed
        // jobs newest first get the latest state.
        if (scopeState != null) {
            this.scopeState = scopeState;
        } else if (runningJob != null && runningJob.getScopeState() != null) {
            this.scopeState = runningJob.getScopeState();
        } else if (completedJobs != null && completedJobs.length > 0 && completedJobs[0].getScopeState() != null) {
            this.scopeState = completedJobs[0].getScopeState();
        } else {
            this.scopeState = FwCommonScopeState.UNKNOWN;
        }
    }

    /**
     * Builds a bare snapshot with no data, metadata or jobs, as used for the empty tree pushed on
     * stop.
     */
    public FwScopeSnapshot(FwScope scope, IFwScopeState scopeState) {
        this(scope, null, null, new FwJobDescriptor[0], null, new FwJobDescriptor[0], scopeState);
    }

    public D getMetaData() {
        return metaData;
    }

    public FwScopeData<D> getScopeData() {
        return data;
    }

    public IFwScopeState getScopeState() {
        return scopeState;
    }

    public FwScope getScope() {
        return scope;
    }

    public FwJobDescriptor[] getScheduledJobs() {
        return scheduledJobs;
    }

    public FwJobDescriptor getRunningJob() {
        return runningJob;
    }

    public FwJobDescriptor[] getCompletedJobs() {
        return completedJobs;
    }
}
