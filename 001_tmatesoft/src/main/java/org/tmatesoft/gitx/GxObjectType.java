/*
 * Maps between Git's numeric object type codes, JGit FileMode values, type names and this enum.
 * Each constant stores the code that fromObjectType maps to it, so fromObjectType(t.getType())
 * returns t for every constant. Codes, modes and names with no match raise GxException.
 */
package org.tmatesoft.gitx;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;

public enum GxObjectType {
    /**
     * Declaration order sets the order of values() and so the order fromString searches in. It
     * does not affect which constant matches.
     */
    TAG(4),
    COMMIT(1),
    TREE(2),
    BLOB(3);

    private final int type;

    private GxObjectType(int type) {
        this.type = type;
    }

    /**
     * A mode with no object type, such as FileMode.MISSING, reports OBJ_BAD and so throws.
     */
    public static GxObjectType fromFileMode(@NotNull FileMode mode) throws GxException {
        return fromObjectType(mode.getObjectType());
    }

    public static GxObjectType fromObjectType(int type) throws GxException {
        switch (type) {
            case Constants.OBJ_COMMIT:
                return COMMIT;
            case Constants.OBJ_TREE:
                return TREE;
            case Constants.OBJ_BLOB:
                return BLOB;
            case Constants.OBJ_TAG:
                return TAG;
        }

        throw new GxException("Unknown object type: %s", type);
    }

    /**
     * Matching ignores case, so "Tree" and "TREE" both give TREE.
     */
    public static GxObjectType fromString(@NotNull String type) throws GxException {
        for (GxObjectType objectType : GxObjectType.values()) {
            if (objectType.name().equalsIgnoreCase(type)) {
                return objectType;
            }
        }

        throw new GxException("Unknown object type: %s", type);
    }

    public int getType() {
        return type;
    }

    public String toShortString() {
        switch (this) {
            case TAG:
                return "tag";
            case COMMIT:
                return "commit";
            case TREE:
                return "tree";
            case BLOB:
                return "blob";
            default:
                return "unknown";
        }
    }
}
