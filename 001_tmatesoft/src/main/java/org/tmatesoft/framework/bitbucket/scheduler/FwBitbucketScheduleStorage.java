/*
 * Stores scheduler job descriptors as ActiveObjects records and implements the base storage's
 * hooks for querying, creating, updating and deleting them. The inner RecordQuery turns query
 * criteria, or a descriptor's id or UUID, into a parameterized where clause. Records found or
 * saved are turned back into descriptors through asDescriptor, which uses the type binder's
 * scope-state types and a Java-serialization codec for payloads. lock and unlock wrap a named lock
 * from LockService with a per-thread counter, so nested calls on one thread take it once.
 * transaction runs work inside an ActiveObjects transaction.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwJobState;
import org.tmatesoft.framework.scheduler.FwScheduleStorage;
import org.tmatesoft.framework.scheduler.FwScheduleStorageQuery;
import org.tmatesoft.framework.scheduler.FwScheduleStorageUpdate;
import org.tmatesoft.framework.scheduler.util.FwCodec;

@Component
public class FwBitbucketScheduleStorage extends FwScheduleStorage {

    private static final String SCHEDULE_LOCK_NAME = ".schedule_lock";
    /**
     * Payloads are encoded with standard Java object serialization. Null maps to null in both
     * directions, and IO or class-loading failures are rethrown as unchecked RuntimeException.
     */
    private static final FwCodec<Serializable, byte[]> serializableCodec = new FwCodec<>(
        data -> {
            if (data == null) {
                return null;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                // Closing the ObjectOutputStream flushes its buffered block data into bos, so
                // toByteArray must run after this try block or the bytes could be truncated.
                try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                    oos.writeObject(data);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            return bos.toByteArray();
        },
        array -> {
            if (array == null) {
                return null;
            }

            try {
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(array))) {
                    return (Serializable) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    );

    private final ActiveObjects ao;
    private final Lock lock;
    private final FwBitbucketTypeBinder typeBinder;
    // per-thread nesting depth, so the cluster lock is taken once and released on the outermost unlock
    private final ThreadLocal<Integer> lockLevel = ThreadLocal.withInitial(() -> 0);

    @Autowired
    public FwBitbucketScheduleStorage(@ComponentImport ActiveObjects ao,
                                      @ComponentImport LockService lockService,
                                      FwBitbucketTypeBinder typeBinder,
                                      IFwBitbucketAppInfo appInfo) {
        this.ao = ao;
        // The lock name is the app's qualified name plus the suffix. Apps built on this class
        // therefore each get their own schedule lock.
        this.lock = lockService.getLock(appInfo.getQualifiedName() + SCHEDULE_LOCK_NAME);

        this.typeBinder = typeBinder;
    }

    @Override
    public void lock() {
        // Only the outermost call acquires the underlying lock. For lock, lock, unlock, unlock the
        // level goes 0→1 (acquire), 1→2, 2→1, 1→0 (release).
        int level = lockLevel.get();

        if (level == 0) {
            lock.lock();
        }

        lockLevel.set(level + 1);
    }

    @Override
    public void unlock() {
        int level = lockLevel.get();

        // Only the call that brings the level from 1 to 0 releases the lock. At level 0 or below
        // it throws before changing the counter, so an extra unlock never drives the level
        // negative.
        if (level == 1) {
            lock.unlock();
        } else if (level <= 0) {
            throw new RuntimeException("unmatched lock level on unlock");
        }

        lockLevel.set(level - 1);
    }

    @Override
    protected <T> T transaction(Callable<T> transaction) throws RuntimeException {
        // Any exception from the callable, unchecked ones included, is wrapped in a new
        // RuntimeException and propagates out of executeInTransaction.
        return ao.executeInTransaction(() -> {
            try {
                return transaction.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    protected List<FwJobDescriptor> doQuery(FwScheduleStorageQuery query, Predicate<FwJobDescriptor> predicate) {
        RecordQuery recordQuery = new RecordQuery(query);

        FwBitbucketJobRecord[] records;

        // An empty where clause means the query has no criteria, so every job record is loaded.
        if (recordQuery.isEmpty()) {
            records = ao.find(FwBitbucketJobRecord.class);
        } else {
            records = ao.find(FwBitbucketJobRecord.class, recordQuery.getQuery(), recordQuery.getParameters());
        }

        return Stream.of(records)
            .map(this::asDescriptor)
            .filter(predicate != null ? predicate : d -> true)
            .collect(Collectors.toList());
    }

    @Override
    protected FwJobDescriptor doUpdate(FwJobDescriptor descriptor, FwScheduleStorageUpdate update) {
        FwBitbucketJobRecord record;

        // A positive id is looked up directly. Otherwise the record is matched by UUID. If the
        // UUID is also null, RecordQuery yields an empty where clause.
        if (descriptor.getId() > 0) {
            record = ao.get(FwBitbucketJobRecord.class, descriptor.getId());
        } else {
            RecordQuery recordQuery = new RecordQuery(descriptor);
            FwBitbucketJobRecord[] records = ao.find(FwBitbucketJobRecord.class,
                recordQuery.getQuery(),
                recordQuery.getParameters()
            );

            // Only the first match is used when several records share the UUID.
            record = records != null && records.length > 0 ? records[0] : null;
        }

        if (record != null) {
            // A null result covers both a missing record and an update that changed nothing.
            FwBitbucketJobRecord updatedRecord = doUpdateRecord(record, update);
            if (updatedRecord != null) {
                return asDescriptor(updatedRecord);
            }
        }

        return null;
    }

    @Override
    protected boolean doDelete(FwJobDescriptor descriptor) {
        FwBitbucketJobRecord record;

        // The lookup is the same as in doUpdate: a positive id first, then the first UUID match.
        if (descriptor.getId() > 0) {
            record = ao.get(FwBitbucketJobRecord.class, descriptor.getId());
        } else {
            RecordQuery recordQuery = new RecordQuery(descriptor);
            FwBitbucketJobRecord[] records = ao.find(FwBitbucketJobRecord.class,
                recordQuery.getQuery(),
                recordQuery.getParameters()
            );

            record = records != null && records.length > 0 ? records[0] : null;
        }

        // Returns true only when a record was found and deleted.
        if (record != null) {
            ao.delete(record);
            return true;
        }

        return false;
    }

    @Override
    protected FwJobDescriptor doCreate(FwJobDescriptor descriptor) {
        // ao.create inserts the row up front. The fields set below are written by the save() call
        // at the end.
        FwBitbucketJobRecord record = ao.create(FwBitbucketJobRecord.class);

        record.setName(descriptor.getName());
        record.setScopeType(descriptor.getScope().getType().name());
        record.setScopeId(descriptor.getScope().getId());
        record.setCreator(descriptor.getCreator());
        // New jobs start with completion -1 in the state the descriptor carries (SCHEDULED when
        // it has none), so a request blocked by a run level is stored as ABORTED.
        record.setState((descriptor.getState() != null ? descriptor.getState() : FwJobState.SCHEDULED).name());
        record.setCompletion(-1);
        record.setMessage(descriptor.getMessage());
        record.setCompletionTime(descriptor.getCompletionTime());
        // Enum values are stored by name, and a missing scope state is stored as null.
        record.setScopeState(descriptor.getScopeState() != null ? descriptor.getScopeState().name() : null);
        record.setTimeToRun(descriptor.getTimeToRun());
        record.setRunLevel(descriptor.getRunLevel());
        record.setUuid(descriptor.getUuid());
        record.setTrackCount(descriptor.getTrackCount());

        // A null payload is not encoded, so the column keeps whatever value the new row was given.
        Serializable payload = descriptor.getPayload();
        if (payload != null) {
            record.setPayload(serializableCodec.encode(descriptor.getPayload()));
        }

        record.save();

        return asDescriptor(record);
    }

    private FwBitbucketJobRecord doUpdateRecord(FwBitbucketJobRecord record, FwScheduleStorageUpdate update) {
        if (record == null) {
            return null;
        }

        // Each field is compared before it is set. The flag makes sure save() runs, and a record
        // is returned, only when something actually differs.
        boolean updated = false;

        if (update.hasState() && !Objects.equals(update.getState().name(), record.getState())) {
            record.setState(update.getState().name());
            updated = true;
        }
        // Scope states are compared by enum name. An update that carries a null scope state clears
        // a non-null stored value and counts as a change.
        if (update.hasScopeState() &&
            (((update.getScopeState() == null) && (record.getScopeState() != null)) ||
                !Objects.equals(update.getScopeState() != null ? update.getScopeState().name() : null, record.getScopeState()))) {
            record.setScopeState(update.getScopeState() != null ? update.getScopeState().name() : null);
            updated = true;
        }
        if (update.hasMessage() && !Objects.equals(record.getMessage(), update.getMessage())) {
            record.setMessage(update.getMessage());
            updated = true;
        }
        if (update.hasDetailedMessage() && !Objects.equals(record.getDetailedMessage(), update.getDetailedMessage())) {
            record.setDetailedMessage(update.getDetailedMessage());
            updated = true;
        }
        if (update.hasCompletion() && !Objects.equals(record.getCompletion(), update.getCompletion())) {
            record.setCompletion(update.getCompletion());
            updated = true;
        }
        if (update.hasStartTime() && record.getStartTime() != update.getStartTime()) {
            record.setStartTime(update.getStartTime());
            updated = true;
        }
        if (update.hasCompletionTime() && record.getCompletionTime() != update.getCompletionTime()) {
            record.setCompletionTime(update.getCompletionTime());
            updated = true;
        }
        if (update.hasOwner() && !Objects.equals(record.getOwner(), update.getOwner())) {
            record.setOwner(update.getOwner());
            updated = true;
        }
        // The delta is added and clamped at zero: a stored count of 2 with delta -5 gives max(0,
        // -3) = 0. Any non-zero delta marks the record updated, even when the clamped value equals
        // the old one.
        if (update.getTrackCountDelta() != 0) {
            record.setTrackCount(Math.max(0, record.getTrackCount() + update.getTrackCountDelta()));
            updated = true;
        }

        if (updated) {
            record.save();
            return record;
        }

        return null;
    }

    /**
     * The type binder supplies the scope-state types needed to rebuild the scope state from its
     * stored name, and the codec decodes the payload bytes.
     */
    private FwJobDescriptor asDescriptor(FwBitbucketJobRecord record) {
        return FwBitbucketJobRecord.asDescriptor(record,
            typeBinder.getScopeStateTypes(),
            serializableCodec
        );
    }

    /**
     * Holds a where clause with '?' placeholders and its parameters. Both are appended in the same
     * order, so positions line up.
     */
    private class RecordQuery {

        private String sqlQuery;
        private List<Object> sqlParameters;

        private RecordQuery(FwScheduleStorageQuery query) {
            build(query);
        }

        private RecordQuery(FwJobDescriptor descriptor) {
            build(descriptor);
        }

        boolean isEmpty() {
            // Empty exactly when build appended no criteria.
            return sqlQuery.isEmpty();
        }

        String getQuery() {
            return sqlQuery;
        }

        Object[] getParameters() {
            return sqlParameters.toArray();
        }

        private void build(FwScheduleStorageQuery query) {
            StringBuilder sql = new StringBuilder();
            List<Object> parameters = new ArrayList<>();

            // id takes precedence over UUID, and at most one of them is added.
            if (query.hasId()) {
                sql.append("ID = ?");
                parameters.add(query.getId());
            } else if (query.hasUuid()) {
                sql.append("UUID = ?");
                parameters.add(query.getUuid());
            }

            // Each later criterion prefixes " AND " only when something precedes it, so the clause
            // never starts with a connector.
            if (query.hasScopeType()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("SCOPE_TYPE = ?");
                parameters.add(query.getScopeType().name());
            }

            if (query.hasScopeId()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("SCOPE_ID = ?");
                parameters.add(query.getScopeId());
            }

            // The state list is wrapped in parentheses so its ORs do not mix with the surrounding
            // ANDs. With a scope type and states [A, B] the clause is "SCOPE_TYPE = ? AND (STATE =
            // ? OR STATE = ?)" with parameters [type, A, B]. An empty array adds nothing.
            if (query.hasStates() && query.getStates().length > 0) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("(");

                for (int i = 0; i < query.getStates().length; i++) {
                    if (i != 0) {
                        sql.append(" OR ");
                    }

                    sql.append("STATE = ?");
                    parameters.add(query.getStates()[i].name());
                }

                sql.append(")");
            }

            // Scope states are matched by name against the DATA_STATE column, in the same
            // parenthesized OR form as the states.
            if (query.hasScopeStates() && query.getScopeStates().length > 0) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("(");

                for (int i = 0; i < query.getScopeStates().length; i++) {
                    if (i != 0) {
                        sql.append(" OR ");
                    }

                    sql.append("DATA_STATE = ?");
                    parameters.add(query.getScopeStates()[i].name());
                }

                sql.append(")");
            }

            // Run-level and time-to-run bounds are inclusive. Min and max can both be set to form
            // a range.
            if (query.hasMinRunLevel()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("RUN_LEVEL >= ?");
                parameters.add(query.getMinRunLevel());
            }

            if (query.hasMaxRunLevel()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("RUN_LEVEL <= ?");
                parameters.add(query.getMaxRunLevel());
            }

            if (query.hasMinTimeToRun()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("TIME_TO_RUN >= ?");
                parameters.add(query.getMinTimeToRun());
            }

            if (query.hasMaxTimeToRun()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("TIME_TO_RUN <= ?");
                parameters.add(query.getMaxTimeToRun());
            }

            // Only a lower bound exists for the track count.
            if (query.hasMinTrackCount()) {
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }

                sql.append("TRACK_COUNT >= ?");
                parameters.add(query.getMinTrackCount());
            }

            // The clause and parameters are replaced together, so they always match.
            this.sqlQuery = sql.toString();
            this.sqlParameters = parameters;
        }

        private void build(FwJobDescriptor descriptor) {
            StringBuilder sql = new StringBuilder();
            List<Object> parameters = new ArrayList<>();

            // Uses the same precedence as the query form: a positive id, otherwise a non-null
            // UUID. With neither, the clause stays empty.
            if (descriptor.getId() > 0) {
                sql.append("ID = ?");
                parameters.add(descriptor.getId());
            } else if (descriptor.getUuid() != null) {
                sql.append("UUID = ?");
                parameters.add(descriptor.getUuid());
            }

            this.sqlQuery = sql.toString();
            this.sqlParameters = parameters;
        }

    }

}
