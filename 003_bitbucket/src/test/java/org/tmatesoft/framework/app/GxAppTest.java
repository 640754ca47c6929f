/*
 * Starts one Host for the whole class, loaded with the plug-in found by its package and a seed of
 * users, projects and repositories, then works it over HTTP and through beans from the host's
 * Spring context. A primary PluginLicenseManager bean reads the static license field on each call,
 * so a test can take the licence away and give it back. All tests share the host and its state
 * (logs, scope records, settings, locks), and some check work done at startup, such as the cleanup
 * job. Helpers build basic-auth requests, schedule jobs, read job records through the query
 * endpoint and poll with waitFor.
 */
package org.tmatesoft.framework.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestCreateRequest;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.scheduler.config.JobRunnerKey;
import stubs.host.service.HostSchedulerService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.support.GenericApplicationContext;
import org.tmatesoft.framework.bitbucket.app.GxBitbucketAppInfo;
import org.tmatesoft.framework.bitbucket.cmdline.GxBitbucketGitCommandFactory;
import org.tmatesoft.framework.bitbucket.log.GxBitbucketLogService;
import org.tmatesoft.framework.bitbucket.ref.GxPullRequestService;
import org.tmatesoft.framework.bitbucket.ref.GxRefService;
import org.tmatesoft.framework.bitbucket.repository.GxBitbucketRepositoryService;
import org.tmatesoft.framework.bitbucket.support.GxBitbucketSupportZipService;
import org.tmatesoft.framework.bitbucket.util.GxBitbucketUrl;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.scope.GxScopeRunnerService;
import org.tmatesoft.framework.settings.GxSettingsService;
import org.tmatesoft.framework.settings.json.GxJsonSettings;
import stubs.host.Host;
import stubs.host.PluginDescriptor;
import stubs.host.Seed;

/**
 * The Gx plug-in in the stand-in host, with a paid licence the test hands in (none for the
 * licence check): each job from the REST calls, pages, events and services the host joins.
 */
class GxAppTest {

    /**
     * Seed: user 1 "admin" with ADMIN, user 2 "user" with REPO_ADMIN on PRJ/app only; project ids
     * 1 (PRJ) and 2 (OTHER); repository ids 1 app, 2 lib and 4 old in PRJ, and 3 docs in OTHER.
     * Tests refer to these ids, e.g. R1 is app and P2 is OTHER.
     */
    private static final String SEED = "{\"users\":[{\"id\":1,\"name\":\"admin\",\"permissions\":[\"ADMIN\"]},"
            + "{\"id\":2,\"name\":\"user\",\"permissions\":[\"REPO_ADMIN:PRJ/app\"]}],"
            + "\"projects\":[{\"id\":1,\"key\":\"PRJ\",\"name\":\"Project\"},{\"id\":2,\"key\":\"OTHER\",\"name\":\"Other\"}],"
            + "\"repositories\":[{\"id\":1,\"project\":\"PRJ\",\"slug\":\"app\",\"name\":\"app\"},"
            + "{\"id\":2,\"project\":\"PRJ\",\"slug\":\"lib\",\"name\":\"lib\"},"
            + "{\"id\":3,\"project\":\"OTHER\",\"slug\":\"docs\",\"name\":\"docs\"},"
            + "{\"id\":4,\"project\":\"PRJ\",\"slug\":\"old\",\"name\":\"old\"}]}";
    private static final String GLOBAL = "{\"type\":\"GLOBAL\",\"id\":0}";

    /**
     * Volatile, since the host's request threads read it; null makes the licence manager return
     * Option.none().
     */
    private static volatile PluginLicense license = new PaidLicense();
    /**
     * Collects the lines GxBitbucketAppInfo logs at startup.
     */
    private static final ListAppender<ILoggingEvent> banner = new ListAppender<>();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Host host;

    /**
     * READY is the state the cleanup test stores on scopes and expects to find by name afterwards.
     */
    enum State { READY }

