/*
 * Keeps values in a tree placed by an ancestor relation on the keys pulled from each value. A tree
 * from newTree has a null root node, which counts as the ancestor of everything. update, remove
 * and insert never alter the receiver's own children list. They build new tree objects along the
 * changed path, reuse untouched subtrees, and return this when nothing matched. Lookups by key
 * (findTree, remove, update) only match children, never the root node itself.
 */
package org.tmatesoft.framework.scheduler.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public class FwTree<K, T> {
    private T node;
    private final List<FwTree<K, T>> children;
    /**
     * order(a, b) true means a node keyed a may be an ancestor of one keyed b. Only isAncestorOf
     * uses it.
     */
    private final BiFunction<K, K, Boolean> order;
    private final Function<T, K> keyExtractor;

    public static <K, T> FwTree<K, T> newTree(BiFunction<K, K, Boolean> order, Function<T, K> key) {
        return new FwTree<K, T>(order, key);
    }

    /**
     * Gives an empty tree with the same order and key extractor. No children are copied.
     */
    public static <K, T> FwTree<K, T> newTree(FwTree<K, T> tree) {
        return new FwTree<K, T>(tree.order, tree.keyExtractor);
    }

    private FwTree(BiFunction<K, K, Boolean> order, Function<T, K> keyExtractor) {
        this(null, order, keyExtractor);
    }

    private FwTree(T node, BiFunction<K, K, Boolean> order, Function<T, K> keyExtractor) {
        this.node = node;
        this.order = order;
        this.keyExtractor = keyExtractor;
        this.children = new ArrayList<>();
    }

    public T getNode() {
        return node;
    }

    public List<FwTree<K, T>> getChildren() {
        return children;
    }

    public T findNode(K key) {
        FwTree<K, T> r = findTree(key);
        return r != null ? r.node : null;
    }

    /**
     * Searches depth-first, checking each child before its descendants. The first match wins, and
     * the key must not be null.
     */
    public FwTree<K, T> findTree(K key) {
        for (FwTree<K, T> child : children) {
            if (key.equals(keyExtractor.apply(child.node))) {
                return child;
            }
            FwTree<K, T> result = child.findTree(key);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Unlike findTree, this also checks this tree's own node.
     */
    public boolean contains(K key) {
        if (node != null && keyExtractor.apply(node).equals(key)) {
            return true;
        }
        for (FwTree<K, T> child : children) {
            if (child.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the first child subtree whose key matches, together with all its descendants. Copies
     * of changed parents move the rebuilt child to the end: children [A, B, C] with a match inside
     * B become [A, C, B'].
     */
    public FwTree<K, T> remove(K key) {
        for (FwTree<K, T> child : children) {
            if (key.equals(keyExtractor.apply(child.node))) {
                FwTree<K, T> newTree = new FwTree<>(this.node, order, keyExtractor);
                newTree.children.addAll(this.children);
                newTree.children.remove(child);
                return newTree;
            } else {
                FwTree<K, T> newChildTree = child.remove(key);
                // The identity check tells whether anything changed below, since unchanged
                // subtrees come back as the same object.
                if (newChildTree != child) {
                    FwTree<K, T> newTree = new FwTree<>(this.node, order, keyExtractor);
                    newTree.children.addAll(this.children);
                    newTree.children.remove(child);
                    newTree.children.add(newChildTree);
                    return newTree;
                }
            }
        }
        return this;
    }

    /**
     * Swaps in the new value at the matching position and keeps that node's children. The node is
     * not repositioned even if the new value orders differently, and the changed child moves to
     * the end of its parent's list.
     */
    public FwTree<K, T> update(T newNode) {
        K key = keyExtractor.apply(newNode);
        for (FwTree<K, T> child : children) {
            if (key.equals(keyExtractor.apply(child.node))) {
                FwTree<K, T> newChild = new FwTree<>(newNode, order, keyExtractor);
                newChild.children.addAll(child.children);
                FwTree<K, T> newTree = new FwTree<>(this.node, order, keyExtractor);
                newTree.children.addAll(this.children);
                newTree.children.remove(child);
                newTree.children.add(newChild);
                return newTree;
            } else {
                FwTree<K, T> newChild = child.update(newNode);
                if (newChild != child) {
                    FwTree<K, T> newTree = new FwTree<>(this.node, order, keyExtractor);
                    newTree.children.addAll(this.children);
                    newTree.children.remove(child);
                    newTree.children.add(newChild);
                    return newTree;
                }
            }
        }
        return this;
    }

    public FwTree<K, T> insert(T node) {
        FwTree<K, T> newTree = update(node);
        if (newTree != this) {
            return newTree;
        }
        // A new key is placed by ancestry. This throws if this tree's node is not an ancestor of
        // the value, which cannot happen at a null root.
        return insert(new FwTree<>(node, order, keyExtractor));
    }

    /**
     * Visits each node before its children, skipping a null root node.
     */
    public void forEach(Consumer<T> consumer) {
        if (node != null) {
            consumer.accept(node);
        }
        for (FwTree<K, T> child : children) {
            child.forEach(consumer);
        }
    }

    /**
     * The first child that is an ancestor of the new subtree takes it recursively. Children the
     * new subtree is an ancestor of are moved beneath it. Example: a root with children A and B,
     * and X an ancestor of B only, becomes a root with children A and X, with B under X.
     */
    private FwTree<K, T> insert(FwTree<K, T> tree) {
        if (!isAncestorOf(tree)) {
            throw new RuntimeException("unexpected insertion of node");
        }
        boolean inserted = false;
        FwTree<K, T> newTree = null;
        for (FwTree<K, T> child : children) {
            if (!inserted && child.isAncestorOf(tree)) {
                if (newTree == null) {
                    newTree = new FwTree<>(this.node, order, keyExtractor);
                    newTree.children.addAll(this.children);
                }
                FwTree<K, T> newChild = child.insert(tree);
                newTree.children.remove(child);
                newTree.children.add(newChild);
                inserted = true;
            } else {
                if (tree.isAncestorOf(child)) {
                    tree = tree.insert(child);
                    if (newTree == null) {
                        newTree = new FwTree<>(this.node, order, keyExtractor);
                        newTree.children.addAll(this.children);
                    }
                    newTree.children.remove(child);
                }
            }
        }
        if (!inserted) {
            if (newTree == null) {
                newTree = new FwTree<>(this.node, order, keyExtractor);
                newTree.children.addAll(this.children);
            }
            newTree.children.add(tree);
        }
        return newTree;
    }

    private boolean isAncestorOf(FwTree<K, T> tree) {
        // A tree with a null node is never a descendant, and a null node here makes this tree an
        // ancestor of any non-null node.
        return tree.node != null && (node == null || order.apply(keyExtractor.apply(node), keyExtractor.apply(tree.node)));
    }

    @Override
    public String toString() {
        return "FwTree{" +
                "node=" + node +
                ", children=" + children +
                '}';
    }
}
