/*
 * Drives GxRestService handlers through the rig's call helper with literal JSON bodies, then
 * checks the packets written back together with what the rig recorded: scheduled and cancelled
 * jobs, and runs of the echo query. The cases are a body that fails to parse, scheduling,
 * cancelling, a one-shot query, a query error that aborts, and a long poll that a second request
 * from the same session releases. Only the query tests start the rig's query service, but stop
 * runs after every test.
 */
package org.tmatesoft.framework.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.scope.GxScopeId;

class GxRestServiceTest {

    /**
     * A new rig per test instance, so the recorded lists, the failing set and the one-count latch
     * start empty for each test.
     */
    private final GxRestTestRig rig = new GxRestTestRig();

    @AfterEach
    void stop() {
        rig.queryService.stop();
    }

    /**
     * Builds a query request with the given header fields for session "s-1", whose scope is
     * REPOSITORY 13, holding a single echo query "q" with the given onError. The echo executor
     * answers "data-13" for it, or throws while 13 is in rig.failing.
     */
    private static String query(String header, String onError) {
        return "{\"header\":{" + header + "},\"data\":{\"id\":\"s-1\",\"scope\":{\"type\":\"REPOSITORY\",\"id\":13},"
                + "\"q\":{\"type\":\"echo\",\"onError\":\"" + onError + "\"}}}";
    }

    @Test
    void unparsableBodyGets500() {
        // The body breaks off inside the job object; the reply is expected to be an error packet
        // with code 500, and nothing may reach doSchedule.
        JsonObject reply = GxRestTestRig.parse(rig.call(rig.restService::handleSchedule, "{\"job\":{\"name\":"));
        assertEquals("error", reply.getAsJsonObject("header").get("type").getAsString());
        assertEquals(500, reply.getAsJsonObject("error").get("errorCode").getAsInt());
        assertTrue(rig.scheduled.isEmpty());
    }

    @Test
    void scheduleStampsCallerAndRepliesWithScheduledDescriptor() {
        // The body claims user 5 and asks for tracking at PROJECT 3; the assertions expect the
        // user id to come from the rig's getUserId (42) instead.
        String body = "{\"job\":{\"arguments\":{\"PROJECT\":{\"actual\":{\"logLevel\":\"DEBUG\"}}},"
                + "\"name\":\"edit-settings\",\"user\":5,\"track\":true,\"scope\":{\"type\":\"PROJECT\",\"id\":3}}}";
        JsonObject data = GxRestTestRig.parse(rig.call(rig.restService::handleSchedule, body)).getAsJsonObject("data");

        GxJobDescriptor scheduled = rig.scheduled.get(0);
        assertEquals(42, scheduled.getUserId());
        assertEquals(GxScopeId.of('P', 3), scheduled.getScope());
        assertTrue(scheduled.isTracked());
        // "job-1" is the id the rig's doSchedule puts on every job.
        assertEquals("job-1", data.get("id").getAsString());
        assertEquals(42, data.get("user").getAsInt());
        // The arguments come back as written by GxSettingsSet, with the missing "default" filled
        // in as {}.
        assertEquals("{\"PROJECT\":{\"actual\":{\"logLevel\":\"DEBUG\"},\"default\":{}}}", data.get("arguments").toString());
    }

    @Test
    void cancelNeedsJobId() {
        // A cancel body with a scope but no job id gets the parse error message and does not reach
        // the job service.
        JsonObject reply = GxRestTestRig.parse(rig.call(rig.restService::handleCancel, "{\"job\":{\"scope\":{\"type\":\"GLOBAL\",\"id\":0}}}"));
        assertEquals("failed to parse cancel job json request", reply.getAsJsonObject("error").get("errorMessage").getAsString());
        assertTrue(rig.cancelled.isEmpty());

        // The id is read from "data"."uuid"; the rig records it as GxJobId.of("job-7") and the
        // reply repeats it.
        reply = GxRestTestRig.parse(rig.call(rig.restService::handleCancel, "{\"data\":{\"uuid\":\"job-7\"}}"));
        assertEquals(GxJobId.of("job-7"), rig.cancelled.get(0));
        assertEquals("job-7", reply.getAsJsonObject("data").get("id").getAsString());
    }

