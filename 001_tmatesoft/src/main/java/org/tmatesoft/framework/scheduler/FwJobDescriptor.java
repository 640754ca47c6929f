/*
 * Immutable snapshot of one job's record. It holds the job's identity (id and uuid), owner and
 * creator, scope, name, run level, time to run and payload. It also holds the start and completion
 * times, state, scope state, progress, messages and track count. Instances come only from Builder,
 * and builder(descriptor) copies every field, so a caller can change a few fields and rebuild.
 * Equality and hashing cover every field except scopeState.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;

public class FwJobDescriptor implements Serializable {

  /**
   * Fixed serial version, so serialized descriptors stay readable while the field layout stays
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  @Getter
  private final int id;

  @Getter
  private final String owner, creator;

  @Getter
  private final FwScope scope;

  @Getter
  private final String name;

  @Getter
  private final long timeToRun;

  @Getter
  private final long startTime;

  @Getter
  private final long completionTime;

  @Getter
  private final FwJobState state;

  @Getter
  private final IFwScopeState scopeState;

  @Getter
  private final String message;

  @Getter
  private final String detailedMessage;

  /**
   * Progress value; the updates FwJob posts use 0 at start, 100 when the job ends and -1 when it
   * is put back to SCHEDULED.
   */
  @Getter
  private final int completion;

  /**
   * Compared with the payload's own equals in equals(), so a payload type without value equality
   * makes copies of the descriptor unequal.
   */
  @Getter
  private final Serializable payload;

  @Getter
  private final int runLevel;

  @Getter
  private final String uuid;

  @Getter
  private final int trackCount;

  /**
   * Parameter order differs from the field order, and several parameters share a type (owner,
   * creator and uuid are Strings; the times are longs). Any reordering must be mirrored in
   * build(), or values will silently land in the wrong fields.
   */
  private FwJobDescriptor(int id,
                          String owner,
                          String creator,
                          String uuid,
                          FwScope scope,
                          String name,
                          int runLevel,
                          long timeToRun,
                          Serializable payload,
                          long startTime,
                          long completionTime,
                          FwJobState state,
                          IFwScopeState scopeState,
                          String message,
                          String detailedMessage,
                          int completion,
                          int trackCount) {
    this.owner = owner;
    this.creator = creator;
    this.scope = scope;
    this.name = name;
    this.timeToRun = timeToRun;
    this.payload = payload;
    this.id = id;
    this.startTime = startTime;
    this.completionTime = completionTime;
    this.state = state;
    this.scopeState = scopeState;
    this.message = message;
    this.detailedMessage = detailedMessage;
    this.completion = completion;
    this.runLevel = runLevel;
    this.uuid = uuid;
    this.trackCount = trackCount;
  }

  // scopeState is not part of the equality
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // descriptor.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FwJobDescriptor that = (FwJobDescriptor) o;
    // scopeState is left out here and in hashCode, so two descriptors that differ only in scope
    // state are equal and hash alike, which keeps the two methods consistent.
    return id == that.id
            && timeToRun == that.timeToRun
            && startTime == that.startTime
            && completionTime == that.completionTime
            && completion == that.completion
            && runLevel == that.runLevel
            && Objects.equals(owner, that.owner)
            && Objects.equals(creator, that.creator)
            && Objects.equals(scope, that.scope)
            && Objects.equals(name, that.name)
            && state == that.state
            && Objects.equals(message, that.message)
            && Objects.equals(detailedMessage, that.detailedMessage)
            && Objects.equals(payload, that.payload)
            && Objects.equals(uuid, that.uuid)
            && trackCount == that.trackCount;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, owner, creator, scope, name, timeToRun, startTime, completionTime, state, message,
            detailedMessage, completion, payload, runLevel, uuid, trackCount);
  }

  /**
   * A null descriptor yields an empty builder instead of a NullPointerException. Otherwise every
   * field is copied, scopeState included.
   */
  public static Builder builder(FwJobDescriptor descriptor) {
    return descriptor == null ? builder()
            : builder()
            .setId(descriptor.getId())
            .setRunLevel(descriptor.getRunLevel())
            .setScope(descriptor.getScope())
            .setUuid(descriptor.getUuid())
            .setTrackCount(descriptor.getTrackCount())
            .setOwner(descriptor.getOwner())
            .setState(descriptor.getState())
            .setCompletion(descriptor.getCompletion())
            .setDetailedMessage(descriptor.getDetailedMessage())
            .setMessage(descriptor.getMessage())
            .setTimeToRun(descriptor.getTimeToRun())
            .setStartTime(descriptor.getStartTime())
            .setCompletionTime(descriptor.getCompletionTime())
            .setName(descriptor.getName())
            .setPayload(descriptor.getPayload())
            .setScopeState(descriptor.getScopeState())
            .setCreator(descriptor.getCreator());
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unset fields stay at 0 or null, so builder().build() gives id 0, which
   * FwScheduleStorageQuery.hasId treats as no id.
   */
  public static class Builder {
    private int id;

    private String owner;

    private FwScope scope;

    private String name;

    private long timeToRun;

    private long startTime;

    private long completionTime;

    private Serializable payload;

    private String creator;

    private FwJobState state;

    private String message;

    private String detailedMessage;

    private int completion;

    private int runLevel;

    private String uuid;

    private int trackCount;

    private IFwScopeState scopeState;

    private Builder() {
    }

    public Builder setId(int id) {
      this.id = id;
      return this;
    }

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setCreator(String creator) {
      this.creator = creator;
      return this;
    }

    public Builder setScope(FwScope scope) {
      this.scope = scope;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setTimeToRun(long timeToRun) {
      this.timeToRun = timeToRun;
      return this;
    }

    public Builder setPayload(Serializable payload) {
      this.payload = payload;
      return this;
    }

    public Builder setStartTime(long startTime) {
      this.startTime = startTime;
      return this;
    }

    public Builder setCompletionTime(long completionTime) {
      this.completionTime = completionTime;
      return this;
    }

    public Builder setState(FwJobState state) {
      this.state = state;
      return this;
    }

    public Builder setScopeState(IFwScopeState scopeState) {
      this.scopeState = scopeState;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setDetailedMessage(String detailedMessage) {
      this.detailedMessage = detailedMessage;
      return this;
    }

    public Builder setCompletion(int completion) {
      this.completion = completion;
      return this;
    }

    public Builder setRunLevel(int runLevel) {
      this.runLevel = runLevel;
      return this;
    }

    public Builder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder setTrackCount(int trackCount) {
      this.trackCount = trackCount;
      return this;
    }

    /**
     * Argument order must match the private constructor's parameter list exactly.
     */
    public FwJobDescriptor build() {
      return new FwJobDescriptor(id, owner, creator, uuid, scope, name, runLevel, timeToRun, payload, startTime, completionTime, state, scopeState,
          message, detailedMessage, completion, trackCount);
    }
  }

}
