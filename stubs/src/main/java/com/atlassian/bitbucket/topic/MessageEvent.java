// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.topic.MessageEvent.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

/**
 * A message delivered to a subscriber.
 */
public interface MessageEvent<T extends Serializable> {

    T getMessage();
}
