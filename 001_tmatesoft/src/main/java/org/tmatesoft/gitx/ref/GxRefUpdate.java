/*
 * Wraps a JGit RefUpdate so a ref can be moved to a new object id or deleted, and the outcome
 * judged. The constructor turns force update on, and every setter passes straight through to the
 * wrapped update and returns this for chaining. The new object id is held here and handed to the
 * RefUpdate only inside run. run deletes when that id is null or all zeros and updates otherwise,
 * then checks the result against the outcomes counted as success. hasErrorResult checks the last
 * stored result in the same way, treating a null new id as a delete.
 */
package org.tmatesoft.gitx.ref;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.transport.PushCertificate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.GxUtil;
import org.tmatesoft.gitx.error.GxException;

public class GxRefUpdate {

  @NotNull
  private final RefUpdate update;

  @Nullable
  private ObjectId newObjectId;

  public GxRefUpdate(@NotNull RefUpdate update) {
    this.update = update;
    // Forcing is the default, so a non-fast-forward move succeeds unless a caller turns it off
    // after construction.
    setForceUpdate(true);
  }

  public GxRefUpdate setDetachingSymbolicRef() {
    update.setDetachingSymbolicRef();
    return this;
  }

  public ObjectId getExpectedOldObjectId() {
    return update.getExpectedOldObjectId();
  }

  public GxRefUpdate setExpectedOldObjectId(AnyObjectId id) {
    update.setExpectedOldObjectId(id);
    return this;
  }

  public boolean isForceUpdate() {
    return update.isForceUpdate();
  }

  public GxRefUpdate setForceUpdate(boolean force) {
    update.setForceUpdate(force);
    return this;
  }

  public PersonIdent getRefLogIdent() {
    return update.getRefLogIdent();
  }

  public GxRefUpdate setRefLogIdent(PersonIdent pi) {
    update.setRefLogIdent(pi);
    return this;
  }

  public String getRefLogMessage() {
    return update.getRefLogMessage();
  }

  public GxRefUpdate setRefLogMessage(String msg, boolean appendStatus) {
    update.setRefLogMessage(msg, appendStatus);
    return this;
  }

  public GxRefUpdate disableRefLog() {
    update.disableRefLog();
    return this;
  }

  public ObjectId getOldObjectId() {
    return update.getOldObjectId();
  }

  public GxRefUpdate setPushCertificate(PushCertificate cert) {
    update.setPushCertificate(cert);
    return this;
  }

  public GxRefUpdate setCheckConflicting(boolean check) {
    update.setCheckConflicting(check);
    return this;
  }

  /**
   * A null new id means a delete, which succeeds only as FORCED or NO_CHANGE; any other update
   * succeeds as FAST_FORWARD, NO_CHANGE, NEW or FORCED, and every other result counts as an error.
   */
  public boolean hasErrorResult() {
    if (getNewObjectId() == null) {
      // Delete command
      return getResult() != RefUpdate.Result.FORCED
        && getResult() != RefUpdate.Result.NO_CHANGE;
    }
    return getResult() != RefUpdate.Result.FAST_FORWARD
      && getResult() != RefUpdate.Result.NO_CHANGE
      && getResult() != RefUpdate.Result.NEW
      && getResult() != RefUpdate.Result.FORCED;
  }

  @Nullable
  public ObjectId getNewObjectId() {
    return newObjectId;
  }

  public GxRefUpdate setNewObjectId(@Nullable ObjectId id) {
    this.newObjectId = id == null? null: id.copy();
    return this;
  }

  @NotNull
  public RefUpdate.Result getResult() {
    return update.getResult();
  }

  /**
   * With failOnError false, a failed result is returned rather than thrown, so the caller must
   * inspect it; I/O failures are always wrapped and thrown.
   */
  public RefUpdate.Result run(boolean failOnError) throws GxException {
    final RefUpdate.Result result;
    final EnumSet<RefUpdate.Result> expectedResults;
    final String message;
    // Both a null id and the all-zero id select deletion.
    if (newObjectId == null || ObjectId.zeroId().equals(newObjectId)) {
      try {
        result = update.delete();
      } catch (IOException e) {
        throw GxException.wrap(e);
      }
      expectedResults = EnumSet.of(RefUpdate.Result.FORCED, RefUpdate.Result.NO_CHANGE);
      message = GxUtil.format("Failed to delete ref '%s': %s", update.getName(), result);
    } else {
      // The wrapped update learns the target id only here, just before it runs.
      update.setNewObjectId(newObjectId);
      try {
        result = update.update();
      } catch (IOException e) {
        throw GxException.wrap(e);
      }
      expectedResults = EnumSet.of(RefUpdate.Result.FAST_FORWARD
        , RefUpdate.Result.NO_CHANGE
        , RefUpdate.Result.NEW
        , RefUpdate.Result.FORCED);
      message = GxUtil.format("Failed to update ref '%s' to commit %s: %s", update.getName(), newObjectId == null? null: newObjectId.name(), result);
    }

    // The message was prepared in the branch that chose the operation, so it names a delete or an
    // update to match.
    if (failOnError && !expectedResults.contains(result)) {
      throw new GxException(message);
    }

    return result;
  }
}
