// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.topic.TopicSettings.
package com.atlassian.bitbucket.topic;

import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * How a topic behaves: its message type, and whether a message equal to one still waiting for
 * delivery is dropped.
 */
public final class TopicSettings<T extends Serializable> {

    private final Class<T> messageType;
    private final boolean dedupePendingMessages;

    private TopicSettings(Builder<T> builder) {
        this.messageType = builder.messageType;
        this.dedupePendingMessages = builder.dedupePendingMessages;
    }

    public static <T extends Serializable> Builder<T> builder(@Nullable Class<T> messageType) {
        return new Builder<>(messageType);
    }

    @Nullable
    public Class<T> getMessageType() {
        return messageType;
    }

    public boolean isDedupePendingMessages() {
        return dedupePendingMessages;
    }

    public static final class Builder<T extends Serializable> {

        private final Class<T> messageType;
        private boolean dedupePendingMessages;

        private Builder(Class<T> messageType) {
            this.messageType = messageType;
        }

        public Builder<T> dedupePendingMessages(boolean dedupePendingMessages) {
            this.dedupePendingMessages = dedupePendingMessages;
            return this;
        }

        public TopicSettings<T> build() {
            return new TopicSettings<>(this);
        }
    }
}
