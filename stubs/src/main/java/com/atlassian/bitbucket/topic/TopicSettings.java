// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.topic.TopicSettings.
package com.atlassian.bitbucket.topic;

import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * How a topic behaves: whether a message equal to one still waiting for delivery is dropped.
 */
public final class TopicSettings<T extends Serializable> {

    private final boolean dedupePendingMessages;

    private TopicSettings(Builder<T> builder) {
        this.dedupePendingMessages = builder.dedupePendingMessages;
    }

    /** The message type is the caller's; the stand-in host needs no more than the type argument. */
    public static <T extends Serializable> Builder<T> builder(@Nullable Class<T> messageType) {
        return new Builder<>();
    }

    public boolean isDedupePendingMessages() {
        return dedupePendingMessages;
    }

    public static final class Builder<T extends Serializable> {

        private boolean dedupePendingMessages;

        private Builder() {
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
