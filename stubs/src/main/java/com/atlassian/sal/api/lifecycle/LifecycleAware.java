// Stands in for the Bitbucket host's API type com.atlassian.sal.api.lifecycle.LifecycleAware.
package com.atlassian.sal.api.lifecycle;

/**
 * A component the host starts once it is up and stops before it goes down.
 */
public interface LifecycleAware {

    void onStart();

    void onStop();
}
