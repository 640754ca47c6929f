// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.pull.PullRequestCreateRequest.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Asks for a new pull request from a ref of one repository to a ref of another (or the same).
 */
public class PullRequestCreateRequest {

    private final Repository fromRepository;
    private final String fromRefId;
    private final Repository toRepository;
    private final String toRefId;

    private PullRequestCreateRequest(Builder builder) {
        this.fromRepository = builder.fromRepository;
        this.fromRefId = builder.fromRefId;
        this.toRepository = builder.toRepository;
        this.toRefId = builder.toRefId;
    }

    public Repository getFromRepository() {
        return fromRepository;
    }

    public String getFromRefId() {
        return fromRefId;
    }

    public Repository getToRepository() {
        return toRepository;
    }

    public String getToRefId() {
        return toRefId;
    }

    public static class Builder {
        private Repository fromRepository;
        private String fromRefId;
        private Repository toRepository;
        private String toRefId;

        public Builder fromRepository(Repository fromRepository) {
            this.fromRepository = fromRepository;
            return this;
        }

        public Builder fromRefId(String fromRefId) {
            this.fromRefId = fromRefId;
            return this;
        }

        public Builder toRepository(Repository toRepository) {
            this.toRepository = toRepository;
            return this;
        }

        public Builder toRefId(String toRefId) {
            this.toRefId = toRefId;
            return this;
        }

        public PullRequestCreateRequest build() {
            return new PullRequestCreateRequest(this);
        }
    }
}
