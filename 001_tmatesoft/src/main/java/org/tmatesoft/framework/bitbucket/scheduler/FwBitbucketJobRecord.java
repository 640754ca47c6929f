/*
 * Active Objects entity for the "JobRecord" table, storing one scheduled job. Enums and the scope
 * are stored as strings and numbers, and the payload as encoded bytes. asDescriptor turns a row
 * back into an FwJobDescriptor, parsing the enum names and decoding the payload with the codec it
 * is given.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import java.io.Serializable;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwJobState;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwScopeState;
import org.tmatesoft.framework.scheduler.util.FwCodec;

@Preload
@Table("JobRecord")
public interface FwBitbucketJobRecord extends Entity {

    /**
     * The uuid column is indexed so that lookups by UUID can use the index.
     */
    @Indexed
    String getUuid();
    void setUuid(String uuid);

    String getOwner();
    void setOwner(String owner);

    String getCreator();
    void setCreator(String creator);

    /**
     * Holds a FwBitbucketScope.Type constant name; together with scopeId it rebuilds the FwScope.
     */
    String getScopeType();
    void setScopeType(String scopeType);

    long getScopeId();
    void setScopeId(long scopeId);

    String getName();
    void setName(String name);

    /**
     * Serialized payload bytes, decoded by the codec passed to asDescriptor.
     */
    byte[] getPayload();
    void setPayload(byte[] payload);

    long getTimeToRun();
    void setTimeToRun(long timeToRun);

    long getCompletionTime();
    void setCompletionTime(long completionTime);

    long getStartTime();
    void setStartTime(long startTime);

    /**
     * Holds an FwJobState constant name.
     */
    String getState();
    void setState(String state);

    /**
     * Holds the constant name of whichever IFwScopeState enum was stored; asDescriptor matches it
     * against the candidate enums.
     */
    String getScopeState();
    void setScopeState(String scopeState);

    /**
     * A length of -1 makes the column unlimited, so long messages are not truncated.
     */
    @StringLength(-1)
    String getMessage();
    void setMessage(String message);

    @StringLength(-1)
    String getDetailedMessage();
    void setDetailedMessage(String detailedMessage);

    int getCompletion();
    void setCompletion(int completion);

    int getRunLevel();
    void setRunLevel(int runLevel);

    int getTrackCount();
    void setTrackCount(int trackCount);

    /**
     * The enum names for scope type and job state must be valid: an unknown name makes valueOf
     * throw IllegalArgumentException, and a null name throws NullPointerException. With a null
     * payloadCodec, the payload is left null.
     */
    static FwJobDescriptor asDescriptor(FwBitbucketJobRecord jobRecord, Class<? extends Enum<?>>[] types, FwCodec<Serializable, byte[]> payloadCodec) {

        IFwScopeState state = null;
        if (jobRecord.getScopeState() != null) {
            // The types are tried in array order and the first enum with a constant of that name
            // wins, so the order matters when two enums share a name. If none match, the scope
            // state stays null. The matching enum must implement IFwScopeState, or the cast throws
            // ClassCastException.
            for (Class<? extends Enum<?>> type: types) {
                try {
                    state = (IFwScopeState) Enum.valueOf((Class) type, jobRecord.getScopeState());
                    break;
                } catch (IllegalArgumentException ignored) {
                    // conversion by string name failed, will try other enums
                }
            }
        }

        FwBitbucketScope.Type type = Enum.valueOf(FwBitbucketScope.Type.class, jobRecord.getScopeType());
        return FwJobDescriptor.builder()
                .setId(jobRecord.getID())
                .setOwner(jobRecord.getOwner())
                .setCreator(jobRecord.getCreator())
                .setName(jobRecord.getName())
                .setScope(new FwScope(type, jobRecord.getScopeId()))
                .setPayload(payloadCodec != null ? payloadCodec.decode(jobRecord.getPayload()) : null)
                .setTimeToRun(jobRecord.getTimeToRun())
                .setCompletionTime(jobRecord.getCompletionTime())
                .setStartTime(jobRecord.getStartTime())
                .setMessage(jobRecord.getMessage())
                .setState(FwJobState.valueOf(jobRecord.getState()))
                .setScopeState(state)
                .setDetailedMessage(jobRecord.getDetailedMessage())
                .setCompletion(jobRecord.getCompletion())
                .setRunLevel(jobRecord.getRunLevel())
                .setUuid(jobRecord.getUuid())
                .setTrackCount(jobRecord.getTrackCount())
                .build();
    }
}
