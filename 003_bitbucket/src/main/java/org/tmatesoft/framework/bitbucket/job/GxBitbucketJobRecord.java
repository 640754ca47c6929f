/*
 * Immutable, serializable snapshot of a stored job record, copied field by field from a
 * GxBitbucketAOJobRecord. The job service gets these back from its AO service calls and publishes
 * them to the jobs topic. The only way to build one is the static copy method, which reads every
 * value once at construction. Equality, hashing and the string form are value-based over the
 * copied fields. errorCode takes no part in any of them.
 */
package org.tmatesoft.framework.bitbucket.job;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOJobRecord;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobStatus;
import org.tmatesoft.framework.scope.GxScopeId;

public class GxBitbucketJobRecord implements GxJobRecord, Serializable {
    /**
     * Null in, null out; otherwise the snapshot keeps the values read at this moment, not a live
     * view of the source.
     */
    @Nullable
    public static GxBitbucketJobRecord copy(@Nullable GxBitbucketAOJobRecord record) {
        if (record == null) {
            return null;
        }
        return new GxBitbucketJobRecord(record);
    }

    private final GxJobId id;
    private final String nodeId;
    private final GxScopeId scope;
    private final GxScopeId parentScope;
    private final int userId;
    private final String name;
    private final String message;
    private final String detailedMessage;
    private final int errorCode;
    private final int progress;
    private final GxJobStatus status;
    private final long scheduleTime;
    private final long startTime;
    private final long completionTime;
    private final boolean isCancelling;

    /**
     * The stored UUID and scope ids are raw values, turned into typed ids through GxJobId.of and
     * GxScopeId.of; being private, this is reached only through copy.
     */
    private GxBitbucketJobRecord(GxBitbucketAOJobRecord source) {
        this.id = GxJobId.of(source.getUUID());
        this.scope = GxScopeId.of(source.getScopeId());
        this.parentScope = GxScopeId.of(source.getParentScopeId());
        this.userId = source.getUserId();
        this.name = source.getName();
        this.message = source.getMessage();
        this.detailedMessage = source.getDetailedMessage();
        this.errorCode = source.getErrorCode();
        this.progress = source.getProgress();
        this.status = source.getStatus();
        this.scheduleTime = source.getScheduleTime();
        this.startTime = source.getStartTime();
        this.completionTime = source.getCompletionTime();
        // nodeId is what the cleanup check compares against the current cluster node ids.
        this.nodeId = source.getNodeId();
        this.isCancelling = source.isCancelling();
    }

    public GxScopeId getScope() {
        return scope;
    }

    public GxScopeId getParentScope() {
        return parentScope;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public GxJobStatus getStatus() {
        return status;
    }

    @Override
    public boolean isCancelling() {
        return isCancelling;
    }

    @Override
    public long getScheduleTime() {
        return scheduleTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getCompletionTime() {
        return completionTime;
    }

    @Override
    public GxJobId getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxBitbucketJobRecord record = (GxBitbucketJobRecord) o;
        return userId == record.userId && progress == record.progress && scheduleTime == record.scheduleTime && startTime == record.startTime && completionTime == record.completionTime && isCancelling == record.isCancelling && Objects.equals(id, record.id) && Objects.equals(nodeId, record.nodeId) && Objects.equals(scope, record.scope) && Objects.equals(parentScope, record.parentScope) && Objects.equals(name, record.name) && Objects.equals(message, record.message) && Objects.equals(detailedMessage, record.detailedMessage) && status == record.status;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, errorCode also left out, so equal records always produce
        // equal hashes.
        return Objects.hash(id, nodeId, scope, parentScope, userId, name, message, detailedMessage, progress, status, scheduleTime, startTime, completionTime, isCancelling);
    }

    @Override
    public String toString() {
        // Lists every field except errorCode.
        return "GxBitbucketJobRecord{" +
                "id=" + id +
                ", nodeId='" + nodeId + '\'' +
                ", scope=" + scope +
                ", parentScope=" + parentScope +
                ", userId=" + userId +
                ", name='" + name + '\'' +
                ", message='" + message + '\'' +
                ", detailedMessage='" + detailedMessage + '\'' +
                ", progress=" + progress +
                ", status=" + status +
                ", scheduleTime=" + scheduleTime +
                ", startTime=" + startTime +
                ", completionTime=" + completionTime +
                ", isCancelling=" + isCancelling +
                '}';
    }
}
