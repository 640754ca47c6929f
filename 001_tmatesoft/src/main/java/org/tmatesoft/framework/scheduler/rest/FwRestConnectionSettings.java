/*
 * Immutable, serializable set of REST connection and polling parameters: request and poll
 * timeouts, short and long poll interval bounds with an increment, long poll duration and ping
 * interval, a separator, a long-poll switch and a retry limit. The public constructor fills in
 * fixed defaults. The Builder instead starts every field at the Java default, so any field not set
 * on it comes out as zero, false or null. Instances are compared field by field, apart from
 * requestTimeout.
 */
package org.tmatesoft.framework.scheduler.rest;

import java.io.Serializable;
import java.util.Objects;

public class FwRestConnectionSettings implements Serializable {

    /**
     * The serialized form is pinned to version 1L, so existing serialized instances still read
     * after fields change only if the change stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is the only field left out of both equals and hashCode, so two settings that differ
     * only here compare equal and hash alike.
     */
    private final long requestTimeout;
    private final long minLongPollInterval;
    private final long maxLongPollInterval;
    private final long minShortPollInterval;
    private final long maxShortPollInterval;

    private final long longPollTimeout;
    private final long shortPollTimeout;

    private final long pollIntervalIncrement;
    private final long longPollDuration;
    private final long longPollPingInterval;

    /**
     * The default is a carriage return plus line feed.
     */
    private final String separator;
    private final boolean isLongPollEnabled;
    /**
     * The only int count here; every other numeric field is a long.
     */
    private final int maxRetryCount;

    /**
     * Default values: request timeout 10000, long poll interval 500 to 1000, short poll interval
     * 1000 to 5000, long and short poll timeouts 10000 and 5000, increment 250, long poll duration
     * 120000, ping interval 5000, long polling on, and 3 retries.
     */
    public FwRestConnectionSettings() {
        requestTimeout = 10000;
        minLongPollInterval = 500;
        maxLongPollInterval = 1000;
        minShortPollInterval = 1000;
        maxShortPollInterval = 5000;
        longPollTimeout = 10000;
        shortPollTimeout = 5000;
        pollIntervalIncrement = 250;
        longPollDuration = 120000;
        longPollPingInterval = 5000;
        separator = "\r\n";
        isLongPollEnabled = true;
        maxRetryCount = 3;
    }

    /**
     * This constructor is reached only through Builder.build, which passes every field in this
     * exact order. Two adjacent long parameters swapped here or there would still compile but
     * would land in the wrong fields.
     */
    private FwRestConnectionSettings(
            long requestTimeout,
            long minLongPollInterval,
            long maxLongPollInterval,
            long minShortPollInterval,
            long maxShortPollInterval,
            long longPollTimeout,
            long shortPollTimeout,
            long pollIntervalIncrement,
            long longPollDuration,
            long longPollPingInterval,
            String separator,
            boolean isLongPollEnabled,
            int maxRetryCount) {
        this.requestTimeout = requestTimeout;
        this.minLongPollInterval = minLongPollInterval;
        this.maxLongPollInterval = maxLongPollInterval;
        this.minShortPollInterval = minShortPollInterval;
        this.maxShortPollInterval = maxShortPollInterval;
        this.longPollTimeout = longPollTimeout;
        this.shortPollTimeout = shortPollTimeout;
        this.pollIntervalIncrement = pollIntervalIncrement;
        this.longPollDuration = longPollDuration;
        this.longPollPingInterval = longPollPingInterval;
        this.separator = separator;
        this.isLongPollEnabled = isLongPollEnabled;
        this.maxRetryCount = maxRetryCount;
    }

    public long getMinLongPollInterval() {
        return minLongPollInterval;
    }

    public long getMaxLongPollInterval() {
        return maxLongPollInterval;
    }

    public long getMinShortPollInterval() {
        return minShortPollInterval;
    }

    public long getMaxShortPollInterval() {
        return maxShortPollInterval;
    }

    public long getLongPollTimeout() {
        return longPollTimeout;
    }

    public long getShortPollTimeout() {
        return shortPollTimeout;
    }

    public long getPollIntervalIncrement() {
        return pollIntervalIncrement;
    }

    public long getLongPollDuration() {
        return longPollDuration;
    }

    public long getLongPollPingInterval() {
        return longPollPingInterval;
    }

    public String getSeparator() {
        return separator;
    }

