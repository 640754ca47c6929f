// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.topic.Topic.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

/**
 * A cluster-wide topic: a published message reaches every subscriber on every node.
 */
public interface Topic<T extends Serializable> {

    void publish(T message);

    /**
     * @return the id to unsubscribe with
     */
    String subscribe(TopicListener<T> listener);

    void unsubscribe(String subscriptionId);
}
