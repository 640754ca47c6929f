/*
 * Keeps a tree of scope snapshots and pushes each new version of it onto a queue. init must supply
 * storage, a data provider, the queue and a logger before start builds the first tree.
 * onScopeChange hands the current tree to updateTree and stores the result, so it depends on start
 * having set it. stop pushes an empty tree without replacing the stored one. Subclasses decide how
 * trees are built and changed.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.Queue;
import java.util.function.Supplier;

import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage;
import org.tmatesoft.framework.scheduler.util.FwTree;

public abstract class FwScopeTracker<D extends Serializable> {

    /**
     * Produces fresh empty trees, and subclasses start each build from one.
     */
    private final Supplier<FwTree<FwScope, FwScopeSnapshot<D>>> treeFactory;

    private FwScheduleStorage storage;

    private IFwDataProvider<D> dataProvider;

    private Queue<FwTree<FwScope, FwScopeSnapshot<D>>> queue;

    private FwLogger logger;

    /**
     * Reassigned by start and onScopeChange from the trees that the build methods return.
     */
    private FwTree<FwScope, FwScopeSnapshot<D>> tree;

    protected FwScopeTracker(Supplier<FwTree<FwScope, FwScopeSnapshot<D>>> treeFactory) {
        this.treeFactory = treeFactory;
    }

    protected void init(FwScheduleStorage storage, IFwDataProvider<D> dataProvider, Queue<FwTree<FwScope, FwScopeSnapshot<D>>> queue, FwLogger logger) {
        this.storage = storage;
        this.dataProvider = dataProvider;
        this.queue = queue;
        this.logger = logger;
    }

    public void start() {
        tree = buildTree();
        push(tree);
    }

    public void stop(IFwScopeState scopeState) {
        push(buildEmptyTree(scopeState));
    }

    public void onScopeChange(FwScopeChangedMessage scopeChangedMessage) {
        tree = updateTree(tree, scopeChangedMessage);
        push(tree);
    }

    public Queue<FwTree<FwScope, FwScopeSnapshot<D>>> getQueue() {
        return queue;
    }

    protected abstract FwTree<FwScope, FwScopeSnapshot<D>> buildEmptyTree(IFwScopeState scopeState);

    protected abstract FwTree<FwScope, FwScopeSnapshot<D>> buildTree();

    protected abstract FwTree<FwScope, FwScopeSnapshot<D>> updateTree(FwTree<FwScope, FwScopeSnapshot<D>> tree, FwScopeChangedMessage scopeChangedMessage);

    /**
     * Adds one entry per call, so consumers of getQueue see every version in order.
     */
    protected void push(FwTree<FwScope, FwScopeSnapshot<D>> snapshot) {
        queue.add(snapshot);
    }

    protected FwScheduleStorage getStorage() {
        return storage;
    }

    protected IFwDataProvider<D> getDataProvider() {
        return dataProvider;
    }

    protected Supplier<FwTree<FwScope, FwScopeSnapshot<D>>> getTreeFactory() {
        return treeFactory;
    }

    protected FwLogger getLogger() {
        return logger;
    }
}
