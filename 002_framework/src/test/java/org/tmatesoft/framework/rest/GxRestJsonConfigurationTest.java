/*
 * Checks that GxJsonService, set up with the rig's TestJsonConfiguration, writes and reads the
 * framework's value types: scope and job ids, query sessions and settings sets. Each test either
 * writes a value and reads the text back for an equal value, or reads hand-written JSON and checks
 * what the configuration made of it.
 */
package org.tmatesoft.framework.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.query.GxQuery;
import org.tmatesoft.framework.query.GxQueryErrorStrategy;
import org.tmatesoft.framework.query.GxQuerySession;
import org.tmatesoft.framework.query.GxQuerySessionId;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxSettingsSet;

class GxRestJsonConfigurationTest {

    private final GxJsonService json = new GxJsonService();

    /**
     * The configuration is installed here, before any test calls write or read; JUnit makes a new
     * instance for each test by default, so each test gets a freshly set up service.
     */
    GxRestJsonConfigurationTest() {
        json.setConfigurations(Collections.singletonList(new GxRestTestRig.TestJsonConfiguration()));
    }

    /**
     * Collects the service's output in a StringBuilder and returns it as one string.
     */
    private String write(Object value) {
        StringBuilder out = new StringBuilder();
        json.write(value, out);
        return out.toString();
    }

    private <T> T read(String text, Class<T> type) {
        return json.read(new StringReader(text), type);
    }

    @Test
    void scopeAndJobIdRoundTrip() {
        // TestJsonConfiguration names scope type 'R' "REPOSITORY", which gives the expected text;
        // reading that text back must give an equal id.
        GxScopeId scope = GxScopeId.of('R', 7);
        assertEquals("{\"type\":\"REPOSITORY\",\"id\":7}", write(scope));
        assertEquals(scope, read(write(scope), GxScopeId.class));
        // An object with neither "type" nor "id" is expected to read as GxScopeId.UNKNOWN rather
        // than fail.
        assertEquals(GxScopeId.UNKNOWN, read("{\"name\":\"x\"}", GxScopeId.class));

        GxJobId jobId = GxJobId.random();
        assertEquals(jobId, read(write(jobId), GxJobId.class));
    }

    @Test
    void querySessionKeepsClientIdAndGivesQueriesTheSessionScope() {
        // "id" and "scope" are session fields; the other three entries are query candidates. "x"
        // has a type that getQueryType does not know, "echo" has no scope of its own and "r"
        // brings a GLOBAL scope.
        GxQuerySession session = read("{\"echo\":{\"onError\":\"continue\"},\"scope\":{\"type\":\"PROJECT\",\"id\":4},"
                + "\"x\":{\"type\":\"unknown\"},\"r\":{\"type\":\"echo\",\"scope\":{\"type\":\"GLOBAL\",\"id\":0}},\"id\":\"client-id\"}", GxQuerySession.class);

        assertEquals(GxQuerySessionId.of("client-id"), session.getSessionId());
        assertEquals(GxQuerySessionId.of("client-id"), read(write(session.getSessionId()), GxQuerySessionId.class));
        // Of "echo", "x" and "r", two count as queries; "x" is the one whose type returns null
        // from getQueryType.
        assertEquals(2, session.getQueries().size());
        GxQuery q = read("{\"type\":\"echo\",\"scope\":{\"type\":\"PROJECT\",\"id\":4}}", GxQuery.class);
        // q has the session's PROJECT 4 scope, so it matches the scope-less "echo" entry only; "r"
        // keeps its GLOBAL scope and does not match.
        assertEquals(Collections.singleton("echo"), session.getQueryNames(q));
        assertEquals(GxQueryErrorStrategy.CONTINUE, session.getErrorStrategy("echo"));
        // "r" sets no onError, and the test expects ABORT for it.
        assertEquals(GxQueryErrorStrategy.ABORT, session.getErrorStrategy("r"));
    }

    @Test
    void settingsSetJsonRoundTrip() {
        // The REPOSITORY entry has a "level" key besides "actual", while the PROJECT entry has
        // only "actual" and "default".
        GxSettingsSet set = read("{\"REPOSITORY\":{\"level\":1,\"actual\":{}},\"PROJECT\":{\"actual\":{\"a\":[1,\"b\"]},\"default\":{\"a\":null}}}", GxSettingsSet.class);

        String written = write(set);
        // The expected tree shows the whole REPOSITORY object kept as its actual settings and a
        // missing default written as {}. Comparing parsed trees makes key order irrelevant.
        assertEquals(JsonParser.parseString("{\"PROJECT\":{\"actual\":{\"a\":[1,\"b\"]},\"default\":{\"a\":null}},"
                + "\"REPOSITORY\":{\"actual\":{\"level\":1,\"actual\":{}},\"default\":{}}}"), JsonParser.parseString(written));
        assertEquals(set, read(written, GxSettingsSet.class));
        // Leaving out PROJECT's default {"a":null} must give an unequal set, so a default key with
        // a null value counts for equality.
        assertNotEquals(set, read("{\"PROJECT\":{\"actual\":{\"a\":[1,\"b\"]}}}", GxSettingsSet.class));
    }

}
