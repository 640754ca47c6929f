/*
 * Runs the plug-in on a host built with a null licence, so no licence is reported. It checks that
 * start and stop register and remove the licence check, that jobs are refused, REST access rules,
 * the scope the settings servlet resolves from its path, and which host changes become scope
 * messages. One host serves the class. The lifecycle test builds its own host, so stopping that
 * app leaves the shared one running.
 */
package org.tmatesoft.framework.app;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.slf4j.LoggerFactory;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.message.FwScheduleMessage;
import org.tmatesoft.framework.scheduler.message.FwScopeChangedMessage;

import stubs.host.service.HostPluginLicenseEventRegistry;
import stubs.host.service.HostSchedulerService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.framework.app.FwHost.KEY;
import static org.tmatesoft.framework.app.FwHost.REST;

/**
 * The plug-in as the stand-in host runs it, with the host's own answer: no licence.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FwAppTest {

    private FwHost host;

    @BeforeAll
    void start() throws Exception {
        host = new FwHost(null);
    }

    @AfterAll
    void stop() {
        host.close();
    }

    @Test
    void startRegistersLicenceCheckAndStopRemovesIt() throws Exception {
        try (FwHost other = new FwHost(null)) {
            HostSchedulerService scheduler = other.bean(HostSchedulerService.class);
            HostPluginLicenseEventRegistry registry = other.bean(HostPluginLicenseEventRegistry.class);
            JobRunnerKey licenceCheck = JobRunnerKey.of(KEY + ".licenseCheckRunner");
            // Starting registers exactly one licence-check job and makes the app the only licence
            // listener. onStop must remove both.
            assertEquals(1, scheduler.getJobsByJobRunnerKey(licenceCheck).size());
            assertEquals(List.of(other.bean(FwApp.class)), registry.getListeners());

            other.bean(FwApp.class).onStop();
            assertTrue(registry.getListeners().isEmpty());
            assertTrue(scheduler.getJobsByJobRunnerKey(licenceCheck).isEmpty());
        }
    }

    @Test
    void withoutLicenceTreesShowNoLicenseAndJobsAreAborted() throws Exception {
        // Without a licence, ROOT still answers 200 with state NO_LICENSE.
        FwHost.Answer tree = host.snapshot("{\"scope\":\"ROOT\"}");
        assertEquals(200, tree.status);
        assertEquals("NO_LICENSE", tree.get("state"));

        // Scheduling is refused at once with ABORTED and "node not running". A cancel request is
        // aborted too.
        FwHost.Answer job = host.schedule("{\"scope\":\"REPOSITORY_1\",\"name\":\"data\",\"payload\":{\"data\":{},\"default\":{}}}");
        assertEquals("ABORTED", job.get("state"));
        assertEquals("node not running", job.get("message"));
        FwHost.Answer cancel = host.post("admin", REST + "cancel", "{\"request\":{\"scope\":\"REPOSITORY_1\",\"id\":1}}");
        assertEquals("ABORTED", cancel.get("state"));
    }

    @Test
    void restIsForAdminOnly() throws Exception {
        // The query holds the URL-encoded form of {"scope":"ROOT"}.
        FwHost.Answer anonymous = host.get(null, REST + "track?request=%7B%22scope%22%3A%22ROOT%22%7D");
        assertEquals(401, anonymous.status);
        // The body is an FwRestError written by Gson: code plus the throwable's message.
        assertEquals("{\"code\":401,\"message\":\"Authentication Required\"}", anonymous.json().toString());
        // An authenticated user who is not an admin gets 403. A ROOT request without a job name
        // gets 500.
        FwHost.Answer user = host.post("user", REST + "schedule", "{\"request\":{\"scope\":\"ROOT\",\"name\":\"data\"}}");
        assertEquals(403, user.status);
        assertEquals(500, host.schedule("{\"scope\":\"ROOT\"}").status);
    }

    @Test
    void settingsPageShowsTheScopeOfItsPath() throws Exception {
        // The rest of the path after the servlet chooses the scope shown. ROOT is used when
        // nothing follows.
        String servlet = "/plugins/servlet/tmatesoft";
        FwHost.Answer root = host.get("user", servlet);
        assertEquals(200, root.status);
        assertTrue(root.body.contains("Scope: ROOT"), root.body);
        assertTrue(root.body.contains("data-rest-path=\"/rest/tmatesoft/1.0/scheduler\""), root.body);
        assertTrue(root.body.contains("data-view-factory=\"org/tmatesoft/framework/tmatesoft/view/factory\""), root.body);
        // The settings are embedded in an HTML attribute, so quotes appear as &quot;.
        assertTrue(root.body.contains("&quot;longPollDuration&quot;: 120000"), root.body);

        // Project key other finds project OTHER (PROJECT 2), and PROJECTS/PRJ/repos/lib/extra
        // still finds repository lib. Keys are matched regardless of case, and segments after the
        // repository are ignored.
        FwHost.Answer project = host.get("user", servlet + "/projects/other");
        assertTrue(project.body.contains("Scope: PROJECT 2") && project.body.contains("Project: OTHER"), project.body);
        FwHost.Answer repository = host.get("user", servlet + "/PROJECTS/PRJ/repos/lib/extra");
        assertTrue(repository.body.contains("Scope: REPOSITORY 2") && repository.body.contains("Repository: lib")
                && repository.body.contains("Project: PRJ"), repository.body);

        // An unknown project or an unknown repository gives 404.
        assertEquals(404, host.get("user", servlet + "/projects/NONE").status);
        assertEquals(404, host.get("user", servlet + "/projects/PRJ/repos/docs").status);
    }

    @Test
    void hostChangesReachTheScopesAsMetadataChanges() throws Exception {
        // A copy-on-write list, because the topic may deliver on another thread while this thread
        // reads.
        List<FwScheduleMessage> messages = new CopyOnWriteArrayList<>();
        host.bean(TopicService.class).getTopic(KEY + ".topic", TopicSettings.builder(FwScheduleMessage.class).build())
                .subscribe(event -> messages.add(event.getMessage()));
        // The list appender collects the events of the tmatesoft logger until it is detached.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger("tmatesoft")).addAppender(log);

        // Repository app (REPOSITORY 1) is renamed, project OTHER (PROJECT 2) gets a description
        // and project PRJ (PROJECT 1) an avatar. The description of lib must yield no message.
        assertEquals(204, host.post(null, "/host/projects/PRJ/repos/app?name=application", null).status);
        // the project had no description
        assertEquals(204, host.post(null, "/host/projects/OTHER?description=text", null).status);
        assertEquals(204, host.post(null, "/host/projects/PRJ/avatar", null).status);
        // nothing that the plug-in shows changed
        assertEquals(204, host.post(null, "/host/projects/PRJ/repos/lib?description=text", null).status);

        // Message equality covers class, type, scope and change set, so each expected entry
        // matches only a META_DATA report for that exact scope.
        EnumSet<FwScopeChangedMessage.ChangeType> metadata = EnumSet.of(FwScopeChangedMessage.ChangeType.META_DATA);
        List<FwScheduleMessage> expected = List.of(
                new FwScopeChangedMessage(new FwScope(FwBitbucketScope.Type.REPOSITORY, 1), metadata),
                new FwScopeChangedMessage(new FwScope(FwBitbucketScope.Type.PROJECT, 2), metadata),
                new FwScopeChangedMessage(new FwScope(FwBitbucketScope.Type.PROJECT, 1), metadata));
        // the host hands each event over before it answers: the plug-in has logged every job it
        // scheduled, one message each
        ((Logger) LoggerFactory.getLogger("tmatesoft")).detachAppender(log);
        // The log is counted right after the host's answers, without waiting: one "job scheduled"
        // entry for each expected message.
        assertEquals(expected.size(), log.list.stream().filter(e -> e.getMessage().endsWith("job scheduled")).count(), log.list::toString);
        // Messages arrive later, so the count is awaited first. Asking for exactly three then
        // makes any extra message fail. containsAll ignores order.
        FwHost.await(() -> messages.size() >= expected.size());
        assertEquals(expected.size(), messages.size(), messages::toString);
        assertTrue(messages.containsAll(expected), messages::toString);
    }
}
