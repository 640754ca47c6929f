package org.tmatesoft.util.event;

/**
 * A finish that ended with an error.
 */
public class GxActivityFailedEvent<A> extends GxActivityFinishedEvent<A> {

    private final Throwable error;

    public GxActivityFailedEvent(A activity, Throwable error) {
        super(activity);
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}
