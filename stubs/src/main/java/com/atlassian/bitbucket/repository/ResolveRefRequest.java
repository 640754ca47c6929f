// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.ResolveRefRequest.
package com.atlassian.bitbucket.repository;

import org.jetbrains.annotations.Nullable;

/**
 * Asks for a ref of a repository by its id, optionally of one type.
 */
public class ResolveRefRequest {

    private final Repository repository;
    private final String refId;
    private final RefType type;

    private ResolveRefRequest(Builder builder) {
        this.repository = builder.repository;
        this.refId = builder.refId;
        this.type = builder.type;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getRefId() {
        return refId;
    }

    @Nullable
    public RefType getType() {
        return type;
    }

    public static class Builder {

        private final Repository repository;
        private String refId;
        private RefType type;

        public Builder(Repository repository) {
            this.repository = repository;
        }

        public Builder refId(String refId) {
            this.refId = refId;
            return this;
        }

        public Builder type(@Nullable RefType type) {
            this.type = type;
            return this;
        }

        public ResolveRefRequest build() {
            return new ResolveRefRequest(this);
        }
    }
}
