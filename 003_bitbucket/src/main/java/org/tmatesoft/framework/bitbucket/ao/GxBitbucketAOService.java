/*
 * Stores job and scope records in ActiveObjects tables and returns detached copies, made by
 * GxBitbucketJobRecord.copy and GxBitbucketScopeRecord.copy, instead of live entities. A job moves
 * through createJobRecord (SCHEDULED, stamped with this cluster node), markJobStarted (RUNNING)
 * and markJobCompleted (SUCCESS or FAILED). On completion the service also prunes finished jobs in
 * the same scope so that only the five latest remain. Scope rows hold a string state that
 * setScopeState creates, updates or deletes, and setScopeParent and deleteScope also change the
 * jobs whose SCOPE_ID matches.
 */
package org.tmatesoft.framework.bitbucket.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Date;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobRecord;
import org.tmatesoft.framework.bitbucket.scope.GxBitbucketScopeRecord;
import org.tmatesoft.framework.bitbucket.util.GxErrorCode;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobRecord;
import org.tmatesoft.framework.job.GxJobStatus;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRecord;
import org.tmatesoft.util.GxUtil;

@Component
// TODO add checks for maximal column sizes
public class GxBitbucketAOService {

    private final ActiveObjects ao;
    /**
     * Read once at construction; createJobRecord and markJobStarted both write it to NODE_ID.
     */
    private final String nodeId;

    @Autowired
    public GxBitbucketAOService(@ComponentImport ActiveObjects ao, @ComponentImport ClusterService clusterService) {
        nodeId = clusterService.getNodeId();
        this.ao = ao;
    }

    /**
     * Returns null and writes nothing when the descriptor has no id. PARENT_SCOPE_ID starts as
     * UNKNOWN until setJobParentScope or setScopeParent changes it.
     */
    public GxBitbucketJobRecord createJobRecord(GxJobDescriptor descriptor) {
        GxJobId jobId = descriptor.getId();
        if (jobId != null) {
            GxBitbucketAOJobRecord record = ao.create(GxBitbucketAOJobRecord.class,
                    new DBParam("UUID", jobId.toString()),
                    new DBParam("NAME", descriptor.getName()),
                    new DBParam("USER_ID", descriptor.getUserId()),
                    new DBParam("STATUS", GxJobStatus.SCHEDULED),
                    new DBParam("SCOPE_ID", descriptor.getScope().encoded()),
                    new DBParam("PARENT_SCOPE_ID", GxScopeId.UNKNOWN.encoded()),
                    new DBParam("NODE_ID", nodeId),
                    new DBParam("SCHEDULE_TIME", System.currentTimeMillis())
                    );
            return GxBitbucketJobRecord.copy(record);
        }
        return null;
    }

    /**
     * Finds job by given id.
     *
     * @param jobId The job id.
     * @return Bitbucket job record found or `null` if no such job exists.
     */
    public GxJobRecord findJobRecord(GxJobId jobId) {
        // Unlike the setters below, this does not check for null, so a null jobId throws
        // NullPointerException.
        GxBitbucketAOJobRecord record = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
        return GxBitbucketJobRecord.copy(record);
    }

    /**
     * The stream walks every job row, and the predicate is tested on each detached copy. Matches
     * are collected before the method returns, so the caller gets a fully built stream that no
     * longer depends on the ActiveObjects callback.
     */
    public Stream<GxJobRecord> findJobRecords(@NotNull Predicate<GxJobRecord> predicate) {
        Stream.Builder<GxJobRecord> builder = Stream.builder();
        ao.stream(GxBitbucketAOJobRecord.class, r -> {
            GxJobRecord record = GxBitbucketJobRecord.copy(r);
            if (predicate.test(record)) {
                builder.add(record);
            }
        });
        return builder.build();
    }

    /**
     * When field names are given, only those columns are selected, so the copies carry only those
     * values; markJobCompleted asks for UUID, STATUS and COMPLETION_TIME. A null or empty field
     * list selects whole rows.
     */
    private Stream<GxJobRecord> findJobRecords(@NotNull GxScopeId scope, String... fields) {
        Stream.Builder<GxJobRecord> builder = Stream.builder();
        Query query = (fields == null || fields.length == 0) ?
                Query.select().where("SCOPE_ID = ?", scope.encoded()) :
                Query.select(String.join(",", fields)).where("SCOPE_ID = ?", scope.encoded());
        ao.stream(GxBitbucketAOJobRecord.class, query, r -> builder.add(GxBitbucketJobRecord.copy(r)));
        return builder.build();
    }

