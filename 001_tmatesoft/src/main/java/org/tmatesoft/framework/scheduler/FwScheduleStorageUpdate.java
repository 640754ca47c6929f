/*
 * Describes a partial change to a stored job record as a fluent builder. Each setter stores a
 * value, marks it as present and returns the same instance, so calls chain after update(). A
 * reader pairs each getter with its has-check to apply only the fields that were set. The track
 * count is the exception: it has no flag, and it counts as present only when it is non-zero.
 */
package org.tmatesoft.framework.scheduler;

public class FwScheduleStorageUpdate {

    /**
     * The constructor is private, so this factory is the only way to start a chain, for example
     * update().state(s).message("done").
     */
    public static FwScheduleStorageUpdate update() {
        return new FwScheduleStorageUpdate();
    }

    private FwScheduleStorageUpdate() {
    }

    /**
     * Each value sits beside a boolean flag so a reader can tell "set to null or 0" from "not set
     * at all".
     */
    private FwJobState state;
    private boolean hasState;

    private IFwScopeState scopeState;
    private boolean hasScopeState;

    private String message;
    private boolean hasMessage;

    private String detailedMessage;
    private boolean hasDetailedMessage;

    private long startTime;
    private boolean hasStartTime;

    private long completionTime;
    private boolean hasCompletionTime;

    private int completion;
    private boolean hasCompletion;

    private String owner;
    private boolean hasOwner;

    /**
     * Has no flag of its own, so hasTrackCountDelta derives presence from the value being
     * non-zero.
     */
    private int trackCountDelta;

    /**
     * Passing null still marks the state as set, and a second call overwrites the first while the
     * flag stays true.
     */
    public FwScheduleStorageUpdate state(FwJobState state) {
        this.state = state;
        hasState = true;
        return this;
    }

    public FwScheduleStorageUpdate message(String message) {
        this.message = message;
        hasMessage = true;
        return this;
    }

    public FwScheduleStorageUpdate detailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
        hasDetailedMessage = true;
        return this;
    }

    public FwScheduleStorageUpdate startTime(long time) {
        this.startTime = time;
        hasStartTime = true;
        return this;
    }

    public FwScheduleStorageUpdate completionTime(long time) {
        this.completionTime = time;
        hasCompletionTime = true;
        return this;
    }

    public FwScheduleStorageUpdate completion(int completion) {
        this.completion = completion;
        hasCompletion = true;
        return this;
    }

    /**
     * Passing 0 leaves hasTrackCountDelta false, and a later 0 erases an earlier non-zero delta.
     */
    public FwScheduleStorageUpdate trackCountDelta(int delta) {
        this.trackCountDelta = delta;
        return this;
    }

    public FwScheduleStorageUpdate owner(String owner) {
        this.owner = owner;
        hasOwner = true;
        return this;
    }

    public FwScheduleStorageUpdate scopeState(IFwScopeState state) {
        this.scopeState = state;
        hasScopeState = true;
        return this;
    }

    /**
     * Getters return the stored value whatever the flag says, so an unset field reads as null or
     * 0; check the matching has-method first.
     */
    public FwJobState getState() {
        return state;
    }

    public IFwScopeState getScopeState() {
        return scopeState;
    }

    public String getMessage() {
        return message;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getCompletionTime() {
        return completionTime;
    }

    public int getCompletion() {
        return completion;
    }

    public int getTrackCountDelta() {
        return trackCountDelta;
    }

    public String getOwner() {
        return owner;
    }

    public boolean hasState() {
        return hasState;
    }

    public boolean hasScopeState() {
        return hasScopeState;
    }

    public boolean hasMessage() {
        return hasMessage;
    }

    public boolean hasDetailedMessage() {
        return hasDetailedMessage;
    }

    public boolean hasStartTime() {
        return hasStartTime;
    }

    public boolean hasCompletionTime() {
        return hasCompletionTime;
    }

    public boolean hasCompletion() {
        return hasCompletion;
    }

    public boolean hasOwner() {
        return hasOwner;
    }

    /**
     * For example, a delta of -1 gives true and a delta of 0 gives false.
     */
    public boolean hasTrackCountDelta() {
        return trackCountDelta != 0;
    }
}
