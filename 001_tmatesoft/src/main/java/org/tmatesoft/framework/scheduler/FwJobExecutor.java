/*
 * Runs scheduled jobs on one node against a shared schedule storage, driven by messages from a
 * dispatcher. The public schedule, cancel and track calls check the node state and post requests,
 * or attach trackers to records; onMessage handles those requests. Schedule requests become
 * SCHEDULED records, fetch-and-run requests move due jobs to PENDING and submit them to executors,
 * and each running job writes its progress back through a JobOwner. Job changes feed per-uuid
 * JobTracker futures, and scope changes go to scope trackers. The storage lock guards each
 * read-modify-write, the state monitor guards the lifecycle, and stop must follow start.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.event.Level;
import org.tmatesoft.framework.scheduler.data.FwCommonScopeState;
import org.tmatesoft.framework.scheduler.message.FwCancelRequest;
import org.tmatesoft.framework.scheduler.message.FwFetchAndRunRequest;
import org.tmatesoft.framework.scheduler.message.FwJobChangedMessage;
import org.tmatesoft.framework.scheduler.message.FwScheduleJobMessage;
import org.tmatesoft.framework.scheduler.message.FwScheduleMessage;
import org.tmatesoft.framework.scheduler.message.FwScheduleMessageDispatcher;
import org.tmatesoft.framework.scheduler.message.FwScheduleRequest;
import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage;
import org.tmatesoft.framework.scheduler.message.FwSettingsChangedMessage;
import org.tmatesoft.framework.scheduler.message.IFwScheduleMessageListener;
import org.tmatesoft.framework.scheduler.util.FwTree;

public class FwJobExecutor<D extends Serializable> implements IFwScheduleMessageListener {

	/**
	 * Lifecycle goes NOT_RUNNING, STARTING, RUNNING, SHUTTING_DOWN and back to NOT_RUNNING; the
	 * AtomicReference holding it is also the monitor for waitForState and setState.
	 */
	private static enum State {
		NOT_RUNNING, STARTING, RUNNING, SHUTTING_DOWN;
	}

	private final FwScheduleStorage storage;
	private final FwScheduleMessageDispatcher messageDispatcher;
	private final FwJobFactory<D> jobFactory;
	private final IFwDataProvider<D> dataProvider;
	private final IFwScheduleTimeoutHandler timeoutHandler;
	private final IFwLoggerFactory loggerFactory;

	private final String nodeId;
	/**
	 * Maps a job uuid to the futures waiting on that job, guarded by its own monitor; entries
	 * leave when trackers finish, on schedule timeout, when the record is pruned from the backlog,
	 * and at shutdown.
	 */
	private final Map<String, Collection<JobTracker<?>>> uuidTrackers;
	/**
	 * Guarded by its own monitor; trackers are started on start, stopped with the shutdown scope
	 * state, and dropped only for SHUTDOWN or on release.
	 */
	private final Collection<FwScopeTracker<?>> scopeTrackers;
	/**
	 * Jobs submitted by this node, keyed by uuid; its monitor is held around the storage updates
	 * that add or remove entries.
	 */
	private final Map<String, FwJob<D>> runningJobs;
	/**
	 * One executor per id from jobFactory.getExecutorId, created lazily when a job first needs it
	 * and emptied by doStop.
	 */
	private final Map<Object, ExecutorService> executors;

	private final AtomicReference<State> state;
	/**
	 * Non-null while the node is not running; a tracker registered in that time is stopped with
	 * this state, and start sets it back to null.
	 */
	private final AtomicReference<IFwScopeState> shutdownScopeState;
	private final AtomicReference<FwJobExecutorSettings> settings;

	/**
	 * Counts onMessage calls in progress; doStop waits on this object until the count drops to
	 * zero.
	 */
	private final AtomicInteger messagePhaser = new AtomicInteger(0);