    /**
     * Each setter follows the same pattern: it returns null for a null id or a missing row, and
     * otherwise saves the change and returns a fresh copy.
     */
    public GxBitbucketJobRecord setJobMessage(GxJobId jobId, String message) {
        if (jobId != null) {
            GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
            if (jobRecord != null) {
                jobRecord.setMessage(message);
                jobRecord.save();
                return GxBitbucketJobRecord.copy(jobRecord);
            }
        }
        return null;
    }

    public GxBitbucketJobRecord setJobProgress(GxJobId jobId, int progress) {
        if (jobId != null) {
            GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
            if (jobRecord != null) {
                jobRecord.setProgress(progress);
                jobRecord.save();
                return GxBitbucketJobRecord.copy(jobRecord);
            }
        }
        return null;
    }

    public GxBitbucketJobRecord setJobParentScope(GxJobId jobId, GxScopeId parentScope) {
        if (jobId != null) {
            GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
            if (jobRecord != null) {
                // Only the job row changes here; parentScope must be non-null because encoded() is
                // called on it.
                jobRecord.setParentScopeId(parentScope.encoded());
                jobRecord.save();
                return GxBitbucketJobRecord.copy(jobRecord);
            }
        }
        return null;
    }

    /**
     * Sets running status for given job.
     *
     * @param jobId The job id.
     * @return Bitbucket job record updated or `null` if no such job exists.
     */
    public GxBitbucketJobRecord markJobStarted(GxJobId jobId) {
        if (jobId != null) {
            GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
            if (jobRecord != null) {
                jobRecord.setStatus(GxJobStatus.RUNNING);
                jobRecord.setStartTime(System.currentTimeMillis());
                // Writes the node id again, so the row names the node that actually runs the job,
                // which may differ from the node that scheduled it.
                jobRecord.setNodeId(nodeId);
                jobRecord.save();
                return GxBitbucketJobRecord.copy(jobRecord);
            }
        }
        return null;
    }

    /**
     * Sets either successful or failed status for given job depending on completion code.
     *
     * @param jobId The job id.
     * @param error `null` for successfully completed job, exception if job was terminated with error.
     * @return Bitbucket job record updated or `null` if no such job exists.
     */
    public GxBitbucketJobRecord markJobCompleted(GxJobId jobId, Throwable error) {
        if (jobId != null) {
            GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
            if (jobRecord != null) {
                // The scope is read before any change so that pruning after the save can target
                // the same scope.
                GxScopeId scope = GxScopeId.of(jobRecord.getScopeId());
                jobRecord.setStatus(error != null ? GxJobStatus.FAILED : GxJobStatus.SUCCESS);
                if (error != null) {
                    String message = error.getMessage();
                    String detailedMessage = GxUtil.toString(error);
                    // When the exception has no message, the text falls back to "Internal error",
                    // extended by GxUtil.getFirstLine of the detailed text when one exists.
                    if (message == null) {
                        if (detailedMessage == null) {
                            jobRecord.setMessage("Internal error");
                        } else {
                            jobRecord.setMessage("Internal error: " + GxUtil.getFirstLine(detailedMessage));
                        }
                    } else {
                        // A message such as "Failed\n-----\nretry" is stored as "Failed\nretry\n".
                        jobRecord.setMessage(removeLinesWithoutLetters(message));
                    }
                    jobRecord.setDetailedMessage(detailedMessage);
                    // The error code and detailed message are set only on failure; a successful
                    // completion leaves them untouched.
                    jobRecord.setErrorCode(GxErrorCode.getErrorCode(error));
                }
                jobRecord.setCompletionTime(System.currentTimeMillis());
                // The save comes before pruning so that this job is counted with its new
                // completion time.
                jobRecord.save();
                // limit number of jobs stored in database
                findJobRecords(scope, "UUID", "STATUS", "COMPLETION_TIME")
                        .filter(r -> r.getStatus() == GxJobStatus.SUCCESS ||
                                r.getStatus() == GxJobStatus.FAILED ||
                                r.getStatus() == GxJobStatus.CANCELLED)
                        .sorted(Comparator.comparingLong(GxJobRecord::getCompletionTime).reversed())
                        .skip(5/*TODO configuration parameter*/)
                        .map(GxJobRecord::getId)
                        .forEach(this::deleteJobRecord);
                return GxBitbucketJobRecord.copy(jobRecord);
            }
        }
        return null;
    }

