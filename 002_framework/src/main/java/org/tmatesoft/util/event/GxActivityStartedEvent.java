package org.tmatesoft.util.event;

/**
 * Fired when a monitor for the activity is opened.
 */
public class GxActivityStartedEvent<A> {

    private final A activity;

    public GxActivityStartedEvent(A activity) {
        this.activity = activity;
    }

    public A getActivity() {
        return activity;
    }
}
