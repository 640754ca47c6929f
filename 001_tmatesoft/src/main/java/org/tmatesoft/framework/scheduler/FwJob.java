/*
 * Runs one scheduled job on a thread: run() loads the scope data from the data provider, sets up a
 * per-scope logger, calls the subclass's doRun and then reports how it ended. Every state change
 * is sent as a FwScheduleStorageUpdate through the owner's update method. The four lifecycle flags
 * are shared between the running thread and callers of cancel or shutdown, and are read and
 * written under this object's monitor. After the job has started, cancel and shutdown only post a
 * transitional state, so doRun must call checkCancelled to actually stop.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.data.FwScopeData;

/**
 * Job thread logic.
 */
public abstract class FwJob<D extends Serializable> implements Runnable {

  private final IFwJobOwner owner;
  private final IFwDataProvider<D> dataProvider;

  /**
   * Guarded by this object's monitor; cancel and shutdown each return early if any other flag is
   * set, so at most one stop request is recorded.
   */
  private boolean isShutdown, isCancelled, isCompleted, isStarted;

  private FwScopeData<D> scopeData;

  private FwLogger logger;

  protected FwJob(IFwDataProvider<D> dataProvider, IFwJobOwner owner) {
    this.owner = owner;
    this.dataProvider = dataProvider;
  }

  protected FwJobDescriptor getDescriptor() {
    return getOwner().getDescriptor();
  }

  protected FwScope getScope() {
    return getDescriptor().getScope();
  }

  protected IFwJobOwner getOwner() {
    return owner;
  }

  protected FwScopeData<D> getScopeData() {
    return scopeData;
  }

  @Override
  public void run() {
    // Marking the job started first means a cancel arriving during loadData posts CANCELLING
    // instead of running the job inline; the check below then ends the job.
    synchronized (this) {
      isStarted = true;
    }
    scopeData = dataProvider.loadData(getScope());
    setupLogger();
    synchronized (this) {
      // A stop requested before this point skips doRun entirely, and onCompletion gets a null
      // throwable, so no message is stored.
      if (isShutdown || isCancelled) {
        onCompletion(isShutdown ? FwJobState.SHUTTING_DOWN : FwJobState.CANCELLING, null);
        return;
      }
      onStart();
    }

    try {
      doRun();
      // A stop requested while doRun was finishing normally still ends the job as cancelled or
      // shut down, not completed.
      checkCancelled();
      synchronized (this) {
        isShutdown = isCancelled = false; // a completed job ignores later shutdown/cancel requests
        isCompleted = true;
      }
      onCompletion(FwJobState.COMPLETED, null);
    } catch (FwShutdownException shutdown) {
      onCompletion(FwJobState.SHUTTING_DOWN, shutdown);
    } catch (FwCancelException cancel) {
      onCompletion(FwJobState.CANCELLING, cancel);
    } catch (Throwable th) {
      onCompletion(FwJobState.FAILED, th);
    }
  }

  protected abstract void doRun() throws FwException;

  protected void onStart() {
    onUpdate(FwScheduleStorageUpdate.update()
                     .state(FwJobState.RUNNING)
                     .scopeState(computeScopeState())
                     .startTime(System.currentTimeMillis())
                     .completion(0));
  }