    public GxBitbucketJobRecord markJobCancelling(GxJobId jobId) {
        if (jobId != null) {
            GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, jobId.toString());
            if (jobRecord != null) {
                // Only the flag is set; the status stays as it was.
                jobRecord.setCancelling(true);
                jobRecord.save();
                return GxBitbucketJobRecord.copy(jobRecord);
            }
        }
        return null;
    }

    /**
     * A missing row is ignored; the id must be non-null.
     */
    public void deleteJobRecord(GxJobId id) {
        GxBitbucketAOJobRecord jobRecord = ao.get(GxBitbucketAOJobRecord.class, id.toString());
        if (jobRecord != null) {
            ao.delete(jobRecord);
        }
    }

    public Stream<GxScopeRecord> findScopeRecords(@NotNull Predicate<GxScopeRecord> predicate) {
        Stream.Builder<GxScopeRecord> builder = Stream.builder();
        ao.stream(GxBitbucketAOScopeRecord.class, r -> {
            GxScopeRecord record = GxBitbucketScopeRecord.copy(r);
            if (predicate.test(record)) {
                builder.add(record);
            }
        });
        return builder.build();
    }

    public GxScopeRecord findScopeRecord(@NotNull GxScopeId scope) {
        // The encoded long serves directly as the primary key.
        GxBitbucketAOScopeRecord scopeRecord = ao.get(GxBitbucketAOScopeRecord.class, scope.encoded());
        return GxBitbucketScopeRecord.copy(scopeRecord);
    }

    /**
     * A null state means delete, and a null state with no row does nothing. parentScope is used
     * only when a row is created; an update keeps the existing parent.
     */
    public void setScopeState(@NotNull GxScopeId scope, @NotNull GxScopeId parentScope, String scopeState) {
        GxBitbucketAOScopeRecord scopeRecord = ao.get(GxBitbucketAOScopeRecord.class, scope.encoded());
        if (scopeState == null && scopeRecord != null) {
            // this is a remove operation
            ao.delete(scopeRecord);
        } else if (scopeRecord != null) {
            // this is an update operation
            scopeRecord.setState(scopeState);
            scopeRecord.save();
        } else if (scopeState != null) {
            // this is a create operation
            ao.create(GxBitbucketAOScopeRecord.class,
                    new DBParam("SCOPE_ID", scope.encoded()),
                    new DBParam("PARENT_SCOPE_ID", parentScope.encoded()),
                    new DBParam("STATE", scopeState)
                    );
        }
    }

    /**
     * Jobs are updated even when no scope row exists. Each save sits in its own try block so that
     * one failure does not stop the remaining rows, and failures are swallowed.
     */
    public void setScopeParent(@NotNull GxScopeId scope, @NotNull GxScopeId parentScope) {
        GxBitbucketAOScopeRecord scopeRecord = ao.get(GxBitbucketAOScopeRecord.class, scope.encoded());
        if (scopeRecord != null) {
            try {
                scopeRecord.setParentScopeId(parentScope.encoded());
                scopeRecord.save();
            } catch (Throwable t) {
                // TODO log the exception
            }
        }
        // A null array is checked for here and in deleteScope.
        GxBitbucketAOJobRecord[] jobRecords = ao.find(GxBitbucketAOJobRecord.class, Query.select().where("SCOPE_ID = ?", scope.encoded()));
        if (jobRecords != null) {
            for (GxBitbucketAOJobRecord jobRecord : jobRecords) {
                try {
                    jobRecord.setParentScopeId(parentScope.encoded());
                    jobRecord.save();
                } catch (Throwable t) {
                    // TODO log the exception
                }
            }
        }
    }

    /**
     * The scope row is deleted first. A failure there is swallowed and does not prevent the job
     * rows from being deleted together in one call.
     */
    public void deleteScope(@NotNull GxScopeId scope) {
        try {
            // first delete the scope
            GxBitbucketAOScopeRecord scopeRecord = ao.get(GxBitbucketAOScopeRecord.class, scope.encoded());
            if (scopeRecord != null) {
                ao.delete(scopeRecord);
            }
        } catch (Throwable t) {
            // TODO log the exception
        }
        // then delete all the jobs it contained
        GxBitbucketAOJobRecord[] jobRecords = ao.find(GxBitbucketAOJobRecord.class, Query.select().where("SCOPE_ID = ?", scope.encoded()));
        if (jobRecords != null) {
            try {
                ao.delete(jobRecords);
            } catch (Throwable t) {
                // TODO log the exception
            }
        }
    }

    /**
     * Scopes are written in table order, and jobs are written with an explicit column list ordered
     * by ascending schedule time. Write errors are dropped by writeLines, so the dump may be
     * partial.
     */
    public void dumpStorage(Writer out) {
        writeLines(String.format("\n\n=== %6s ===\n\n", "SCOPES"), out);
        ao.stream(GxBitbucketAOScopeRecord.class, r -> writeLines(format(r), out));
        writeLines(String.format("\n\n=== %6s ===\n\n", "JOBS"), out);
        ao.stream(GxBitbucketAOJobRecord.class, Query.select("UUID, SCOPE_ID, PARENT_SCOPE_ID, USER_ID, NODE_ID, NAME, MESSAGE, DETAILED_MESSAGE, PROGRESS, STATUS, CANCELLING, SCHEDULE_TIME, START_TIME, COMPLETION_TIME")
                .order("SCHEDULE_TIME ASC"), r -> writeLines(format(r), out));
    }

    private static String format(GxBitbucketAOScopeRecord scope) {
        return String.format("%5s %5s %s\n",
                GxScopeId.of(scope.getScopeId()),
                GxScopeId.of(scope.getParentScopeId()),
                scope.getState());
    }

    private static String format(GxBitbucketAOJobRecord job) {
        StringBuilder lines = new StringBuilder();
        // The widths of %5s, %15s and %9s line up the columns; the scope ids print through
        // GxScopeId's string form.
        lines.append(String.format("%5s %5s %15s %9s %s node=%s cancelling=%s%n",
                GxScopeId.of(job.getScopeId()),
                GxScopeId.of(job.getParentScopeId()),
                job.getName(),
                job.getStatus(),
                job.getUUID(),
                job.getNodeId(),
                job.isCancelling()));
        // A time of zero counts as unset, and its line is skipped.
        if (job.getScheduleTime() > 0) {
            lines.append(String.format("  scheduled: %1$tF %1$tH:%1$tM:%1$tS.%1$tL%n", new Date(job.getScheduleTime())));
        }
        if (job.getStartTime() > 0) {
            // "started" shows the wait after scheduling and "finished" shows the run time after
            // starting. For example, schedule 1000, start 1500 and completion 4000 print 500 ms
            // and 2500 ms through GxUtil.formatDuration.
            long elapsed = job.getStartTime() - job.getScheduleTime();
            lines.append(String.format("    started: %1$tF %1$tH:%1$tM:%1$tS.%1$tL (%2$s) %n", new Date(job.getStartTime()), GxUtil.formatDuration(elapsed)));
        }
        if (job.getCompletionTime() > 0) {
            long elapsed = job.getCompletionTime() - job.getStartTime();
            lines.append(String.format("   finished: %1$tF %1$tH:%1$tM:%1$tS.%1$tL (%2$s) %n", new Date(job.getCompletionTime()), GxUtil.formatDuration(elapsed)));
        }
        if (job.getMessage() != null) {
            lines.append(String.format("    message: %s%n", job.getMessage()));
        }
        if (job.getDetailedMessage() != null) {
            lines.append(String.format( "%s%n", job.getDetailedMessage()));
        }
        return lines.toString();
    }

    /**
     * The IOException is swallowed so that the dump goes on after a failed write.
     */
    private static void writeLines(String lines, Writer out) {
        try {
            out.write(lines);
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Input is split only on '\n', so a trailing '\r' stays on its line. Every kept line gets '\n'
     * appended, and a message with no letters becomes an empty string.
     */
    private static String removeLinesWithoutLetters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String[] lines = s.split("\n");
        for(String line: lines) {
            // filter out any line that does not contain at least one letter
            if (line.chars().anyMatch(Character::isLetter)) {
                stringBuilder.append(line).append('\n');
            }
        }
        return stringBuilder.toString();
    }

}
