// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.topic.TopicService.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

/**
 * Hands out topics by name.
 */
public interface TopicService {

    <T extends Serializable> Topic<T> getTopic(String name, TopicSettings<T> settings);
}