    /** A paid, valid licence of the plug-in. */
    static class PaidLicense implements PluginLicense {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public Option<LicenseError> getError() {
            return Option.none();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Started and attached before the host starts, so it sees the startup lines; non-additive
        // keeps these lines from the parent loggers.
        banner.start();
        Logger appInfoLogger = (Logger) LoggerFactory.getLogger(GxBitbucketAppInfo.class);
        appInfoLogger.addAppender(banner);
        appInfoLogger.setAdditive(false);
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, SEED);
        host = new Host(PluginDescriptor.find(GxAppTest.class.getClassLoader(), "org.tmatesoft.framework.bitbucket"),
                Seed.read(seed)) {
            @Override
            protected void registerServices(GenericApplicationContext context) {
                // The host's own services go in first; the bean added after them is primary, so it
                // is chosen over any other PluginLicenseManager.
                super.registerServices(context);
                // The inner lambda is the manager; it reads license on every call, so a change in
                // a test takes effect on the next request.
                context.registerBean("paidLicense", PluginLicenseManager.class,
                        () -> () -> license == null ? Option.none() : Option.some(license), d -> d.setPrimary(true));
            }
        };
        // Requests later take the port from host.getPort().
        host.start(0);
    }

    @AfterAll
    static void stop() {
        host.stop();
        // Stopping the host is expected to leave no appender on the "org.tmatesoft" logger.
        assertFalse(((Logger) LoggerFactory.getLogger("org.tmatesoft")).iteratorForAppenders().hasNext(), "stop detaches the plug-in's logs");
    }

    @Test
    void startLogsTheVersionsAndRunsTheCleanup() throws Exception {
        List<String> lines = banner.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // Six lines at startup, from "app version: " first to "core library version: " last.
        assertEquals(6, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("app version: ") && lines.get(5).startsWith("core library version: "), lines.toString());
        // The cleanup job ran at startup under the GLB:cleanup lock.
        assertTrue(readLog("tmatesoft/tmatesoft-jobs.log").contains("[GLB:cleanup] locked: GLB:cleanup"));
        assertNull(MDC.get("log"), "the startup cleanup's monitor is closed");
        // Exactly one scheduler job for the cleanup runner key.
        assertEquals(1, bean(HostSchedulerService.class).getJobsByJobRunnerKey(JobRunnerKey.of("org.tmatesoft.framework.bitbucket:cleanup")).size());
    }

    @Test
    void restAnswersNoLicenseWithoutOne() throws Exception {
        // No licence: the request still answers HTTP 200, since rest asserts that, and the error
        // code 510 sits in the body. finally gives the licence back for the tests that follow.
        license = null;
        try {
            JsonObject answer = rest("query", "{\"data\":{\"settings\":{}}}");
            assertEquals(510, answer.getAsJsonObject("error").get("errorCode").getAsInt());
        } finally {
            license = new PaidLicense();
        }
    }

