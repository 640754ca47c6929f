// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.repository.SimpleRef.
package com.atlassian.bitbucket.repository;

/**
 * A ref made of its values.
 */
public class SimpleRef implements Ref {

    private final String id;
    private final String displayId;
    private final String latestCommit;
    private final RefType type;

    protected SimpleRef(Builder builder) {
        this.id = builder.id;
        this.displayId = builder.displayId;
        this.latestCommit = builder.latestCommit;
        this.type = builder.type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayId() {
        return displayId;
    }

    @Override
    public String getLatestCommit() {
        return latestCommit;
    }

    @Override
    public RefType getType() {
        return type;
    }

    public static class Builder {

        private String id;
        private String displayId;
        private String latestCommit;
        private RefType type;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder displayId(String displayId) {
            this.displayId = displayId;
            return this;
        }

        public Builder latestCommit(String latestCommit) {
            this.latestCommit = latestCommit;
            return this;
        }

        public Builder type(RefType type) {
            this.type = type;
            return this;
        }

        public SimpleRef build() {
            return new SimpleRef(this);
        }
    }
}