  /**
   * Maps the outcome to an update: COMPLETED or FAILED stores 100% and the throwable's message. A
   * shutdown with rescheduling (the default) puts the job back to SCHEDULED, with start time 0,
   * completion -1 and owner and messages cleared; otherwise the job ends as SHUTDOWN. CANCELLING
   * becomes CANCELLED at 100%. Any other state posts an empty update.
   */
  protected void onCompletion(FwJobState state, Throwable th) {
    FwScheduleStorageUpdate update = FwScheduleStorageUpdate.update();

    if (state == FwJobState.COMPLETED || state == FwJobState.FAILED) {
      update.state(state)
              .scopeState(computeScopeState())
              .completionTime(System.currentTimeMillis())
              .completion(100)
              .message(th != null ? th.getMessage() : null);
    } else if (state == FwJobState.SHUTTING_DOWN || state == FwJobState.SHUTTING_DOWN_RESCHEDULE) {
      if (state == FwJobState.SHUTTING_DOWN_RESCHEDULE || isRescheduleOnShutdown()) {
        update.state(FwJobState.SCHEDULED)
                .startTime(0)
                .scopeState(null)
                .completion(-1)
                .message(null)
                .detailedMessage(null)
                .owner(null);
      } else {
        update.scopeState(computeScopeState())
                .completionTime(System.currentTimeMillis())
                .state(FwJobState.SHUTDOWN);
      }
    } else if (state == FwJobState.CANCELLING) {
      update.scopeState(computeScopeState())
              .state(FwJobState.CANCELLED)
              .completionTime(System.currentTimeMillis())
              .completion(100);
    }

    onUpdate(update);
  }

  /**
   * Keeps whatever saveData returns rather than newData itself.
   */
  protected void updateScopeData(FwScopeData<D> newData) {
    scopeData = dataProvider.saveData(getScope(), newData);
  }

  /**
   * Progress reports are dropped once a stop has been requested or the job has completed, so they
   * cannot overwrite the final or transitional state.
   */
  protected synchronized void updateMessage(String message, String detailedMessage, int completion) {
    if (isShutdown || isCancelled || isCompleted) {
      return;
    }

    onUpdate(FwScheduleStorageUpdate.update()
                     .message(message)
                     .detailedMessage(detailedMessage)
                     .completion(completion));
  }

  protected IFwScopeState computeScopeState() {
    return dataProvider.getScopeState(getScope(), getScopeData());
  }

  protected void onUpdate(FwScheduleStorageUpdate update) {
    owner.update(update);
  }

  protected void schedule(FwJobDescriptor descriptor) {
    owner.schedule(descriptor);
  }

  /**
   * Shutdown is checked first, so it wins if both flags are somehow set.
   */
  protected synchronized void checkCancelled() throws FwCancelException {
    if (isShutdown) {
      throw new FwShutdownException();
    }
    if (isCancelled) {
      throw new FwCancelException();
    }
  }

  public synchronized void cancel() {
    if (isShutdown || isCompleted || isCancelled) {
      return;
    }

    isCancelled = true;
    if (!isStarted) {
      run(); // not started yet: running it records the cancellation right away
    } else {
      onUpdate(FwScheduleStorageUpdate.update()
                       .state(FwJobState.CANCELLING));
    }
  }

  public synchronized void shutdown() {
    if (isShutdown || isCompleted || isCancelled) {
      return;
    }

    isShutdown = true;
    if (!isStarted) {
      run(); // not started yet: running it records the shutdown right away
    } else {
      onUpdate(FwScheduleStorageUpdate.update()
                       .state(FwJobState.SHUTTING_DOWN));
    }
  }

  /**
   * Returning false makes a shutdown end the job as SHUTDOWN instead of putting it back to
   * SCHEDULED.
   */
  public boolean isRescheduleOnShutdown() {
    return true;
  }

  protected void setupLogger() {
    Level logLevel = dataProvider.getScopeLogLevel(getScope(), getScopeData());
    owner.getLoggerFactory().setLogLevel(getScope(), logLevel);
    logger = owner.getLoggerFactory().getLogger(getScope());
  }

  /**
   * Messages logged before setupLogger runs are dropped, because logger is still null.
   */
  protected void log(Level level, String message, Object... args) {
    if (logger != null) {
      logger.log(level, message, args);
    }
  }

  protected void log(Level level, Throwable th) {
    if (logger != null) {
      logger.log(level, th);
    }
  }

  protected void log(Level level, String message) {
    if (logger != null) {
      logger.log(level, message);
    }
  }
}