    @Test
    void editSettingsStoresInheritedSettingsAndResetsLogLevels() throws Exception {
        GxBitbucketLogService logService = bean(GxBitbucketLogService.class);
        // Log levels are looked up by the encoded scope id of repository 1 as a decimal string.
        String app = Long.toString(GxScopeId.of('R', 1).encoded());
        assertEquals("INFO", logService.getLogLevel(app).toString());
        // Scheduled at PROJECT 1 with repository-level settings, so they apply to the project's
        // repositories rather than to one repository.
        String id = schedule("edit-settings", "{\"type\":\"PROJECT\",\"id\":1}", "{\"REPOSITORY\":{\"actual\":{\"logLevel\":\"DEBUG\"}}}");
        assertEquals("SUCCESS", waitFor(() -> jobRecord(id), r -> "SUCCESS".equals(r.get("status").getAsString())).get("status").getAsString());

        JsonObject settings = query("{\"scope\":{\"type\":\"REPOSITORY\",\"id\":1},\"settings\":{}}")
                .getAsJsonObject("settings").getAsJsonObject("data").getAsJsonObject("REPOSITORY");
        // Seen from repository 1, the project's repository-level settings show as defaults, with
        // nothing set on the repository itself.
        assertEquals("{}", settings.get("actual").toString());
        assertEquals("DEBUG", settings.getAsJsonObject("default").get("logLevel").getAsString());
        JsonObject project = query("{\"scope\":{\"type\":\"PROJECT\",\"id\":1},\"settings\":{}}").getAsJsonObject("settings").getAsJsonObject("data");
        assertEquals("{\"logLevel\":\"DEBUG\"}", project.getAsJsonObject("REPOSITORY").get("actual").toString());
        assertEquals("{}", project.getAsJsonObject("PROJECT").get("actual").toString());
        // The new level reaches the log service after the job, so the test polls for it.
        waitFor(() -> logService.getLogLevel(app).toString(), "DEBUG"::equals);
        assertTrue(readLog("tmatesoft/p_1/tmatesoft-jobs.log").contains("locked: P_1:settings"));

        // the host's logger at DEBUG logs every scope at TRACE, also one whose level is cached
        Logger hostLogger = (Logger) LoggerFactory.getLogger("com.atlassian.bitbucket");
        hostLogger.setLevel(ch.qos.logback.classic.Level.DEBUG);
        try {
            // While the host's logger sits at DEBUG, the expected level is TRACE even though DEBUG
            // is cached for this scope.
            assertEquals("TRACE", logService.getLogLevel(app).toString());
        } finally {
            // null makes the host logger inherit its level again, which should bring back the
            // stored DEBUG.
            hostLogger.setLevel(null);
        }
        assertEquals("DEBUG", logService.getLogLevel(app).toString());
    }

    @Test
    void longPollPushesTheJobAndTheSettingsAgainWhenTheJobChangesThem() throws Exception {
        // Holding the host lock GLB:settings keeps the edit-settings job at RUNNING until it is
        // released.
        Lock settingsLock = bean(LockService.class).getLock("GLB:settings");
        settingsLock.lock();
        Iterator<String> packets;
        try {
            String id = schedule("edit-settings", GLOBAL, "{\"GLOBAL\":{\"actual\":{\"marker\":1}}}");
            waitFor(() -> jobRecord(id), r -> "RUNNING".equals(r.get("status").getAsString()));
            // ofLines returns once the response starts; lines are read lazily and empty ones are
            // skipped, so each element is one packet.
            packets = client.send(request("POST", "admin", "/rest/tmatesoft/1.0/scheduler/query", "{\"header\":{\"longPollDuration\":3000},"
                    + "\"data\":{\"id\":\"long\",\"scope\":" + GLOBAL + ",\"settings\":{},\"job\":{\"id\":\"" + id + "\"}}}"),
                    HttpResponse.BodyHandlers.ofLines()).body().filter(line -> !line.isEmpty()).iterator();
            // The first packet is read while the lock is still held, which pins it to the
            // unchanged settings and RUNNING.
            assertEquals("{} RUNNING", snapshot(packets.next()));
        } finally {
            settingsLock.unlock();
        }
        String last = null;
        // Reads until the response ends; only the last packet matters.
        while (packets.hasNext()) {
            last = snapshot(packets.next());
        }
        assertEquals("{\"marker\":1} SUCCESS", last);
    }

    @Test
    void cancelWhileTheJobWaitsForItsLockFailsItOnceLocked() throws Exception {
        Lock settingsLock = bean(LockService.class).getLock("GLB:settings");
        settingsLock.lock();
        String id;
        try {
            // The marker value must never show up in the settings if the cancel works.
            id = schedule("edit-settings", GLOBAL, "{\"GLOBAL\":{\"actual\":{\"custom\":\"should-not-apply\"}}}");
            waitFor(() -> jobRecord(id), r -> "RUNNING".equals(r.get("status").getAsString()));
            JsonObject answer = rest("cancel", "{\"job\":{\"id\":\"" + id + "\",\"scope\":" + GLOBAL + "}}");
            assertEquals(id, answer.getAsJsonObject("data").get("id").getAsString());
            // The cancel is seen as a flag on the record while the job still waits for the lock.
            waitFor(() -> jobRecord(id), r -> r.get("isCancelling").getAsBoolean());
        } finally {
            settingsLock.unlock();
        }
        JsonObject failed = waitFor(() -> jobRecord(id), r -> !"RUNNING".equals(r.get("status").getAsString()));
        // Once the lock is free the job is expected to fail with "job cancelled"; the record is
        // the failure message.
        assertEquals("FAILED job cancelled", failed.get("status").getAsString() + " " + failed.get("message").getAsString().trim(), failed::toString);
        assertFalse(query("{\"scope\":" + GLOBAL + ",\"settings\":{}}").toString().contains("should-not-apply"));
    }

