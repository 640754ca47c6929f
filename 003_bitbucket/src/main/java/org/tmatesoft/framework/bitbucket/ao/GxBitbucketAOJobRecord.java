/*
 * Maps each row of the JOBS table to an ActiveObjects entity keyed by a string UUID, and exposes
 * that row as a GxJobRecord. GxBitbucketAOService writes status, timing, node and message columns
 * through the setters. The default methods turn the stored UUID and numeric scope ids back into
 * GxJobId and GxScopeId values.
 */
package org.tmatesoft.framework.bitbucket.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobStatus;
import org.tmatesoft.framework.scope.GxScopeId;

@Table("JOBS")
@Preload
public interface GxBitbucketAOJobRecord extends GxJobRecord, RawEntity<String> {

    /**
     * The service stores GxJobId.toString() here, and it looks rows up again with the same string.
     */
    @NotNull
    @PrimaryKey("UUID")
    String getUUID();

    @Override
    @NotNull String getName();

    long getScopeId();
    long getParentScopeId();

    void setParentScopeId(long parentScopeId);

    @Override
    @NotNull String getNodeId();
    @NotNull void setNodeId(String nodeId);

    /**
     * Unlimited length lets a full error dump fit in these columns; the service fills the detailed
     * message from GxUtil.toString(error).
     */
    @StringLength(StringLength.UNLIMITED)
    String getMessage();
    @StringLength(StringLength.UNLIMITED)
    void setMessage(String message);

    @StringLength(StringLength.UNLIMITED)
    String getDetailedMessage();
    @StringLength(StringLength.UNLIMITED)
    void setDetailedMessage(String detailedMessage);

    int getErrorCode();
    void setErrorCode(int errorCode);

    void setProgress(int progress);

    void setStatus(GxJobStatus status);

    void setCancelling(boolean cancelling);

    void setStartTime(long startTime);

    void setCompletionTime(long completionTime);

    // these methods will never called by ActiveObjects so it's OK to have them default

    @Override
    @Ignore
    default GxJobId getId() {
        // @Ignore stops ActiveObjects from mapping these helpers to columns; each one wraps a
        // stored raw value.
        return GxJobId.of(getUUID());
    }

    @Ignore
    default GxScopeId getScope() { return GxScopeId.of(getScopeId()); }

    @Ignore
    default GxScopeId getParentScope() {
        return GxScopeId.of(getParentScopeId());
    }
}
