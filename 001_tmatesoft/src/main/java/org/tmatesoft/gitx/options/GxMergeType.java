/*
 * Names the two merge kinds a merge option value can hold.
 */
package org.tmatesoft.gitx.options;

public enum GxMergeType {
    RECURSIVE,
    SUBTREE;
}