    @Test
    void cleanupFollowsDeletedAndMovedRepositoriesAndChecksTheRest() throws Exception {
        GxAppScopeService scopeService = bean(GxAppScopeService.class);
        GxScopeId old = GxScopeId.of('R', 4);
        GxScopeId docs = GxScopeId.of('R', 3);
        GxScopeId gone = GxScopeId.of('R', 99);
        // Repository 99 is not in the seed, so its record has nothing to follow.
        for (GxScopeId scope : List.of(old, docs, gone)) {
            scopeService.updateScopeState(scope, State.READY);
        }
        // docs is in OTHER, project id 2.
        assertEquals(GxScopeId.of('P', 2), scopeService.getScopeRecord(docs).getParentScope());

        // Host endpoints: delete old, and move docs to PRJ through the project parameter.
        assertEquals(204, send("DELETE", null, "/host/projects/PRJ/repos/old", null).statusCode());
        assertEquals(204, send("POST", null, "/host/projects/OTHER/repos/docs?project=PRJ", null).statusCode());
        // Both records change asynchronously after the host events, so the test polls for the
        // removed record and for the new parent P1.
        waitFor(() -> scopeService.getScopeRecord(old) == null, Boolean::booleanValue);
        waitFor(() -> scopeService.getScopeRecord(docs).getParentScope(), GxScopeId.of('P', 1)::equals);

        // The CHECK cleanup removes the record of the repository that does not exist and leaves
        // docs READY.
        String id = schedule("cleanup", GLOBAL, "{\"type\":\"CHECK\"}");
        waitFor(() -> jobRecord(id), r -> "SUCCESS".equals(r.get("status").getAsString()));
        assertNull(scopeService.getScopeRecord(gone));
        assertEquals(State.READY.name(), scopeService.getScopeRecord(docs).getState());
    }

