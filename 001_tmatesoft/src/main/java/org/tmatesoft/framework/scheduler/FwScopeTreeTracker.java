/*
 * Tracks one root scope and the descendant scopes that pass configurable filters, turning stored
 * jobs into snapshots in a tree. buildTree reads all jobs under the storage lock, groups them by
 * scope and inserts the scopes that pass. It then attaches loaded data to the root. updateTree
 * reacts to one change message by updating, inserting or removing a node, or by reloading related
 * nodes. scopeJobs, createSnapshot and computeScopeState are shared by both paths. This keeps how
 * jobs are sorted and how state is picked the same everywhere.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.data.FwScopeData;
import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage;
import org.tmatesoft.framework.scheduler.util.FwTree;

public class FwScopeTreeTracker<D extends Serializable> extends FwScopeTracker<D> {

    /**
     * Called as apply(changedScope, nodeScope). A true result makes that node reload when data
     * outside the tree changes.
     */
    private final BiFunction<FwScope, FwScope, Boolean> treeOrder;

    private final FwScope rootScope;

    /**
     * The root bypasses both filters. Other scopes must pass includeDescendant by scope and
     * includeDescendantState by computed state.
     */
    private final Predicate<FwScope> includeDescendant;
    private final Predicate<IFwScopeState> includeDescendantState;
    /**
     * Decides whether a metadata or completion change on a scope outside the tree triggers a
     * reload of related nodes.
     */
    private final Predicate<FwScope> triggerDataReload;

    public FwScopeTreeTracker(Supplier<FwTree<FwScope, FwScopeSnapshot<D>>> treeFactory,
                              BiFunction<FwScope, FwScope, Boolean> treeOrder,
                              FwScope rootScope,
                              Predicate<FwScope> includeDescendant,
                              Predicate<IFwScopeState> includeDescendantState,
                              Predicate<FwScope> triggerDataReload) {

        super(treeFactory);

        this.treeOrder = treeOrder;

        this.rootScope = rootScope;

        this.includeDescendant = includeDescendant;
        this.includeDescendantState = includeDescendantState;

        this.triggerDataReload = triggerDataReload;
    }

    @Override
    protected FwTree<FwScope, FwScopeSnapshot<D>> buildEmptyTree(IFwScopeState scopeState) {
        return getTreeFactory().get().insert(new FwScopeSnapshot<>(rootScope, scopeState));
    }

    @Override
    protected FwTree<FwScope, FwScopeSnapshot<D>> buildTree() {

        // An AtomicReference serves as a mutable holder, because the lambda below cannot reassign
        // a local variable.
        AtomicReference<FwTree<FwScope, FwScopeSnapshot<D>>> tree = new AtomicReference<>(getTreeFactory().get());

        getStorage().lock();
        try {
            // Grouping by scope means a descendant with no jobs never gets a node. Only the root
            // is added when it has no jobs.
            getStorage().query(FwScheduleStorageQuery.select())
                    .stream()
                    .filter(r -> r.getScope().equals(rootScope) || includeDescendant.test(r.getScope()))
                    .collect(Collectors.groupingBy(FwJobDescriptor::getScope))
                    .forEach((scope, jobs) -> {
                        IFwScopeState scopeState = computeScopeState(scope, jobs);

                        if (rootScope.equals(scope) || includeDescendantState.test(scopeState)) {
                            // Metadata is loaded while the storage lock is still held. Data is not
                            // loaded for descendants, so their snapshots carry null data.
                            D metaData = getDataProvider().loadMetaData(rootScope, scope);

                            FwScopeSnapshot<D> snapshot = createSnapshot(scope, scopeState, null, metaData, jobs);

                            tree.set(tree.get().insert(snapshot));
                        }
                    });
        } finally {
            getStorage().unlock();
        }

        // Root data is loaded after unlocking. The root node is rebuilt with it, so after
        // buildTree the root always has a node with data.
        FwScopeData<D> rootData = getDataProvider().loadData(rootScope);
        D rootMetaData = getDataProvider().loadMetaData(rootScope, rootScope);

        FwScopeSnapshot<D> rootSnapshot = tree.get().findNode(rootScope);

        if (rootSnapshot != null) {
            tree.set(tree.get().update(new FwScopeSnapshot<>(rootScope, rootData, rootMetaData, rootSnapshot.getScheduledJobs(), rootSnapshot.getRunningJob(), rootSnapshot.getCompletedJobs(), rootSnapshot.getScopeState())));
        } else {
            // With no root jobs, the state comes from the provider's view of the loaded data and
            // not from getInitialScopeState.
            IFwScopeState scopeState = getDataProvider().getScopeState(rootScope, rootData);

            tree.set(tree.get().insert(new FwScopeSnapshot<D>(rootScope, rootData, rootMetaData, null, null, null, scopeState)));
        }

        return tree.get();
    }

    @Override
    protected FwTree<FwScope, FwScopeSnapshot<D>> updateTree(FwTree<FwScope, FwScopeSnapshot<D>> tree, FwScopeChangedMessage message) {
        // The root branch reloads data only on COMPLETED and metadata only on META_DATA. Otherwise
        // it reuses the values from the existing root node, which buildTree guarantees is present.
        if (rootScope.equals(message.getScope())) { // root
            FwScopeData<D> data;

            if (message.getChangeType().contains(FwScopeChangedMessage.ChangeType.COMPLETED)) {
                data = getDataProvider().loadData(rootScope);
            } else {
                data = tree.findNode(rootScope).getScopeData();
            }

            D metadata;

            if (message.getChangeType().contains(FwScopeChangedMessage.ChangeType.META_DATA)) {
                metadata = getDataProvider().loadMetaData(rootScope, rootScope);
            } else {
                metadata = tree.findNode(rootScope).getMetaData();
            }

            getLogger().log(Level.INFO, "TRK: %s : update", rootScope);

            List<FwJobDescriptor> jobs = scopeJobs(rootScope);

            FwScopeSnapshot<D> snapshot = createSnapshot(rootScope, computeScopeState(rootScope, jobs), data, metadata, jobs);

            tree = tree.update(snapshot);
        } else if (includeDescendant.test(message.getScope())) { // whitelisted
            List<FwJobDescriptor> jobs = scopeJobs(message.getScope());

            IFwScopeState scopeState = computeScopeState(message.getScope(), jobs);

            if (includeDescendantState.test(scopeState)) {
                FwScopeSnapshot<D> snapshot = createSnapshot(message.getScope(), scopeState, null,
                        getDataProvider().loadMetaData(rootScope, message.getScope()), jobs);

                getLogger().log(Level.INFO, "TRK: %s : update : %s", rootScope, message.getScope());

                tree = tree.contains(message.getScope()) ? tree.update(snapshot) : tree.insert(snapshot);
            } else if (tree.contains(message.getScope())) {
                getLogger().log(Level.INFO, "TRK: %s : remove : %s", rootScope, message.getScope());

                tree = tree.remove(message.getScope());
            }
        } else if (tree.contains(message.getScope())) {
            getLogger().log(Level.INFO, "TRK: %s : remove : %s", rootScope, message.getScope());

            tree = tree.remove(message.getScope());
        } else if ((message.getChangeType().contains(FwScopeChangedMessage.ChangeType.META_DATA)
                    || message.getChangeType().contains(FwScopeChangedMessage.ChangeType.COMPLETED))
                && triggerDataReload.test(message.getScope())) {

            List<FwScopeSnapshot<D>> snapshots = new ArrayList<>();

            // New snapshots are collected during forEach and applied afterwards, so the tree is
            // not replaced while it is being walked.
            tree.forEach(node -> {
                getLogger().log(Level.INFO, "TRK: %s : about to reload", node.getScope());

                if (treeOrder.apply(message.getScope(), node.getScope())) {
                    List<FwJobDescriptor> jobs = scopeJobs(node.getScope());

                    FwScopeData<D> data = getDataProvider().loadData(node.getScope());
                    D metadata = getDataProvider().loadMetaData(rootScope, node.getScope());

                    IFwScopeState scopeState = computeScopeState(node.getScope(), jobs);

                    FwScopeSnapshot<D> snapshot = createSnapshot(node.getScope(), scopeState,
                            data, metadata, jobs);

                    snapshots.add(snapshot);
                }
            });

            for (FwScopeSnapshot<D> snapshot : snapshots) {
                getLogger().log(Level.INFO, "TRK: %s : update : %s", snapshot.getScope(), message.getScope());

                tree = tree.update(snapshot);
            }
        }

        return tree;
    }


    /**
     * The lock is released in finally, so a failing query still unlocks the storage.
     */
    private List<FwJobDescriptor> scopeJobs(FwScope scope) {
        getStorage().lock();
        try {
            return getStorage().query(FwScheduleStorageQuery.select().scope(scope));
        } finally {
            getStorage().unlock();
        }
    }

    /**
     * A job that has not started and has no completion time is scheduled. A started job without
     * completion is running, and only the first in query order is kept. Completed jobs are ordered
     * newest completion first, which matches the snapshot's state fallback.
     */
    private FwScopeSnapshot<D> createSnapshot(FwScope scope, IFwScopeState scopeState, FwScopeData<D> data, D metaData, List<FwJobDescriptor> jobs) {
        FwJobDescriptor[] scheduledJobs = jobs.stream()
                .filter(r -> r.getStartTime() == 0 && r.getCompletionTime() <= 0)
                .sorted(Comparator.comparingLong(FwJobDescriptor::getCompletionTime))
                .toArray(FwJobDescriptor[]::new);
        FwJobDescriptor runningJob = jobs.stream()
                .filter(r -> r.getStartTime() > 0 && r.getCompletionTime() <= 0)
                .findFirst()
                .orElse(null);
        FwJobDescriptor[] completedJobs = jobs.stream()
                .filter(r -> r.getState().isCompleted())
                .sorted(Comparator.comparingLong(FwJobDescriptor::getCompletionTime).reversed())
                .toArray(FwJobDescriptor[]::new);

        return new FwScopeSnapshot<>(scope, data, metaData, scheduledJobs, runningJob, completedJobs, scopeState);
    }

    /**
     * Uses the same running and completed selection as createSnapshot. For example, with two
     * completed jobs finishing at 100 (state S1) and 200 (state S2) and none running, the result
     * is S2. If the provider returns null here, the snapshot constructor ends at UNKNOWN.
     */
    private IFwScopeState computeScopeState(FwScope scope, List<FwJobDescriptor> jobs) {
        FwJobDescriptor runningJob = jobs.stream()
                .filter(r -> r.getStartTime() > 0 && r.getCompletionTime() <= 0)
                .findFirst()
                .orElse(null);

        FwJobDescriptor[] completedJobs = jobs.stream()
                .filter(r -> r.getState().isCompleted())
                .sorted(Comparator.comparingLong(FwJobDescriptor::getCompletionTime).reversed())
                .toArray(FwJobDescriptor[]::new);

        IFwScopeState scopeState;

        if (runningJob != null && runningJob.getScopeState() != null) {
            scopeState = runningJob.getScopeState();
        } else if (completedJobs.length > 0 && completedJobs[0].getScopeState() != null) {
            scopeState = completedJobs[0].getScopeState();
        } else {
            scopeState = getDataProvider().getInitialScopeState(scope);
        }

        return scopeState;
    }

}
