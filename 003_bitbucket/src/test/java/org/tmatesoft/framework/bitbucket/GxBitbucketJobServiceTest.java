/*
 * Tests of the job service, run through a fresh rig for each test. Each test schedules, runs or
 * cleans up jobs, then checks the rig's recorded scheduler, lock and run events, the job records
 * published on topics, the stored job records, and that no "log" entry is left in the thread's
 * MDC. The rig's entity store is closed after every test.
 */
package org.tmatesoft.framework.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.framework.bitbucket.GxBitbucketTestRig.P3;
import static org.tmatesoft.framework.bitbucket.GxBitbucketTestRig.R7;

import com.atlassian.scheduler.JobRunnerResponse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.MDC;
import org.tmatesoft.framework.bitbucket.ao.GxBitbucketAOService;
import org.tmatesoft.framework.bitbucket.job.GxBitbucketJobRecord;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.job.GxJobStatus;
import stubs.host.service.HostClusterService;

class GxBitbucketJobServiceTest {

    private final GxBitbucketTestRig rig = new GxBitbucketTestRig();

    @AfterEach
    void close() {
        rig.ao.close();
    }

    /**
     * Builds a descriptor for the rig's "test" runner on repository 7 for user 5. The argument
     * "fail" makes the runner throw. The tests show that a tracked job publishes every state
     * change, while an untracked one publishes only its completion.
     */
    private static GxJobDescriptor job(String arguments, boolean track) {
        return GxJobDescriptor.builder().setName("test").setScope(R7).setUserId(5).setTrack(track).setArguments(arguments).build();
    }

    @Test
    void trackedJobTakesEachLockOnceAndReleasesThemBeforeItCompletes() {
        JobRunnerResponse response = rig.scheduleAndRun(job("ok", true), false);

        assertTrue(response.isSuccess());
        // The runner asks for "a" twice, yet the expected list shows each name locked once, in
        // first-use order, and released in reverse order after the run.
        assertEquals(Arrays.asList("lock R_7:a", "lock R_7:b", "run R_7", "unlock R_7:b", "unlock R_7:a"), rig.events);
        assertEquals(Arrays.asList(GxJobStatus.SCHEDULED, GxJobStatus.RUNNING, GxJobStatus.RUNNING, GxJobStatus.SUCCESS),
                rig.published.stream().map(GxBitbucketJobRecord::getStatus).collect(Collectors.toList()));
        // Index 3 is the final SUCCESS publication; its parent scope comes from the rig's scope
        // service, where every 'R' scope belongs to P3.
        GxBitbucketJobRecord record = rig.published.get(3);
        assertEquals(P3, record.getParentScope());
        assertEquals(5, record.getUserId());
        assertEquals(record, rig.jobService.getJobRecord(record.getId()));
        // The timestamps must be ordered as schedule, then start, then completion; equal values
        // are allowed.
        assertTrue(record.getCompletionTime() >= record.getStartTime() && record.getStartTime() >= record.getScheduleTime());
    }

    @Test
    void periodicCleanupDropsRunningJobsOfDepartedNodesAndRestoresTheThreadLog() {
        GxJobDescriptor here = rig.jobService.schedule(job("ok", false));
        // Gives the same descriptor a fresh random id so that it becomes a separate record. That
        // record is written through a second AO service over the same store but with its own
        // HostClusterService instance, which the test treats as another node.
        GxJobDescriptor gone = GxJobDescriptor.builder(job("ok", false)).setId(GxJobId.random()).build();
        GxBitbucketAOService departedNode = new GxBitbucketAOService(rig.ao, new HostClusterService());
        departedNode.createJobRecord(gone);
        departedNode.markJobStarted(gone.getId());
        rig.aoService.markJobStarted(here.getId());

        // Cleanup runs with a null request. Only the other node's running record may go: this
        // node's job must survive as RUNNING.
        assertTrue(rig.jobService.runCleanup(null).isSuccess());
        assertNull(rig.jobService.getJobRecord(gone.getId()));
        assertEquals(GxJobStatus.RUNNING, rig.jobService.getJobRecord(here.getId()).getStatus());
        assertNull(MDC.get("log"));
    }

    @Test
    void failedStartupCleanupLeavesTheJobRunnerRegisteredAndTheThreadLogRestored() {
        // the cleanup's check of a repository scope fails: the rig's cleanup has no repository service
        rig.aoService.setScopeState(R7, P3, "READY");
        // Starting the service runs the startup cleanup. Although that cleanup fails, the runner
        // must still be registered and the global cleanup lock released.
        rig.jobService.start();

        // The events list is passed as the failure message so that a broken run shows what
        // actually happened.
        assertTrue(rig.events.contains("register gx.test:jobs"), rig.events.toString());
        assertTrue(rig.events.contains("unlock GLB:cleanup"), rig.events.toString());
        assertNull(MDC.get("log"));
    }

    @ParameterizedTest
    @CsvSource({"fail, false, failed on purpose", "ok, true, job cancelled"})
    void failedOrCancelledJobIsRecordedFailedWithItsLocksReleased(String arguments, boolean cancel, String message) {
        // In the cancelled case the arguments are "ok", so only the cancellation request can make
        // the run fail.
        JobRunnerResponse response = rig.scheduleAndRun(job(arguments, false), cancel);

        assertFalse(response.isSuccess());
        assertEquals(message, response.getCause().getMessage());
        // A requested cancellation must stop the job before its run step records "run R_7".
        assertEquals(!cancel, rig.events.contains("run R_7"));
        // Every lock taken has a matching unlock, in both the failure and the cancellation case.
        assertEquals(rig.events.stream().filter(e -> e.startsWith("lock")).count(),
                rig.events.stream().filter(e -> e.startsWith("unlock")).count());
        // untracked: only the completion is published
        GxBitbucketJobRecord record = rig.published.get(0);
        assertEquals(1, rig.published.size());
        assertEquals(GxJobStatus.FAILED, record.getStatus());
        // The stored message is compared after trim(), so surrounding whitespace doesn't matter.
        assertEquals(message, record.getMessage().trim());
    }
}
