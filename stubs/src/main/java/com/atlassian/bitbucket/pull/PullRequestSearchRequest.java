// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.pull.PullRequestSearchRequest.
package com.atlassian.bitbucket.pull;

import org.jetbrains.annotations.Nullable;

/**
 * Criteria of a pull request search; a null criterion matches everything.
 */
public class PullRequestSearchRequest {

    private final String fromRefId;
    private final String toRefId;
    private final Integer fromRepositoryId;
    private final Integer toRepositoryId;
    private final PullRequestState state;

    private PullRequestSearchRequest(Builder builder) {
        this.fromRefId = builder.fromRefId;
        this.toRefId = builder.toRefId;
        this.fromRepositoryId = builder.fromRepositoryId;
        this.toRepositoryId = builder.toRepositoryId;
        this.state = builder.state;
    }

    @Nullable
    public String getFromRefId() {
        return fromRefId;
    }

    @Nullable
    public String getToRefId() {
        return toRefId;
    }

    @Nullable
    public Integer getFromRepositoryId() {
        return fromRepositoryId;
    }

    @Nullable
    public Integer getToRepositoryId() {
        return toRepositoryId;
    }

    @Nullable
    public PullRequestState getState() {
        return state;
    }

    public static class Builder {

        private String fromRefId;
        private String toRefId;
        private Integer fromRepositoryId;
        private Integer toRepositoryId;
        private PullRequestState state;

        public Builder fromRefId(@Nullable String fromRefId) {
            this.fromRefId = fromRefId;
            return this;
        }

        public Builder toRefId(@Nullable String toRefId) {
            this.toRefId = toRefId;
            return this;
        }

        public Builder fromRepositoryId(@Nullable Integer fromRepositoryId) {
            this.fromRepositoryId = fromRepositoryId;
            return this;
        }

        public Builder toRepositoryId(@Nullable Integer toRepositoryId) {
            this.toRepositoryId = toRepositoryId;
            return this;
        }

        public Builder state(@Nullable PullRequestState state) {
            this.state = state;
            return this;
        }

        public PullRequestSearchRequest build() {
            return new PullRequestSearchRequest(this);
        }
    }
}