    @Test
    void oneShotQueryAnswersOneSnapshot() {
        rig.queryService.start();
        // With long polling off, the reply is one snapshot packet with each query's result under
        // its name: "q" takes the session's REPOSITORY 7 and answers "data-7", while "p" keeps its
        // own PROJECT 2 and answers "data-2".
        String body = "{\"header\":{\"isLongPollEnabled\":false},\"data\":{\"id\":\"s-1\",\"scope\":{\"type\":\"REPOSITORY\",\"id\":7},"
                + "\"q\":{\"type\":\"echo\"},\"p\":{\"type\":\"echo\",\"scope\":{\"type\":\"PROJECT\",\"id\":2}}}}";
        JsonObject reply = GxRestTestRig.parse(rig.call(rig.restService::handleQuery, body));
        assertEquals("snapshot", reply.getAsJsonObject("header").get("type").getAsString());
        assertEquals("data-7", reply.getAsJsonObject("q").get("data").getAsString());
        assertEquals("data-2", reply.getAsJsonObject("p").get("data").getAsString());
    }

    @Test
    void abortingQueryErrorEndsTheRequest() {
        rig.queryService.start();
        // Scope 13 is the session scope of the query helper's "q", so the echo executor throws and
        // the "abort" strategy ends the request with error code 503.
        rig.failing.add(13);
        JsonObject reply = GxRestTestRig.parse(rig.call(rig.restService::handleQuery, query("\"isLongPollEnabled\":false", "abort")));
        assertEquals(503, reply.getAsJsonObject("error").get("errorCode").getAsInt());
    }

    /**
     * A long poll sends heartbeats and snapshots until the same session connects again, which
     * releases it. A query error stays in the session's snapshot unless the query continues on
     * errors.
     */
    @ParameterizedTest
    @CsvSource({"stop, error", "continue, data"})
    void longPollKeepsOrReplacesQueryErrorUntilReleased(String onError, String after) throws Exception {
        // The long poll blocks in call until it is released, so it runs on a pool thread while
        // this thread makes the releasing request.
        rig.queryService.start();
        rig.failing.add(13);
        StringBuilder longPoll = new StringBuilder();
        // longPollDuration is 30000 ms, far beyond the test's waits, so the poll can only end
        // through the second request; "~~" is written before each packet.
        CompletableFuture<Void> request = CompletableFuture.runAsync(() -> longPoll.append(rig.call(rig.restService::handleQuery,
                query("\"longPollDuration\":30000,\"separator\":\"~~\"", onError))));
        // the first run of the query has failed, so its error is on the way to the long poll
        assertTrue(rig.executed.await(5, TimeUnit.SECONDS));
        // From now on the echo query for scope 13 succeeds, so only the onError strategy decides
        // whether the old error stays.
        rig.failing.clear();
        // Same session id "s-1" as the long poll; this one-shot request is the one that releases
        // it.
        JsonObject reply = GxRestTestRig.parse(rig.call(rig.restService::handleQuery, query("\"isLongPollEnabled\":false,\"shortPollTimeout\":1000", onError)));
        // Waits at most 5 s for the long poll to return; a TimeoutException fails the test.
        request.get(5, TimeUnit.SECONDS);

        String packets = longPoll.toString();
        assertTrue(packets.startsWith("~~{"), packets);
        assertTrue(packets.contains("\"q\":{\"error\":{\"errorCode\":503"), packets);
        // The released poll is expected to end with a packet carrying error code 600 and null
        // message and stack trace.
        assertTrue(packets.endsWith("\"error\":{\"errorCode\":600,\"errorMessage\":null,\"stackTrace\":null}}"), packets);
        if (after.equals("data")) {
            // With "continue" the query runs again after failing was cleared, so the snapshot
            // holds fresh data for scope 13.
            assertEquals("data-13", reply.getAsJsonObject("q").get("data").getAsString());
        } else {
            // With "stop" the session keeps the error, and the test expects this request, whose
            // header sets shortPollTimeout to 1000, to end with the message "timeout".
            assertEquals("timeout", reply.getAsJsonObject("error").get("errorMessage").getAsString());
        }
    }
}