//=============================================================== init

	public FwJobExecutor(FwScheduleStorage storage, FwScheduleMessageDispatcher messageDispatcher,
	                     FwJobFactory<D> jobFactory, IFwDataProvider<D> dataProvider,
	                     IFwScheduleTimeoutHandler timeoutHandler, IFwLoggerFactory loggerFactory,
	                     IFwScopeState initialScopeState, FwJobExecutorSettings settings, String nodeId) {
		this.storage = storage;
		this.messageDispatcher = messageDispatcher;
		this.jobFactory = jobFactory;
		this.dataProvider = dataProvider;
		this.timeoutHandler = timeoutHandler;
		this.loggerFactory = loggerFactory;
		this.settings = new AtomicReference<>(settings);
		this.nodeId = nodeId;

		this.uuidTrackers = new HashMap<>();
		this.runningJobs = new HashMap<>();
		this.state = new AtomicReference<>(State.NOT_RUNNING);
		this.shutdownScopeState = new AtomicReference<>(initialScopeState);
		this.executors = new HashMap<>();
		this.scopeTrackers = new HashSet<>();
	}

    /**
     * Applies the settings to this node only, through the same path as a SETTINGS_CHANGED message.
     */
    public void setSettings(FwJobExecutorSettings settings) {
        processSettingsChanged(settings);
    }

	//=============================================================== track/snapshot

	public FwTree<FwScope, FwScopeSnapshot<D>> snapshot(FwScopeTracker<D> tracker) {
		// poll does not wait, so the result is whatever the tracker put into the queue during init
		// and start or stop, or null if it put nothing; release in finally unregisters the tracker
		// either way.
		BlockingQueue<FwTree<FwScope, FwScopeSnapshot<D>>> queue = track(tracker);
		try {
			return queue.poll();
		} finally {
			release(queue);
		}
	}

	/**
	 * The tracker is initialised before it is registered; holding the state monitor keeps start
	 * and stop from changing shutdownScopeState between the check and the add.
	 */
	public BlockingQueue<FwTree<FwScope, FwScopeSnapshot<D>>> track(FwScopeTracker<D> tracker) {
		BlockingQueue<FwTree<FwScope, FwScopeSnapshot<D>>> queue = new LinkedBlockingQueue<>();
		tracker.init(storage, dataProvider, queue, loggerFactory.getDefaultLogger());

		synchronized (state) {
			IFwScopeState shutdownState = this.shutdownScopeState.get();
			if (shutdownState != null) {
				tracker.stop(shutdownState);
			} else {
				tracker.start();
			}
			synchronized (scopeTrackers) {
				this.scopeTrackers.add(tracker);
			}
		}

		return queue;
	}

	public void release(Queue<FwTree<FwScope, FwScopeSnapshot<D>>> queue) {
		synchronized (scopeTrackers) {
		    log(Level.INFO, "TRK: release");
			// LinkedBlockingQueue keeps Object equality, so only trackers holding this exact queue
			// are removed.
			scopeTrackers.removeIf(t -> queue.equals(t.getQueue()));
		}
	}

    /**
     * Attaches a tracker to an existing job. If the first descriptor leaves the future pending,
     * the record's trackCount goes up by one, which is what makes reportJobChanged broadcast its
     * later changes.
     */
    public <T> Future<T> track(FwJobDescriptor descriptor, IFwJobTracker<T> tracker) {
        JobTracker<T> t = new JobTracker<>(tracker);
        synchronized (state) {
            if (state.get() != State.RUNNING) {
                FwJobDescriptor d = FwJobDescriptor.builder(descriptor)
                        .setMessage("node not running")
                        .setState(FwJobState.ABORTED)
                        .build();
                t.track(d);
                return t;
			} else if (descriptor.getScope() == null
                    || (descriptor.getUuid() == null && descriptor.getId() <= 0)) {
                FwJobDescriptor d = FwJobDescriptor.builder(descriptor)
                        .setMessage(String.format("job %s is not specified",
                                descriptor.getScope() == null ? "scope" : "id"))
                        .setState(FwJobState.ABORTED)
                        .build();
                t.track(d);
                return t;
            }
        }

        storage.lock();
        try {
            List<FwJobDescriptor> existing = storage.query(FwScheduleStorageQuery.select(descriptor));
            // No match and several matches are both reported as "job not found".
            if (existing.size() != 1) {
                FwJobDescriptor d = FwJobDescriptor.builder(descriptor)
                        .setMessage("job not found")
                        .setState(FwJobState.ABORTED)
                        .build();
                t.track(d);
                return t;
            }

            // track returns true while the future is still pending; a tracker that completes on
            // the current record is neither counted nor registered.
            if (t.track(existing.get(0))) {
                storage.update(FwScheduleStorageQuery.select(descriptor),
                            FwScheduleStorageUpdate.update().trackCountDelta(1));
                registerUuidTracker(existing.get(0).getUuid(), t);
            }
        } finally {
            storage.unlock();
        }
        return t;
    }

