package org.tmatesoft.framework.job;

import java.io.Serializable;

/**
 * Arguments of a job that takes none; one shared instance.
 */
public final class GxJobEmptyArguments implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final GxJobEmptyArguments INSTANCE = new GxJobEmptyArguments();

    private GxJobEmptyArguments() {
    }
}
