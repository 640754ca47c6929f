/*
 * Runs the plug-in named by KEY inside a Host built from the plug-in descriptor and the
 * fw-seed.json seed, started on port 0 so the system picks a free port, and gives tests an HTTP
 * client for it. Every call goes through request(), which targets localhost on the host's port,
 * and then through send(), which adds Basic authorization when a user is given. snapshot, schedule
 * and awaitJob build on get and post against the scheduler REST prefix, and await polls a
 * condition every 100 ms. When a licence manager is passed in, registerServices registers it as
 * the primary PluginLicenseManager bean.
 */
package org.tmatesoft.framework.app;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.springframework.context.support.GenericApplicationContext;

import stubs.host.Host;
import stubs.host.PluginDescriptor;
import stubs.host.Seed;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Fw plug-in in the stand-in host, started on a free port with the test seed, and a client of
 * its pages and REST end points. Given a licence manager, the host hands the plug-in that one.
 */
class FwHost extends Host implements AutoCloseable {

    static final String KEY = "org.tmatesoft.framework.app";
    /**
     * Ends with a slash, so endpoint names such as "track" and "schedule" are appended directly.
     */
    static final String REST = "/rest/tmatesoft/1.0/scheduler/";

    /**
     * A paid plug-in licence; the plug-in has it while {@code licensed} is true.
     */
    static class PaidLicenseManager implements PluginLicenseManager, PluginLicense {
        /**
         * Volatile, so a test thread can switch the licence off while server threads are reading
         * it in getLicense.
         */
        volatile boolean licensed = true;

        @Override
        public Option<PluginLicense> getLicense() {
            // Returns this object as the licence, so while licensed is true the plug-in sees a
            // licence that is always active, valid and error-free, and while it is false it sees
            // no licence at all.
            return licensed ? Option.some(this) : Option.none();
        }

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

    /**
     * Status code and raw body of one response. The body is parsed only when json or get is
     * called, so a body that is not JSON fails only at that point.
     */
    static class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        JsonElement json() {
            return JsonParser.parseString(body);
        }

        String get(String member) {
            // Throws if the body is not a JSON object. A missing member gives null from Gson's
            // get, so getAsString then throws a NullPointerException.
            return json().getAsJsonObject().get(member).getAsString();
        }
    }

    private final PluginLicenseManager licenseManager;
    private final HttpClient client = HttpClient.newHttpClient();

    FwHost(PluginLicenseManager licenseManager) throws Exception {
        super(PluginDescriptor.find(FwHost.class.getClassLoader(), KEY),
                Seed.read(Path.of(FwHost.class.getResource("/fw-seed.json").toURI())));
        // Assigned before start(0). A null manager leaves registerServices registering only what
        // the base Host registers.
        this.licenseManager = licenseManager;
        start(0);
    }

    @Override
    protected void registerServices(GenericApplicationContext context) {
        super.registerServices(context);
        if (licenseManager != null) {
            // Primary, so this manager wins over any other PluginLicenseManager bean in the
            // context when one is requested by type.
            context.registerBean(PluginLicenseManager.class, () -> licenseManager, d -> d.setPrimary(true));
        }
    }

    <T> T bean(Class<T> type) {
        return getContext().getBean(type);
    }

    Answer get(String user, String path) throws Exception {
        // A null user sends the request with no Authorization header.
        return send(user, request(path).GET());
    }

    Answer post(String user, String path, String json) throws Exception {
        return send(user, postRequest(path, json));
    }

    private HttpRequest.Builder postRequest(String path, String json) {
        // A null body is sent as an empty string, so every POST carries a body publisher and the
        // JSON content type.
        return request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json));
    }

    /** GET scheduler/track of the request. */
    Answer snapshot(String request) throws Exception {
        // The request JSON is URL-encoded as UTF-8, so its quotes, braces and colons reach the
        // server as the value of one query parameter.
        return get("admin", REST + "track?request=" + URLEncoder.encode(request, StandardCharsets.UTF_8));
    }

    /** POST scheduler/schedule of the job. */
    Answer schedule(String job) throws Exception {
        // job is inserted verbatim as the value of "request", so it must already be valid JSON;
        // schedule("{\"id\":1}") posts {"request":{"id":1}}.
        return post("admin", REST + "schedule", "{\"request\":" + job + "}");
    }

    /** Polls the job until it reaches the state. */
    Answer awaitJob(String scope, String id, String state) throws Exception {
        // A one-element array lets the lambda keep the last snapshot, so the caller gets the very
        // response whose state matched.
        Answer[] last = new Answer[1];
        await(() -> {
            try {
                // scope is quoted here but id is inserted unquoted, so id must be a JSON number or
                // an already quoted string; scope "global" with id 7 gives
                // {"scope":"global","id":7}.
                last[0] = snapshot("{\"scope\":\"" + scope + "\",\"id\":" + id + "}");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed request is rethrown
                // unchecked and ends the wait.
                throw new IllegalStateException(e);
            }
            return state.equals(last[0].get("state"));
        });
        return last[0];
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        await(20_000, condition);
    }

    static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so it is always evaluated at least
            // once. Running out of time fails through the assertion rather than returning.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** POST of the JSON as admin; the body is read while it comes. */
    InputStream stream(String path, String json) throws Exception {
        // ofInputStream hands back the body as soon as the headers arrive, so the caller reads
        // documents as the server writes them and must close the stream.
        return send("admin", postRequest(path, json), HttpResponse.BodyHandlers.ofInputStream()).body();
    }

    /** Reads the stream's next document, up to the separator '|'. */
    static String next(InputStream stream) throws IOException {
        StringBuilder document = new StringBuilder();
        // Each byte is cast straight to a char, so only single-byte text is read correctly. The
        // '|' is consumed and is not part of the result.
        for (int c = stream.read(); c != '|'; c = stream.read()) {
            // read returns -1 at the end of the stream, which fails the test and reports the text
            // read so far.
            assertTrue(c >= 0, "stream ended: " + document);
            document.append((char) c);
        }
        return document.toString();
    }

    private Answer send(String user, HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = send(user, request, HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    private <T> HttpResponse<T> send(String user, HttpRequest.Builder request, HttpResponse.BodyHandler<T> body) throws Exception {
        if (user != null) {
            // The header carries base64 of "user:", that is, the user name with an empty password.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), body);
    }

    /** A call that hangs fails after 30 s. */
    private HttpRequest.Builder request(String path) {
        // getPort is the port chosen by start(0).
        return HttpRequest.newBuilder(URI.create("http://localhost:" + getPort() + path)).timeout(Duration.ofSeconds(30));
    }

    @Override
    public void close() {
        // Lets a test stop the host through try-with-resources.
        stop();
    }
}