//=============================================================== schedule/cancel

	public <T> Future<T> schedule(FwJobDescriptor descriptor, IFwJobTracker<T> tracker) {
		JobTracker<T> t = new JobTracker<>(tracker);
		synchronized (state) {
			if (state.get() != State.RUNNING) {
				FwJobDescriptor d = FwJobDescriptor.builder(descriptor)
						.setMessage("node not running")
						.setState(FwJobState.ABORTED)
						.build();
				t.track(d);
				return t;
			} else if (descriptor.getScope() == null
					|| descriptor.getName() == null) {
				FwJobDescriptor d = FwJobDescriptor.builder(descriptor)
						.setMessage(String.format("job %s is not specified",
								descriptor.getScope() == null ? "scope" : "name"))
						.setState(FwJobState.ABORTED)
						.build();
				t.track(d);
				return t;
			}
		}

		String jobUuid = descriptor.getUuid() != null ? descriptor.getUuid() : UUID.randomUUID().toString();
		timeoutHandler.trackScheduleTimeout(jobUuid, this::trackScheduleTimeout);

		if (!t.isDone()) {
			registerUuidTracker(jobUuid, t);
		}

		messageDispatcher.reportEvent(new FwScheduleRequest(FwJobDescriptor.builder(descriptor)
				.setCreator(nodeId)
				.setState(FwJobState.SUBMITTED)
				.setTimeToRun(descriptor.getTimeToRun() <= 0 ? System.currentTimeMillis() : descriptor.getTimeToRun())
				.setTrackCount(1)
				.setUuid(jobUuid).build()));
		return t;
	}

	/**
	 * A job already completed gives the tracker its final record. An unfinished one gets the
	 * tracker registered, its trackCount raised by one and a cancel request posted for each
	 * updated record. No match aborts the tracker with "job does not exists".
	 */
	public <T> Future<T> cancel(FwJobDescriptor descriptor, IFwJobTracker<T> tracker) {
		JobTracker<T> t = new JobTracker<>(tracker);
		synchronized (state) {
			if (state.get() != State.RUNNING) {
				t.track(FwJobDescriptor.builder(descriptor)
						.setMessage("node not running")
						.setState(FwJobState.ABORTED)
						.build());
				return t;
			} else if (descriptor.getScope() == null) {
				t.track(FwJobDescriptor.builder(descriptor)
						.setMessage("job scope not specified")
						.setState(FwJobState.ABORTED)
						.build());
				return t;
			}
		}

		// check that job exists and update track count
		try {
			storage.lock();
			return storage.query(select(descriptor)).stream()
					.findFirst().map(r -> {
						if (r.getState().isCompleted()) {
							t.track(r);
						} else if (!t.isDone()) {
							String uuid = r.getUuid();
							registerUuidTracker(uuid, t);
							storage.update(select(r),
									update().trackCountDelta(1)).forEach(this::reportCancelRequest);
						}
						return t;
					}).orElseGet(() -> {
						t.track(FwJobDescriptor.builder(descriptor).setState(FwJobState.ABORTED)
								.setMessage("job does not exists").build());
						return t;
					});
		} finally {
			storage.unlock();
		}
	}

	//=============================================================== start/stop

	public void start() {
		synchronized (state) {
			if (state.get() == State.RUNNING || state.get() == State.STARTING) {
				return;
			}
			// waitForState releases the state monitor while it waits, which lets doStop take it to
			// set NOT_RUNNING.
			waitForState(State.NOT_RUNNING);
			setState(State.STARTING);
		}

		synchronized (state) {
			setState(State.RUNNING);
			shutdownScopeState.set(null);
			messageDispatcher.addListener(this);

			// trigger blocked jobs
			messageDispatcher.reportEvent(new FwFetchAndRunRequest());
		}

		synchronized (scopeTrackers) {
			for (FwScopeTracker<?> tracker : scopeTrackers) {
				tracker.start();
			}
		}
	}

	/**
	 * On a stopped node this only passes the new scope state to the scope trackers, and repeating
	 * the same state fails. On a running or starting node it waits for RUNNING, marks
	 * SHUTTING_DOWN, unsubscribes from the dispatcher so no new messages arrive, and runs doStop
	 * asynchronously on the common pool; the returned future completes when doStop returns.
	 */
	public CompletableFuture<Void> stop(IFwScopeState scopeState) {
		synchronized (state) {
			if (state.get() == State.NOT_RUNNING) {
				CompletableFuture<Void> result = new CompletableFuture<>();
				if (scopeState != this.shutdownScopeState.get()) {
					this.shutdownScopeState.set(scopeState);
					synchronized (scopeTrackers) {
						for (FwScopeTracker<?> tracker : scopeTrackers) {
							tracker.stop(scopeState);
						}
						// Only SHUTDOWN discards the trackers; for any other scope state they stay
						// and are started again by start.
						if (scopeState == FwCommonScopeState.SHUTDOWN) {
							scopeTrackers.clear();
						}
					}
					result.complete(null);
				} else {
					result.completeExceptionally(new FwException("node is not running"));
				}
				return result;
			} else if (state.get() == State.SHUTTING_DOWN) {
				CompletableFuture<Void> result = new CompletableFuture<>();
				result.completeExceptionally(new FwException("node is not running"));
				return result;
			}

			waitForState(State.RUNNING);
			setState(State.SHUTTING_DOWN);
			shutdownScopeState.set(scopeState);

			messageDispatcher.removeListener(this);
		}

		return CompletableFuture.runAsync(() -> doStop(scopeState));
	}

	/**
	 * Order matters: in-flight messages drain first, since onMessage checks RUNNING before it
	 * increments the phaser and the state is already SHUTTING_DOWN, so the count can only fall.
	 * Then jobs are asked to shut down, executors are drained, leftover jobs are completed,
	 * trackers are aborted, and NOT_RUNNING finally wakes any start that is waiting.
	 */
	private void doStop(IFwScopeState scopeState) {
		synchronized (messagePhaser) {
			// wait for message processing phase to finish
			while(messagePhaser.get() > 0) {
				try {
					messagePhaser.wait();
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}

		// terminate currently running jobs
		List<FwJob<D>> runningJobs;
		synchronized (this.runningJobs) {
			runningJobs = new ArrayList<>(this.runningJobs.values());
		}
		for (FwJob<D> job : runningJobs) {
			job.shutdown();
			log(Level.INFO, "REQ: stop : %s", job.getDescriptor().getId());
		}

		// wait for all jobs to complete
		Collection<ExecutorService> executors;
		synchronized (this.executors) {
			executors = new HashSet<>(this.executors.values());
			this.executors.clear();
		}
		for (ExecutorService executor : executors) {
			executor.shutdown();
		}
		for (ExecutorService executor : executors) {
			try {
				// Each executor gets up to 30 seconds, so several executors can take that long
				// each; jobs still unfinished after that remain in runningJobs and are completed
				// below.
				executor.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log(Level.ERROR, e);
			}
		}

		// complete all running jobs with SHUTTING_DOWN
		List<FwJob<D>> pendingJobs;
		synchronized (this.runningJobs) {
			pendingJobs = new ArrayList<>(this.runningJobs.values());
		}
		for (FwJob<D> job : pendingJobs) {
			// SHUTDOWN maps to SHUTTING_DOWN, and any other scope state maps to
			// SHUTTING_DOWN_RESCHEDULE.
			job.onCompletion(scopeState == FwCommonScopeState.SHUTDOWN
					? FwJobState.SHUTTING_DOWN : FwJobState.SHUTTING_DOWN_RESCHEDULE, null);
			log(Level.INFO, "REQ: stop : %s", job.getDescriptor().getId());
		}
		synchronized (this.runningJobs) {
			this.runningJobs.clear();
		}

		synchronized (uuidTrackers) {
			// report ABORTED to all trackers
			for (String uuid : uuidTrackers.keySet()) {
				for (JobTracker<?> t : uuidTrackers.get(uuid)) {
					FwJobDescriptor shutdownDescriptor = FwJobDescriptor.builder()
							.setUuid(uuid)
							.setState(FwJobState.ABORTED)
							.setMessage("node shut down")
							.build();
					t.track(shutdownDescriptor);
				}
			}
			uuidTrackers.clear();
		}

		synchronized (scopeTrackers) {
			for (FwScopeTracker<?> tracker : scopeTrackers) {
				tracker.stop(scopeState);
			}
			if (scopeState == FwCommonScopeState.SHUTDOWN) {
				scopeTrackers.clear();
			}
		}

		synchronized (state) {
			setState(State.NOT_RUNNING);
		}
	}

	/**
	 * The caller must hold the state monitor, as Object.wait requires; interrupts are ignored, so
	 * the loop ends only when the state matches.
	 */
	private void waitForState(State state) {
		while (this.state.get() != state) {
			try {
				this.state.wait();
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	/**
	 * The caller must hold the state monitor, as notifyAll requires; the call wakes every
	 * waitForState loop so that each one rechecks the state.
	 */
	private void setState(State state) {
		this.state.set(state);
		this.state.notifyAll();
	}

//=============================================================== message processing

	@Override
	public void onMessage(FwScheduleMessage message) {
		// Checking RUNNING and incrementing the phaser under the same monitor keeps stop from
		// slipping in between, so doStop never misses a message that has started.
		synchronized (state) {
			if (state.get() != State.RUNNING) {
				return;
			}

			// mark start of message processing phase
			synchronized (messagePhaser) {
				messagePhaser.incrementAndGet();
			}
		}

		try {
			final FwJobDescriptor descriptor;
			if (message instanceof FwScheduleJobMessage) {
				descriptor = ((FwScheduleJobMessage) message).getDescriptor();
				log(Level.INFO, "RCV: %s : %s : %s", message.getType(), descriptor.getScope(), descriptor.getName());
			} else if (message instanceof FwScopeChangedMessage) {
				descriptor = null;
				log(Level.INFO, "RCV: %s : %s : %s", message.getType(), ((FwScopeChangedMessage)message).getScope(),
						((FwScopeChangedMessage)message).getChangeType());
			} else {
				descriptor = null;
				log(Level.INFO, "RCV: %s", message.getType());
			}

			switch (message.getType()) {
				case SETTINGS_CHANGED:
                    processSettingsChanged(((FwSettingsChangedMessage)message).getSettings());
					break;
				case SCOPE_CHANGED:
					processScopeChanged((FwScopeChangedMessage) message);
					break;
				case JOB_CHANGED:
					if (descriptor != null) {
						processJobChanged(descriptor);
					}
					break;
				case FETCH_AND_RUN_REQUEST:
					// state check below is to ensure processFetchAndRunRequest runs only on 'RUNNING'
					if (state.get() == State.RUNNING) {
						processFetchAndRunRequest();
					}
					break;
				case SCHEDULE_REQUEST:
					if (descriptor != null) {
						processScheduleRequest(descriptor);
					}
					break;
				case CANCEL_REQUEST:
					if (state.get() == State.RUNNING) {
						if (descriptor == null) {
							break;
						}
						processCancelRequest(descriptor);
					}
					break;
			}
		} finally {
			synchronized (messagePhaser) {
				// mark end of message processing phase
				messagePhaser.decrementAndGet();
				messagePhaser.notifyAll();
			}
		}
	}

	/**
	 * Called from a running job through JobOwner.update. Each updated record is broadcast, and
	 * when the update sets a completed or SCHEDULED state the job leaves runningJobs, gets a scope
	 * state if it lacks one, and the backlog is pruned. The stream is lazy and findFirst stops at
	 * the first record that passes the filter.
	 */
	private void updateJobDescriptor(FwJobDescriptor descriptor, FwScheduleStorageUpdate update) {
		Optional<FwJobDescriptor> completedJob;
		synchronized (runningJobs) {
			try {
				storage.lock();

				completedJob = storage.update(select(descriptor), update).stream()
						.peek(this::reportJobChanged)
						.peek(r -> reportScopeChanged(r.getScope(),
                                EnumSet.of(r.getState().isCompleted()
                                        ? FwScopeChangedMessage.ChangeType.COMPLETED
                                        : FwScopeChangedMessage.ChangeType.CHANGED)))
						.filter(r -> update.hasState() && (r.getState().isCompleted() || r.getState() == FwJobState.SCHEDULED))
						.peek(r -> {
							FwJob job = runningJobs.remove(r.getUuid());
							//TODO if (job == null) do we need to complete the tracker?
						})
						.peek(r -> {
							if (r.getState().isCompleted() && r.getScopeState() == null) {
								storage.update(select(r), update().scopeState(deduceScopeState(r.getScope())));
							}
						})
						.peek(this::deleteCompletedRecords)
						.findFirst();

			} finally {
				storage.unlock();
			}
		}

		// A finished or rescheduled job frees its scope, so another fetch runs to start the next
		// due job.
		completedJob.ifPresent(d -> messageDispatcher.reportEvent(new FwFetchAndRunRequest()));
	}

	/**
	 * Takes the scope state of the first active job if it has one, else the scope state of the
	 * finished job with the latest completionTime among those that have one, else the provider's
	 * initial state.
	 */
	private IFwScopeState deduceScopeState(FwScope scope) {
		List<FwJobDescriptor> runningJobs = storage.query(select()
				.scope(scope).states(FwJobState.RUNNING, FwJobState.CANCELLING, FwJobState.SHUTTING_DOWN,
						FwJobState.SHUTTING_DOWN_RESCHEDULE));
		if (!runningJobs.isEmpty() && runningJobs.get(0).getScopeState() != null) {
			return runningJobs.get(0).getScopeState();
		}

		FwJobDescriptor lastCompletedJob = storage.query(select()
						.scope(scope).states(FwJobState.SHUTDOWN, FwJobState.ABORTED,
								FwJobState.COMPLETED, FwJobState.CANCELLED, FwJobState.FAILED)).stream()
						.filter(r -> r.getScopeState() != null)
				        .max(Comparator.comparing(FwJobDescriptor::getCompletionTime)).orElse(null);
		if (lastCompletedJob != null) {
			return lastCompletedJob.getScopeState();
		}

		return dataProvider.getInitialScopeState(scope);
	}

	/**
	 * Callback registered by schedule. When no record carries the uuid, the request never became a
	 * record, so every tracker waiting on that uuid receives a TIMEOUT descriptor and the uuid
	 * entry is dropped.
	 */
	private void trackScheduleTimeout(String uuid) {
		// Holding uuidTrackers keeps registration from racing with the check below. The storage
		// lock is taken first, as track and cancel take it before they register a tracker. The
		// inner synchronized is reentrant.
		storage.lock();
		try {
			synchronized (uuidTrackers) { // to guarantee uuidTrackers is up to date
				FwScheduleStorageQuery query = FwScheduleStorageQuery.select().uuid(uuid);
				if (storage.count(query) == 0) {
					// job has not been scheduled!
					synchronized (uuidTrackers) {
						for (JobTracker<?> tracker : uuidTrackers.getOrDefault(uuid, Collections.emptyList())) {
							tracker.track(FwJobDescriptor.builder()
									.setState(FwJobState.TIMEOUT)
									.setMessage("job schedule timed out")
									.setCompletionTime(System.currentTimeMillis())
									.build());
						}
						uuidTrackers.remove(uuid);
					}
				}
			}
		} finally {
			storage.unlock();
		}
	}

	private void processSettingsChanged(FwJobExecutorSettings settings) {
		loggerFactory.setDefaultLogLevel(settings.getLogLevel());
		// The stored settings are read later by deleteCompletedRecords for the backlog size.
		this.settings.set(settings);
	}

	private void processScopeChanged(FwScopeChangedMessage message) {
		Collection<FwScopeTracker<?>> trackers;
		synchronized (scopeTrackers) {
			// Callbacks run on a copy, outside the lock, so track and release can change the set
			// while trackers are notified.
			trackers = new HashSet<>(scopeTrackers);
		}
		trackers.forEach(t -> t.onScopeChange(message));
	}

	/**
	 * SCHEDULED matches are marked CANCELLED directly in storage, then reported and pruned. A
	 * PENDING or RUNNING job is cancelled only by the node that has it in runningJobs, through
	 * job.cancel.
	 */
	private void processCancelRequest(FwJobDescriptor descriptor) {
		// cancel scheduled jobs
		FwJob<D> job;
		synchronized (runningJobs) {
			try {
				storage.lock();

				storage.query(select(descriptor).states(FwJobState.SCHEDULED)).stream()
						.map(updateDescriptor(
								update()
										.scopeState(deduceScopeState(descriptor.getScope()))
										.state(FwJobState.CANCELLED)
										.completionTime(System.currentTimeMillis())))
						.flatMap(o -> o.map(Stream::of).orElseGet(Stream::empty))
						.peek(this::reportJobChanged)
						.peek(d -> reportScopeChanged(d.getScope(),
                                EnumSet.of(FwScopeChangedMessage.ChangeType.CANCELLED)))
						.forEach(this::deleteCompletedRecords);
			} finally {
				storage.unlock();
			}
			job = runningJobs.get(descriptor.getUuid());
		}
		// we can cancel jobs in 'pending' and 'running' state
		// (but the job instance can be either not 'pending' yet or already 'running')
		if (job != null) {
			job.cancel();
		}
	}

	/**
	 * Reached from onMessage and from JobOwner.schedule. Under the storage lock, a uuid already
	 * present in the scope is ignored, for example when a request arrives twice. A higher active
	 * run level aborts the request; otherwise a SCHEDULED record is created and lower-level work
	 * in the scope is cancelled.
	 */
	private void processScheduleRequest(FwJobDescriptor descriptor) {
		FwJobDescriptor newRecord;
		try {
			storage.lock();

			if (storage.count(select().scope(descriptor.getScope()).uuid(descriptor.getUuid())) > 0) {
				return;
			}

			// minRunLevel is the level plus one: a level 3 request is blocked only by jobs at
			// level 4 or above, so jobs at equal levels coexist.
			long blockers = storage.count(select()
					.states(FwJobState.RUNNING, FwJobState.SCHEDULED, FwJobState.PENDING, FwJobState.SUBMITTED) // do we need SUBMITTED?
					.scope(descriptor.getScope()).minRunLevel(descriptor.getRunLevel() + 1)); // strictly greater
			if (blockers > 0) {
				FwJobDescriptor abortedRecord = storage.create(FwJobDescriptor.builder(descriptor)
						.setMessage("conflicting run level")
						.setScopeState(deduceScopeState(descriptor.getScope()))
						.setCompletionTime(System.currentTimeMillis())
						.setState(FwJobState.ABORTED).build());
				// The aborted record is written with its completion time, so the backlog pruning
				// can count it before it is reported.
				deleteCompletedRecords(abortedRecord);
				reportJobChanged(abortedRecord);
				return;
			}

			newRecord = storage.create(FwJobDescriptor.builder(descriptor)
					.setState(FwJobState.SCHEDULED)
					.build());

			// Scheduled jobs of the scope with a lower run level, 4 or less for a level 5 request,
			// are cancelled. Running or pending ones get a cancel request instead.
			storage.query(select().states(FwJobState.SCHEDULED).scope(descriptor.getScope()).maxRunLevel(descriptor.getRunLevel() - 1))
					.stream().map(updateDescriptor(update()
							.message(null)
							.completionTime(System.currentTimeMillis())
							.state(FwJobState.CANCELLED)))

					.flatMap(o -> o.map(Stream::of).orElseGet(Stream::empty)).forEach(this::reportJobChanged);

			// Active lower-level jobs are not changed here; the posted cancel request reaches
			// processCancelRequest, which calls cancel on the owning node's job.
			storage.query(select().states(FwJobState.RUNNING, FwJobState.PENDING).scope(descriptor.getScope()).maxRunLevel(descriptor.getRunLevel() - 1))
					.forEach(this::reportCancelRequest);

			reportJobChanged(newRecord);
			reportScopeChanged(descriptor.getScope(), EnumSet.of(FwScopeChangedMessage.ChangeType.SCHEDULED));

		} finally {
			storage.unlock();
		}

		// The other paths return before this point, so newRecord is always set here; the request
		// is posted after the storage lock is released.
		messageDispatcher.reportEvent(new FwFetchAndRunRequest(), newRecord.getTimeToRun());
	}

	/**
	 * Keeps the jobBacklogSize most recent finished records of the scope by completionTime and
	 * deletes the rest with their trackers; with a backlog of 10 and 13 finished records, the 3
	 * oldest go.
	 */
	private void deleteCompletedRecords(FwJobDescriptor descriptor) {
		storage.query(select().scope(descriptor.getScope()).states(
				FwJobState.COMPLETED, FwJobState.SHUTDOWN, FwJobState.FAILED, FwJobState.CANCELLED, FwJobState.ABORTED))
				.stream()
					.sorted(Comparator.comparing(FwJobDescriptor::getCompletionTime).reversed())
					.skip(settings.get().getJobBacklogSize())
					.peek(s -> unregisterTrackers(s.getUuid()))
					.forEach(storage::delete);
	}

	/**
	 * Both queries group SCHEDULED records by scope and keep the earliest per scope, and only
	 * scopes with no active job pass. This makes at most one job per scope due by now become
	 * PENDING for this node per pass, and the earliest future job among idle scopes drives the
	 * next fetch.
	 */
	private void processFetchAndRunRequest() {
		long now = System.currentTimeMillis();
		long later = now + 1;  // controls how far from 'now' are calculating scheduled jobs for
		final Optional<FwJobDescriptor> nextJob;
		synchronized (runningJobs) {
			List<FwJobDescriptor> runnableJobs;
			try {
				storage.lock();
				// Caches the idle check per descriptor for this call only, so a descriptor that is
				// checked again is not counted a second time.
				final Predicate<FwJobDescriptor> cachingIdleScopeState = memoize(this::isScopeIdle);

				nextJob = storage.query(select().states(FwJobState.SCHEDULED)
						.minTimeToRun(later)).stream()
						.collect(groupBy(
								FwJobDescriptor::getScope,
								BinaryOperator.minBy(Comparator.comparingLong(FwJobDescriptor::getTimeToRun))))
						.values().stream()
						.filter(cachingIdleScopeState)
						.min(Comparator.comparingLong(FwJobDescriptor::getTimeToRun));

				runnableJobs = storage.query(select().states(FwJobState.SCHEDULED)
						.maxTimeToRun(now)).stream()
						.collect(groupBy(
								FwJobDescriptor::getScope,
								BinaryOperator.minBy(Comparator.comparingLong(FwJobDescriptor::getTimeToRun))))
						.values().stream()
						.filter(cachingIdleScopeState)
						.map(updateDescriptor(update().state(FwJobState.PENDING).owner(nodeId)))
						.flatMap(o -> o.map(Stream::of).orElseGet(Stream::empty))
						.peek(this::reportJobChanged)
						.collect(Collectors.toList());
			} finally {
				storage.unlock();
			}

			// notify scope trackers
			runnableJobs.stream().map(FwJobDescriptor::getScope).distinct()
					.forEach(s -> reportScopeChanged(s, EnumSet.of(FwScopeChangedMessage.ChangeType.CHANGED)));

			// schedule jobs
			for (FwJobDescriptor descriptor : runnableJobs) {
				// createJob and the executor lookup can both yield null; such a job is marked
				// FAILED below instead of being run.
				FwJob<D> job = jobFactory.createJob(dataProvider, new JobOwner<>(this, descriptor));
				ExecutorService executorService;
				synchronized (executors) {
					executorService = job == null ? null : executors.computeIfAbsent(
							jobFactory.getExecutorId(descriptor),
							jobFactory::createExecutor);
				}
				if (job == null || executorService == null) {
					try {
						storage.lock();

						updateDescriptor(update().state(FwJobState.FAILED)
								.scopeState(deduceScopeState(descriptor.getScope()))
								.message(job == null ? "unknown job '" + descriptor.getName() + "'" : "no executor for job '" + descriptor.getName() + "'")
								.completionTime(System.currentTimeMillis())).apply(descriptor).ifPresent(this::reportJobChanged);
					} finally {
						storage.unlock();

					}
				} else {
					log(Level.INFO, "RUN: %s : %s : %s", descriptor.getId(), descriptor.getScope(), descriptor.getName());
					executorService.submit(job);
					// runningJobs is still locked here, so the job's own updateJobDescriptor,
					// which needs that monitor, cannot remove the entry before it is put.
					runningJobs.put(descriptor.getUuid(), job);
				}
			}
		}

		// Posts a follow-up fetch that carries the timeToRun of the earliest job not yet due.
		nextJob.ifPresent(n -> messageDispatcher.reportEvent(new FwFetchAndRunRequest(), n.getTimeToRun()));
	}

	/**
	 * Applies the update to the record matching the descriptor and returns the first updated
	 * record, or empty when nothing matched.
	 */
	private Function<FwJobDescriptor, Optional<FwJobDescriptor>> updateDescriptor(FwScheduleStorageUpdate update) {
		return descriptor -> storage.update(select(descriptor), update).stream().findFirst();
	}

	private void reportJobChanged(FwJobDescriptor descriptor) {
		// Only tracked jobs are broadcast; trackCount is set to 1 by schedule, raised by track and
		// cancel, and lowered by processJobChanged.
		if (descriptor.getTrackCount() > 0) {
			messageDispatcher.reportEvent(new FwJobChangedMessage(descriptor));
		}
	}

	private void reportScopeChanged(FwScope scope, EnumSet<FwScopeChangedMessage.ChangeType> changeType) {
		messageDispatcher.reportEvent(new FwScopeChangedMessage(scope, changeType));
	}

	private void reportCancelRequest(FwJobDescriptor descriptor) {
		messageDispatcher.reportEvent(new FwCancelRequest(descriptor));
	}

	private boolean isScopeIdle(FwJobDescriptor descriptor) {
		// SCHEDULED jobs do not make a scope busy; only RUNNING, PENDING, SHUTTING_DOWN and
		// CANCELLING ones do.
		return storage.count(select().scope(descriptor.getScope())
				.states(FwJobState.RUNNING, FwJobState.PENDING, FwJobState.SHUTTING_DOWN, FwJobState.CANCELLING)) == 0;
	}

	//=============================================================== util

	private FwScheduleStorageQuery select() {
		return FwScheduleStorageQuery.select();
	}

	private FwScheduleStorageUpdate update() {
		return FwScheduleStorageUpdate.update();
	}

	private FwScheduleStorageQuery select(FwJobDescriptor descriptor) {
		return FwScheduleStorageQuery.select(descriptor);
	}

	/**
	 * Feeds the descriptor to every tracker of its uuid. Those that completed are unregistered and
	 * the record's trackCount drops by their number, for example by 2 when two finish, so that
	 * reportJobChanged stops broadcasting once it reaches 0.
	 */
	private void processJobChanged(FwJobDescriptor descriptor) {
		if (descriptor == null || descriptor.getUuid() == null) {
			return;
		}
		final Collection<JobTracker<?>> trackers;
		synchronized (uuidTrackers) {
			// A copy: the loop below unregisters the trackers that are done from the live set.
			trackers = uuidTrackers.containsKey(descriptor.getUuid()) ? new ArrayList<>(uuidTrackers.get(descriptor.getUuid())) : null;
			if (trackers == null) {
				return;
			}
		}
		int completedTracks = 0;
		for (JobTracker<?> tracker : trackers) {
			if (!tracker.track(descriptor)) {
				unregisterTracker(descriptor.getUuid(), tracker);
				completedTracks++;
			}
		}
		if (completedTracks > 0) {
			int delta = -completedTracks;
			storage.withLock(() -> updateDescriptor(update().trackCountDelta(delta)).apply(descriptor));
		}
	}

	private void registerUuidTracker(String uuid, JobTracker<?> tracker) {
		if (uuid == null || tracker == null) {
			return;
		}
		synchronized (uuidTrackers) {
			// A HashSet per uuid, so registering the same tracker twice keeps one entry.
			uuidTrackers.putIfAbsent(uuid, new HashSet<>());
			uuidTrackers.get(uuid).add(tracker);
		}
	}

	private void unregisterTracker(String uuid, JobTracker<?> tracker) {
		if (tracker == null || uuid == null) {
			return;
		}
		synchronized (uuidTrackers) {
			if (uuidTrackers.containsKey(uuid)) {
				uuidTrackers.get(uuid).remove(tracker);
			}
			// Removes any uuid left with an empty set, so no uuid stays mapped to an empty
			// collection after this call.
			uuidTrackers.values().removeIf(Collection::isEmpty);
		}
	}

	/**
	 * Drops every tracker of the uuid without notifying any of them; it is used when the record is
	 * deleted from the backlog.
	 */
	private void unregisterTrackers(String uuid) {
		if (uuid == null) {
			return;
		}
		synchronized (uuidTrackers) {
			uuidTrackers.remove(uuid);
		}
	}

	private void log(Level level, String message, Object... args) {
		loggerFactory.getDefaultLogger().log(level, message, args);
	}

	private void log(Level level, Throwable th) {
		loggerFactory.getDefaultLogger().log(level, th);
	}

	private static <T> java.util.function.Predicate<T> memoize(java.util.function.Predicate<T> predicate) {
		// The HashMap is not synchronized and is meant for a single call on one thread; results
		// are keyed by equality of the argument.
		Map<T, Boolean> cache = new HashMap<>();
		return t -> cache.computeIfAbsent(t, predicate::test);
	}

	private static <K> Collector<FwJobDescriptor, ?, Map<K,FwJobDescriptor>> groupBy(
			Function<FwJobDescriptor, K> keyMapper, BinaryOperator<FwJobDescriptor> mergeFunction) {
		// Keeps one descriptor per key; with BinaryOperator.minBy a tie on timeToRun keeps the
		// descriptor met first.
		return Collectors.toMap(keyMapper, Function.identity(), mergeFunction);
	}

	/**
	 * Given to each created job. It sends the job's updates to updateJobDescriptor and its
	 * follow-up schedules straight to processScheduleRequest, without going through the dispatcher
	 * or the RUNNING check, and it keeps the descriptor as it was when the job became PENDING.
	 */
	private static class JobOwner<D extends Serializable> implements IFwJobOwner {

		private final FwJobExecutor<D> executor;
		private final FwJobDescriptor descriptor;

		JobOwner(FwJobExecutor<D> executor, FwJobDescriptor descriptor) {
			this.executor = executor;
			this.descriptor = descriptor;
		}

		@Override
		public void update(FwScheduleStorageUpdate update) {
			executor.updateJobDescriptor(descriptor, update);
		}

		@Override
		public void schedule(FwJobDescriptor descriptor) {
			executor.processScheduleRequest(descriptor);
		}

		@Override
		public FwJobDescriptor getDescriptor() {
			return descriptor;
		}

		@Override
		public IFwLoggerFactory getLoggerFactory() {
			return executor.loggerFactory;
		}
	}

	/**
	 * A future that folds each descriptor into a value, starting from tracker.get(), and completes
	 * with that value once test accepts a descriptor. Any throwable from the tracker completes it
	 * exceptionally.
	 */
	private static class JobTracker<T> extends CompletableFuture<T> {

		private final IFwJobTracker<T> tracker;
		private T value;

		private JobTracker(IFwJobTracker<T> tracker) {
			this.tracker = tracker;
			this.value = tracker.get();
		}

		boolean track(FwJobDescriptor descriptor) {
			try {
				value = tracker.apply(descriptor, value);
				if (tracker.test(descriptor)) {
					complete(value);
				}
			} catch (Throwable th) {
				completeExceptionally(th);
			}
			// Once the future is done, later calls still apply descriptors, but the result stays
			// fixed and false is returned, which callers read as "stop tracking".
			return !isDone();
		}
	}
}