    @Test
    void pagesAskForSignInAndPermission() throws Exception {
        HttpResponse<String> anonymous = send("GET", null, "/plugins/servlet/tmatesoft/projects/PRJ", null);
        assertEquals(302, anonymous.statusCode());
        // The redirect keeps the requested path, URL-encoded, in next.
        assertTrue(anonymous.headers().firstValue("Location").orElse("").endsWith("/login?next=%2Fplugins%2Fservlet%2Ftmatesoft%2Fprojects%2FPRJ"));
        assertTrue(page("admin", "", 200).contains("GLOBAL"));
        assertTrue(page("user", "/projects/PRJ/repos/app", 200).contains("Repository: app"));
        // user has rights on PRJ/app only, so the global, project and log pages answer 403.
        page("user", "", 403);
        page("user", "/projects/PRJ", 403);
        page("user", "/logs", 403);
        // The project is written into an HTML attribute as escaped JSON starting with its key and
        // id.
        assertTrue(page("admin", "/projects/PRJ", 200).contains("data-project=\"{&quot;key&quot;:&quot;PRJ&quot;,&quot;id&quot;:1,"));
        page("admin", "/projects/PRJ/repos/none", 404);
        page("admin", "/projects/NONE", 404);
        assertTrue(page("admin", "/logs", 200).contains("logs/storage.dump"));
        assertTrue(page("admin", "/logs/storage.dump", 200).contains("=== SCOPES ==="));
        assertTrue(page("admin", "/logs/tmatesoft/tmatesoft-jobs.log", 200).contains("unlocked: GLB:cleanup"));
        page("admin", "/logs/none.log", 404);

        // Closing the stream finishes the zip named "diag" for repository 1 before the page serves
        // it.
        try (OutputStream zip = bean(GxBitbucketSupportZipService.class).writeSupportZip(GxScopeId.of('R', 1), "diag")) {
            zip.write("zip bytes".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("zip bytes", page("user", "/projects/PRJ/repos/app?supportZip=diag", 200));
        // Only the zip name that was written is served; any other name gives 404.
        page("user", "/projects/PRJ/repos/app?supportZip=other", 404);
        // writing, pruning and listing the zips leave no folder of them open
        Path zips = bean(GxBitbucketSupportZipService.class).getSupportZipsHome().toRealPath();
        try (Stream<Path> files = Files.list(Path.of("/proc/self/fd"))) {
            // Each entry of /proc/self/fd links to a file this process has open; an unreadable
            // link is kept as the fd path itself, which never lies under the zip folder.
            assertEquals(List.of(), files.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd);
                } catch (Exception e) {
                    return fd;
                }
            }).filter(file -> file.startsWith(zips)).collect(Collectors.toList()));
        }
    }

    @Test
    void gitCommandsRefsAndPullRequestsWorkOnTheRepositoryFolder() throws Exception {
        Repository app = bean(RepositoryService.class).getById(1);
        // Writes the blob from stdin and prints its hash, which feeds the tree line, then the
        // commit.
        String blob = git("hash-object -w --stdin", "text");
        // mktree reads lines of mode, type, hash, a tab and the file name.
        String tree = git("mktree", "100644 blob " + blob + "\tREADME\n");
        String commit = git("commit-tree " + tree + " -m init", "");
        // Points HEAD at the new commit so the ref service can resolve it.
        git("update-ref HEAD " + commit, "");

        // A null ref id resolves HEAD.
        Ref head = bean(GxRefService.class).resolveRef(app, null);
        assertEquals(commit, head.getLatestCommit());
        assertEquals(commit, bean(GxRefService.class).resolveRef(app, head.getId()).getLatestCommit());
        // The repository folder is repositories/<id> under the host's data directory; real paths
        // make symbolic links irrelevant.
        assertEquals(bean(StorageService.class).getDataDir().resolve("repositories/1").toRealPath(),
                bean(GxBitbucketRepositoryService.class).getRepositoryDirectory(app).toPath().toRealPath());

        GxPullRequestService pullRequests = bean(GxPullRequestService.class);
        PullRequest created = pullRequests.create(new PullRequestCreateRequest.Builder()
                .fromRepository(app).fromRefId("refs/heads/topic").toRepository(app).toRefId(head.getId()).build());
        assertEquals(created.getId(), pullRequests.getPullRequestId(app, "refs/heads/topic", head.getId()));
        // Swapping source and target finds no pull request, and -1 is the expected answer.
        assertEquals(-1, pullRequests.getPullRequestId(app, head.getId(), "refs/heads/topic"));
    }

    @Test
    void scopeTasksRunAsTheConfiguredUser() {
        GxScopeRunnerService runner = bean(GxScopeRunnerService.class);
        AuthenticationContext authentication = bean(AuthenticationContext.class);
        GxScopeId lib = GxScopeId.of('R', 2);
        // With no user configured for the scope, the task runs without a current user, which
        // prints as "null".
        assertEquals("null:lib", runner.runForScope(lib, Repository.class, r -> authentication.getCurrentUser() + ":" + r.getSlug()));
        // Setting userId 2 at repository 2 makes later tasks for that scope run as user 2.
        bean(GxSettingsService.class).updateSettings(lib, 'R', new GxJsonSettings(JsonParser.parseString("{\"userId\":2}")), null);
        assertEquals("2:lib", runner.runForScope(lib, Repository.class, r -> authentication.getCurrentUser().getId() + ":" + r.getSlug()));
    }

    private static String git(String command, String input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The command is split on single spaces, so no argument may contain one ("init" is a
        // single word). The author and committer variables give commit-tree the identity it needs.
        int exitCode = bean(GxBitbucketGitCommandFactory.class).createGitCommand(GxBitbucketUrl.fromId(1))
                .command(command.split(" "))
                .environment("GIT_AUTHOR_NAME", "a").environment("GIT_AUTHOR_EMAIL", "a@localhost")
                .environment("GIT_COMMITTER_NAME", "a").environment("GIT_COMMITTER_EMAIL", "a@localhost")
                .start(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), out, err)
                .waitFor();
        // stderr becomes the failure message on a non-zero exit.
        assertEquals(0, exitCode, err.toString());
        // Trimmed stdout, e.g. an object hash without its newline.
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    /**
     * The global actual settings and the job's status in a snapshot packet.
     */
    private static String snapshot(String packet) {
        // Returns e.g. "{} RUNNING": the global actual settings as JSON, a space and the job's
        // status.
        JsonObject snapshot = JsonParser.parseString(packet).getAsJsonObject();
        return snapshot.getAsJsonObject("settings").getAsJsonObject("data").getAsJsonObject("GLOBAL").get("actual") + " "
                + snapshot.getAsJsonObject("job").getAsJsonObject("data").get("status").getAsString();
    }

    private static String page(String user, String path, int status) throws Exception {
        HttpResponse<String> response = send("GET", user, "/plugins/servlet/tmatesoft" + path, null);
        // The path is the failure message.
        assertEquals(status, response.statusCode(), path);
        return response.body();
    }

    private static String schedule(String name, String scope, String arguments) throws Exception {
        // Every job is tracked; arguments are left out when null.
        JsonObject answer = rest("schedule", "{\"job\":{\"name\":\"" + name + "\",\"scope\":" + scope + ",\"track\":true"
                + (arguments != null ? ",\"arguments\":" + arguments : "") + "}}");
        return answer.getAsJsonObject("data").get("id").getAsString();
    }

    private static JsonObject jobRecord(String id) throws Exception {
        // onError "continue" keeps a query error for the job from aborting the request; a reply
        // without data returns null, which waitFor treats as not yet there.
        JsonObject job = query("{\"scope\":" + GLOBAL + ",\"job\":{\"id\":\"" + id + "\",\"onError\":\"continue\"}}").getAsJsonObject("job");
        return job.has("data") ? job.getAsJsonObject("data") : null;
    }

    private static JsonObject query(String data) throws Exception {
        // Long polling off, so the reply is one snapshot.
        return rest("query", "{\"header\":{\"isLongPollEnabled\":false},\"data\":" + data + "}");
    }

    private static JsonObject rest(String endpoint, String json) throws Exception {
        HttpResponse<String> response = send("POST", "admin", "/rest/tmatesoft/1.0/scheduler/" + endpoint, json);
        // Errors too come back with HTTP 200, in the body.
        assertEquals(200, response.statusCode());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static HttpResponse<String> send(String method, String user, String path, String json) throws Exception {
        return client.send(request(method, user, path, json), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest request(String method, String user, String path, String json) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            // Basic auth with an empty password, e.g. "admin:"; a null user sends no header and
            // stays anonymous.
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return builder.build();
    }

    private static String readLog(String name) throws Exception {
        // Log files sit under the log folder of the host's home directory.
        return Files.readString(bean(StorageService.class).getHomeDir().resolve("log").resolve(name));
    }

    private static <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    /**
     * Polls every 50 ms for up to 10 s; a null value or a failing predicate means keep waiting. An
     * exception from the supplier ends the wait at once, and a timeout fails with the last value
     * seen.
     */
    private static <T> T waitFor(ThrowingSupplier<T> value, Predicate<T> done) throws Exception {
        T last = null;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            last = value.get();
            if (last != null && done.test(last)) {
                return last;
            }
        }
        throw new AssertionError("no result in time, last: " + last);
    }

    /**
     * Lets suppliers throw the checked exceptions of the HTTP helpers.
     */
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }
}