    public boolean isLongPollEnabled() {
        return isLongPollEnabled;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Each call returns a fresh Builder, not one seeded with the no-argument constructor's
     * defaults. For example, builder().setRequestTimeout(5000).build() gives zero for every
     * interval and timeout, false for long polling, 0 retries and a null separator.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FwRestConnectionSettings that = (FwRestConnectionSettings) o;
        // The separator is compared with separator.equals, so the instance equals is called on
        // must hold a non-null separator. One built without setSeparator holds null. All other
        // fields except requestTimeout are compared as primitives.
        return minLongPollInterval == that.minLongPollInterval &&
                maxLongPollInterval == that.maxLongPollInterval &&
                minShortPollInterval == that.minShortPollInterval &&
                maxShortPollInterval == that.maxShortPollInterval &&
                longPollTimeout == that.longPollTimeout &&
                shortPollTimeout == that.shortPollTimeout &&
                pollIntervalIncrement == that.pollIntervalIncrement &&
                longPollDuration == that.longPollDuration &&
                longPollPingInterval == that.longPollPingInterval &&
                isLongPollEnabled == that.isLongPollEnabled &&
                maxRetryCount == that.maxRetryCount &&
                separator.equals(that.separator);
    }

    @Override
    public int hashCode() {
        // This hashes the same fields equals compares, with requestTimeout left out as well, which
        // keeps hashCode consistent with equals.
        return Objects.hash(minLongPollInterval, maxLongPollInterval, minShortPollInterval, maxShortPollInterval, longPollTimeout, shortPollTimeout, pollIntervalIncrement, longPollDuration, longPollPingInterval, separator, isLongPollEnabled, maxRetryCount);
    }

    /**
     * Mutable staging area for FwRestConnectionSettings. Each setter stores one value and returns
     * this so calls can be chained. The builder can be reused, because build copies the current
     * values into a new immutable instance.
     */
    public static class Builder {

        /**
         * The fields start at the Java defaults (0, false, null), not at the values the public
         * no-argument constructor uses.
         */
        private long requestTimeout;
        private long minLongPollInterval;
        private long maxLongPollInterval;
        private long minShortPollInterval;
        private long maxShortPollInterval;
        private long longPollTimeout;
        private long shortPollTimeout;
        private long pollIntervalIncrement;
        private long longPollDuration;
        private long longPollPingInterval;
        private String separator;
        private boolean isLongPollEnabled;
        private int maxRetryCount;

        /**
         * Private, so builders come only from FwRestConnectionSettings.builder().
         */
        private Builder() {}

        public Builder setMinLongPollInterval(long minLongPollInterval) {
            this.minLongPollInterval = minLongPollInterval;
            return this;
        }

        public Builder setMaxLongPollInterval(long maxLongPollInterval) {
            this.maxLongPollInterval = maxLongPollInterval;
            return this;
        }

        public Builder setMinShortPollInterval(long minShortPollInterval) {
            this.minShortPollInterval = minShortPollInterval;
            return this;
        }

        public Builder setMaxShortPollInterval(long maxShortPollInterval) {
            this.maxShortPollInterval = maxShortPollInterval;
            return this;
        }

        public Builder setLongPollTimeout(long longPollTimeout) {
            this.longPollTimeout = longPollTimeout;
            return this;
        }

        public Builder setShortPollTimeout(long shortPollTimeout) {
            this.shortPollTimeout = shortPollTimeout;
            return this;
        }

        public Builder setPollIntervalIncrement(long pollIntervalIncrement) {
            this.pollIntervalIncrement = pollIntervalIncrement;
            return this;
        }

        public Builder setLongPollDuration(long longPollDuration) {
            this.longPollDuration = longPollDuration;
            return this;
        }

        public Builder setLongPollPingInterval(long longPollPingInterval) {
            this.longPollPingInterval = longPollPingInterval;
            return this;
        }

        public Builder setSeparator(String separator) {
            this.separator = separator;
            return this;
        }

        /**
         * This sets the field that isLongPollEnabled reports and that equals compares.
         */
        public Builder setLongPollEnabled(boolean longPollEnabled) {
            isLongPollEnabled = longPollEnabled;
            return this;
        }

        public Builder setMaxRetryCount(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        public Builder setRequestTimeout(long requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        /**
         * Changing the builder after this call does not affect the returned instance, since
         * primitives and the String reference are copied into final fields.
         */
        public FwRestConnectionSettings build() {
            return new FwRestConnectionSettings(
                    requestTimeout,
                    minLongPollInterval,
                    maxLongPollInterval,
                    minShortPollInterval,
                    maxShortPollInterval,
                    longPollTimeout,
                    shortPollTimeout,
                    pollIntervalIncrement,
                    longPollDuration,
                    longPollPingInterval,
                    separator,
                    isLongPollEnabled,
                    maxRetryCount);
        }
    }
}
