/*
 * Drives one paid-licence host, built once for the class, through its REST scheduler. Jobs named
 * data write scope settings, and the tests read the effect back from snapshots, the host's plugin
 * settings, streams and the logger level. Scopes keep their state from one test to the next. Tests
 * that leave far-future jobs waiting cancel them, and run waits for each job to reach COMPLETED.
 */
package org.tmatesoft.framework.app;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.framework.app.FwHost.REST;

/**
 * The plug-in with a paid licence from its start, so its executor runs the jobs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FwAppLicensedTest {

    /**
     * Repository-level defaults: empty config, option false, level INFO. They serve both as the
     * default payload and as the baseline that repository data is compared with.
     */
    private static final String REPOSITORY_DEFAULTS = "{\"config\":\"\",\"repositoryOption\":false,\"logLevel\":\"INFO\"}";

    private FwHost host;

    /**
     * PER_CLASS lets this non-static method run once for all tests.
     */
    @BeforeAll
    void start() throws Exception {
        host = new FwHost(new FwHost.PaidLicenseManager());
    }

    @AfterAll
    void stop() {
        host.close();
    }

    /**
     * The extra text is inserted right after the name, so it must start with a comma. For example,
     * job("ROOT", "{}", "{}", "") gives
     * {"scope":"ROOT","name":"data","payload":{"data":{},"default":{}}}.
     */
    private static String job(String scope, String data, String defaults, String more) {
        return "{\"scope\":\"" + scope + "\",\"name\":\"data\"" + more
                + ",\"payload\":{\"data\":" + data + ",\"default\":" + defaults + "}}";
    }

    private static String repositoryJob(String scope, String config, String more) {
        // The data differs from the defaults only in config.
        return job(scope, "{\"config\":\"" + config + "\",\"repositoryOption\":false,\"logLevel\":\"INFO\"}", REPOSITORY_DEFAULTS, more);
    }

    /**
     * The scope name is rebuilt as type_id from the answer. For example, a scope
     * {"type":"REPOSITORY","id":1} becomes REPOSITORY_1, the form that awaitJob takes.
     */
    private FwHost.Answer run(String job) throws Exception {
        FwHost.Answer scheduled = host.schedule(job);
        assertEquals("SCHEDULED", scheduled.get("state"), scheduled.body);
        String scope = scheduled.json().getAsJsonObject().getAsJsonObject("scope").get("type").getAsString() + "_"
                + scheduled.json().getAsJsonObject().getAsJsonObject("scope").get("id").getAsString();
        return host.awaitJob(scope, scheduled.get("id"), "COMPLETED");
    }

    private JsonObject tree(String scope) throws Exception {
        return host.snapshot("{\"scope\":\"" + scope + "\"}").json().getAsJsonObject();
    }

    /**
     * Keys such as tmatesoft.r.1 and tmatesoft.p.1 hold the stored settings of repository 1 and
     * project 1.
     */
    private PluginSettings settings(String key) {
        return host.bean(PluginSettingsFactory.class).createSettingsForKey(key);
    }

    @Test
    void dataJobStoresOnlyWhatDiffersFromTheInheritedSettings() throws Exception {
        // Only config differs from the defaults, so only config is stored. The host gives
        // repository 1 the slug app.
        assertEquals("MODIFIED", run(repositoryJob("REPOSITORY_1", "x", "")).get("scopeState"));
        assertEquals(Map.of("config", "x"), settings("tmatesoft.r.1").get("settings"));
        JsonObject tree = tree("REPOSITORY_1");
        assertEquals("MODIFIED", tree.get("state").getAsString());
        assertEquals("x", tree.getAsJsonObject("data").get("config").getAsString());
        assertEquals("app", tree.getAsJsonObject("metadata").getAsJsonObject("repository").get("slug").getAsString());

        // An empty config matches the defaults again, so the scope returns to INITIAL and its
        // stored entry is removed.
        assertEquals("INITIAL", run(repositoryJob("REPOSITORY_1", "", "")).get("scopeState"));
        assertNull(settings("tmatesoft.r.1").get("settings"));
    }

    @Test
    void repositoriesInheritTheRepositoryDefaultsOfTheirProject() throws Exception {
        // The project payload prefix is left open. Each caller closes it after adding its
        // repositoryDefaults.
        String project = "{\"config\":\"\",\"projectOption\":true,\"logLevel\":\"INFO\",\"repositoryDefaults\":";
        // Only repositoryOption differs between data and default in the project's
        // repositoryDefaults, so only that key lands under settings.repository.
        run(job("PROJECT_1", project + "{\"config\":\"\",\"repositoryOption\":true,\"logLevel\":\"INFO\"}}",
                project + REPOSITORY_DEFAULTS + "}", ""));
        assertEquals(Map.of("repositoryOption", "true"), settings("tmatesoft.p.1").get("settings.repository"));

        // The assertions rely on repository 2 belonging to project 1 and repository 3 not
        // belonging to it. The supplier builds the failure text only when an assertion fails.
        JsonObject inProject = tree("REPOSITORY_2");
        assertTrue(inProject.getAsJsonObject("data").get("repositoryOption").getAsBoolean(), inProject::toString);
        assertTrue(inProject.getAsJsonObject("default").get("repositoryOption").getAsBoolean(), inProject::toString);
        assertFalse(tree("REPOSITORY_3").getAsJsonObject("data").get("repositoryOption").getAsBoolean());
    }

    @Test
    void projectTreeHoldsOnlyItsOwnModifiedRepositories() throws Exception {
        // After this run repository 3 is modified. The root tree lists it, but project 1's tree
        // must not.
        run(repositoryJob("REPOSITORY_3", "other", ""));
        assertTrue(tree("ROOT").toString().contains("\"id\":3"));

        JsonObject tree = tree("PROJECT_1");
        assertEquals(1, tree.getAsJsonObject("scope").get("id").getAsInt(), tree::toString);
        assertFalse(tree.toString().contains("\"id\":3"), tree::toString);
    }

    @Test
    void onlyTheNewestFourJobsOfAScopeAreKept() throws Exception {
        // Six runs on one scope, plus any left from earlier tests, must leave exactly four
        // completed entries, so the oldest are dropped.
        for (int i = 0; i < 6; i++) {
            run(repositoryJob("REPOSITORY_3", "c" + i, ""));
        }
        assertEquals(4, tree("REPOSITORY_3").getAsJsonArray("completed").size());
    }

    @Test
    void jobRunsAtItsTimeAndCanBeCancelledBefore() throws Exception {
        // The job is set a minute ahead, so it is still waiting when the cancel request arrives.
        long later = System.currentTimeMillis() + 60_000;
        FwHost.Answer waiting = host.schedule(repositoryJob("REPOSITORY_2", "late", ",\"timeToRun\":" + later));
        assertEquals("SCHEDULED", waiting.get("state"), waiting.body);
        FwHost.Answer cancelled = host.post("admin", REST + "cancel",
                "{\"request\":{\"scope\":\"REPOSITORY_2\",\"id\":" + waiting.get("id") + "}}");
        assertEquals("CANCELLED", cancelled.get("state"), cancelled.body);

        // The job is set one second ahead. A completion time not before that moment shows the job
        // waited for its time.
        long soon = System.currentTimeMillis() + 1_000;
        FwHost.Answer done = run(repositoryJob("REPOSITORY_2", "soon", ",\"timeToRun\":" + soon));
        assertTrue(done.json().getAsJsonObject().get("completionTime").getAsLong() >= soon);
    }

    @Test
    void jobStreamEndsWithTheJob() throws Exception {
        // The job is set far in the future, so the first tracked state is SCHEDULED and only the
        // cancel ends it.
        FwHost.Answer waiting = host.schedule(repositoryJob("REPOSITORY_2", "stream", ",\"timeToRun\":" + (System.currentTimeMillis() + 60_000)));
        String job = "{\"scope\":\"REPOSITORY_2\",\"id\":" + waiting.get("id") + "}";
        // Events come separated by |. After CANCELLED the stream must end, and read returning -1
        // checks that.
        try (InputStream stream = host.stream(REST + "track", "{\"settings\":{\"separator\":\"|\",\"longPollDuration\":20000},\"request\":" + job + "}")) {
            assertEquals("SCHEDULED", state(FwHost.next(stream)));
            host.post("admin", REST + "cancel", "{\"request\":" + job + "}");
            while (!"CANCELLED".equals(state(FwHost.next(stream)))) {
                // states on the way
            }
            assertEquals(-1, stream.read());
        }
    }

    @Test
    void treeStreamShowsTheHostsRenameOfItsRepository() throws Exception {
        // readAllBytes needs the stream to end, so the 3 s long poll bounds the wait. The last
        // |-separated tree is taken as the newest.
        try (InputStream stream = host.stream(REST + "track", "{\"settings\":{\"separator\":\"|\",\"longPollDuration\":3000},"
                + "\"request\":{\"scope\":\"REPOSITORY_2\"}}")) {
            assertEquals("lib", repositoryName(FwHost.next(stream)));
            // The host endpoint renames repository lib to library and answers 204.
            assertEquals(204, host.post(null, "/host/projects/PRJ/repos/lib?name=library", null).status);
            String[] next = new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\\|");
            assertEquals("library", repositoryName(next[next.length - 1]));
        }
    }

    private static String state(String job) {
        return JsonParser.parseString(job).getAsJsonObject().get("state").getAsString();
    }

    private static String repositoryName(String tree) {
        return JsonParser.parseString(tree).getAsJsonObject().getAsJsonObject("metadata")
                .getAsJsonObject("repository").get("name").getAsString();
    }

    @Test
    void higherRunLevelCancelsLowerJobsOfItsScopeAndBlocksNewOnes() throws Exception {
        // All three jobs are set a minute ahead, so none runs during the checks.
        String later = ",\"timeToRun\":" + (System.currentTimeMillis() + 60_000);
        FwHost.Answer otherScope = host.schedule(repositoryJob("REPOSITORY_2", "a", later));
        FwHost.Answer lower = host.schedule(repositoryJob("REPOSITORY_1", "b", later));
        // Run level 5 is above that of the lower job in the same scope, which is cancelled. The
        // job in repository 2 stays SCHEDULED.
        FwHost.Answer higher = host.schedule(repositoryJob("REPOSITORY_1", "c", later + ",\"runLevel\":5"));
        try {
            host.awaitJob("REPOSITORY_1", lower.get("id"), "CANCELLED");
            // A new job in REPOSITORY_1 is refused at once while the higher job waits.
            FwHost.Answer blocked = host.schedule(repositoryJob("REPOSITORY_1", "d", ""));
            assertEquals("ABORTED", blocked.get("state"), blocked.body);
            assertEquals("conflicting run level", blocked.get("message"));
            // stored as completed: with its completion time and scope state
            assertTrue(blocked.json().getAsJsonObject().get("completionTime").getAsLong() > 0, blocked.body);
            assertTrue(blocked.json().getAsJsonObject().has("scopeState"), blocked.body);
            assertEquals("SCHEDULED", host.snapshot("{\"scope\":\"REPOSITORY_2\",\"id\":" + otherScope.get("id") + "}").get("state"));
        } finally {
            // Waiting jobs are cancelled so later tests on the shared host are not blocked by the
            // higher run level. The scope name is rebuilt from the answer, for example id 1 gives
            // REPOSITORY_1.
            for (FwHost.Answer job : new FwHost.Answer[] {otherScope, higher}) {
                JsonObject scope = job.json().getAsJsonObject().getAsJsonObject("scope");
                host.post("admin", REST + "cancel", "{\"request\":{\"scope\":\"REPOSITORY_" + scope.get("id") + "\",\"id\":" + job.get("id") + "}}");
            }
        }
    }

    @Test
    void changedLogLevelBecomesTheDefaultLevel() throws Exception {
        // The Logback logger is used so its current level can be read.
        Logger logger = (Logger) LoggerFactory.getLogger("tmatesoft");
        String debug = "{\"config\":\"\",\"repositoryOption\":false,\"logLevel\":\"DEBUG\"}";
        run(job("REPOSITORY_1", debug, REPOSITORY_DEFAULTS, ""));
        // The level is polled rather than asserted once. Going back to the defaults must bring
        // INFO back.
        FwHost.await(() -> logger.getLevel() == Level.DEBUG);
        run(repositoryJob("REPOSITORY_1", "", ""));
        FwHost.await(() -> logger.getLevel() == Level.INFO);
    }

    @Test
    void jobOfUnknownNameFailsAndKeepsTheScopeState() throws Exception {
        // The project data has config lake, and its default is the same text with an empty config,
        // so project 2 becomes MODIFIED.
        String project = "{\"config\":\"lake\",\"projectOption\":false,\"logLevel\":\"INFO\",\"repositoryDefaults\":" + REPOSITORY_DEFAULTS + "}";
        run(job("PROJECT_2", project, project.replace("lake", ""), ""));
        // The job has an unknown name and no payload. It must fail with that message and leave
        // project 2 MODIFIED.
        FwHost.Answer scheduled = host.schedule("{\"scope\":\"PROJECT_2\",\"name\":\"unknown\"}");
        FwHost.Answer failed = host.awaitJob("PROJECT_2", scheduled.get("id"), "FAILED");
        assertEquals("unknown job 'unknown'", failed.get("message"));
        assertEquals("MODIFIED", tree("PROJECT_2").get("state").getAsString());
    }
}
