package org.tmatesoft.util.event;

/**
 * Fired when the monitor of the activity is closed.
 */
public class GxActivityFinishedEvent<A> {

    private final A activity;

    public GxActivityFinishedEvent(A activity) {
        this.activity = activity;
    }

    public A getActivity() {
        return activity;
    }
}
