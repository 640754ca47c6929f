/*
 * Fluent filter used to select jobs from FwScheduleStorage. Each setter records one criterion and
 * returns this, and the matching has* method tells the storage's doQuery whether that criterion
 * was given. The id, scope id and secondary id count as absent when 0 or negative. Run level,
 * track count and time-to-run bounds instead have separate flags, so 0 or a negative bound is
 * still a real bound.
 */
package org.tmatesoft.framework.scheduler;

import lombok.Getter;

public class FwScheduleStorageQuery {

  @Getter
  private int id;

  @Getter
  private String uuid;

  @Getter
  private IFwScopeType scopeType;

  @Getter
  private long scopeId;

  @Getter
  private long scopeSecondaryId;

  @Getter
  private String scopeName;

  @Getter
  private FwJobState[] states;

  @Getter
  private int minRunLevel;

  /**
   * Needed because 0 is a valid bound; for example, minRunLevel(0) sets this flag even though the
   * value was already 0.
   */
  private boolean hasMinRunLevel;

  @Getter
  private int maxRunLevel;

  private boolean hasMaxRunLevel;

  @Getter
  private int minTrackCount;

  private boolean hasMinTrackCount;

  @Getter
  private long maxTimeToRun;

  private boolean hasMaxTimeToRun;

  @Getter
  private long minTimeToRun;

  private boolean hasMinTimeToRun;

  @Getter
  private IFwScopeState[] scopeStates;

  public static FwScheduleStorageQuery select() {
    return new FwScheduleStorageQuery();
  }

  /**
   * The descriptor must be non-null. The query matches on id, uuid and scope, which expands to
   * scope type and scope id.
   */
  public static FwScheduleStorageQuery select(FwJobDescriptor descriptor) {
    return new FwScheduleStorageQuery()
            .id(descriptor.getId())
            .uuid(descriptor.getUuid())
            .scope(descriptor.getScope());
  }

  private FwScheduleStorageQuery() {
  }

  public FwScheduleStorageQuery id(int id) {
    this.id = id;
    return this;
  }

  public FwScheduleStorageQuery uuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  /**
   * A null scope clears the type and scope id but leaves scopeSecondaryId and scopeName as they
   * were.
   */
  public FwScheduleStorageQuery scope(FwScope scope) {
    if (scope != null) {
      return this.scopeType(scope.getType()).scopeId(scope.getId());
    } else {
      this.scopeType = null;
      this.scopeId = 0;
      return this;
    }
  }

  public FwScheduleStorageQuery scopeType(IFwScopeType type) {
    this.scopeType = type;
    return this;
  }

  public FwScheduleStorageQuery scopeId(long scopeId) {
    this.scopeId = scopeId;
    return this;
  }

  public FwScheduleStorageQuery scopeSecondaryId(long scopeSecondaryId) {
    this.scopeSecondaryId = scopeSecondaryId;
    return this;
  }

  public FwScheduleStorageQuery scopeName(String scopeName) {
    this.scopeName = scopeName;
    return this;
  }

  /**
   * Calling it with no arguments stores an empty array, for which hasStates still returns true.
   */
  public FwScheduleStorageQuery states(FwJobState... states) {
    this.states = states;
    return this;
  }

  public FwScheduleStorageQuery scopeStates(IFwScopeState... scopeStates) {
    this.scopeStates = scopeStates;
    return this;
  }

  public FwScheduleStorageQuery minRunLevel(int level) {
    this.minRunLevel = level;
    this.hasMinRunLevel = true;
    return this;
  }

  public FwScheduleStorageQuery maxRunLevel(int level) {
    this.maxRunLevel = level;
    this.hasMaxRunLevel = true;
    return this;
  }

  public FwScheduleStorageQuery minTrackCount(int trackCount) {
    this.minTrackCount = trackCount;
    this.hasMinTrackCount = true;
    return this;
  }

  public FwScheduleStorageQuery maxTimeToRun(long millis) {
    this.maxTimeToRun = millis;
    this.hasMaxTimeToRun = true;
    return this;
  }

  public FwScheduleStorageQuery minTimeToRun(long millis) {
    this.minTimeToRun = millis;
    this.hasMinTimeToRun = true;
    return this;
  }

  /**
   * Only positive ids count, so the default id 0 from an empty descriptor builder means no id
   * filter.
   */
  public boolean hasId() {
    return getId() > 0;
  }

  public boolean hasUuid() {
    return getUuid() != null;
  }

  public boolean hasScopeType() {
    return scopeType != null;
  }

  public boolean hasScopeId() {
    // Scope ids of 0 or below are treated as unset, matching the value scope(null) stores.
    return scopeId > 0;
  }

  public boolean hasScopeSecondaryId() {
    return scopeSecondaryId > 0;
  }

  public boolean hasScopeName() {
    return scopeName != null;
  }

  public boolean hasStates() {
    return getStates() != null;
  }
  public boolean hasScopeStates() {
    return getScopeStates() != null;
  }

  public boolean hasMinRunLevel() {
    return hasMinRunLevel;
  }

  public boolean hasMaxRunLevel() {
    return hasMaxRunLevel;
  }

  public boolean hasMinTrackCount() {
    return hasMinTrackCount;
  }

  public boolean hasMaxTimeToRun() {
    return hasMaxTimeToRun;
  }

  public boolean hasMinTimeToRun() {
    return hasMinTimeToRun;
  }

}
