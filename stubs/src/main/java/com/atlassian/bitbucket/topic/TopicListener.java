// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.topic.TopicListener.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

/**
 * Receives the messages of a topic.
 */
public interface TopicListener<T extends Serializable> {

    void onMessage(MessageEvent<T> event);
}
