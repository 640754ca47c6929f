package org.tmatesoft.framework.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.framework.bitbucket.GxBitbucketTestRig.P3;
import static org.tmatesoft.framework.bitbucket.GxBitbucketTestRig.R7;
import static org.tmatesoft.framework.bitbucket.GxBitbucketTestRig.R8;
import static org.tmatesoft.framework.bitbucket.GxBitbucketTestRig.R9;

import ch.qos.logback.classic.Level;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.tmatesoft.framework.bitbucket.log.GxBitbucketLogService;
import org.tmatesoft.framework.bitbucket.settings.GxBitbucketSettingsQueryExecutor;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.query.GxQuery;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxConnectionSettings;
import org.tmatesoft.framework.settings.GxStandardSettingsKeys;
import org.tmatesoft.framework.settings.json.GxJsonSettings;
import org.tmatesoft.util.event.GxProgressMonitor;

class GxBitbucketSettingsTest {

    private final GxBitbucketTestRig rig = new GxBitbucketTestRig();

    @AfterEach
    void close() {
        rig.ao.close();
    }

    private void store(GxScopeId scope, char type, String json) {
        rig.settingsService.updateSettings(scope, type, new GxJsonSettings(JsonParser.parseString(json)), null);
    }

    /**
     * Runs "edit-settings" as the REST schedule request gives it.
     */
    private void edit(GxScopeId scope, String arguments) {
        String type = scope.getType() == 'R' ? "REPOSITORY" : "PROJECT";
        GxJobDescriptor descriptor = rig.jsonService.read(new StringReader("{\"name\":\"edit-settings\",\"track\":true,\"arguments\":" + arguments
                + ",\"scope\":{\"type\":\"" + type + "\",\"id\":" + scope.getId() + "}}"), GxJobDescriptor.class);
        assertTrue(rig.scheduleAndRun(descriptor, false).isSuccess());
    }

    private String query(GxBitbucketSettingsQueryExecutor executor, GxQuery query) {
        try (GxProgressMonitor monitor = rig.logService.createMonitor("query", GxScopeId.GLOBAL)) {
            Map<GxQuery, Object> snapshot = executor.executeQueries(monitor, query);
            StringBuilder json = new StringBuilder();
            rig.jsonService.write(snapshot.get(query), json);
            return json.toString();
        }
    }

    @Test
    void scopeSettingsOverlayDefaultsThenAncestorsFromTheTop() {
        store(GxScopeId.GLOBAL, 'R', "{\"logLevel\":\"ERROR\",\"limits\":{\"count\":2}}");
        edit(P3, "{\"REPOSITORY\":{\"actual\":{\"logLevel\":\"DEBUG\",\"limits\":{\"size\":5}}}}");
        store(R7, 'R', "{\"connectionSettings\":{\"isLongPollEnabled\":false}}");

        assertEquals(JsonParser.parseString("{\"logLevel\":\"DEBUG\",\"limits\":{\"size\":5,\"count\":2},"
                + "\"connectionSettings\":{\"longPollDuration\":1000,\"isLongPollEnabled\":false}}"),
                ((GxJsonSettings) rig.settingsService.loadSettings(R7)).getJson());
        GxConnectionSettings connection = rig.settingsService.getSetting(rig.settingsService.loadSettings(R7), GxStandardSettingsKeys.CONNECTION_SETTINGS);
        assertFalse(connection.isLongPollEnabled());
        assertEquals(5000, connection.getLongPollPingInterval());
        assertEquals(org.slf4j.event.Level.ERROR, rig.settingsService.getSetting(rig.settingsService.loadSettings(R9), GxStandardSettingsKeys.LOG_LEVEL));
        assertEquals(-1, rig.settingsService.getSetting(rig.settingsService.loadSettings(R8), GxStandardSettingsKeys.USER_ID));
    }

    @Test
    void settingsQueryShowsStoredAndInheritedHalvesAndFollowsEdits() {
        store(GxScopeId.GLOBAL, 'R', "{\"logLevel\":\"ERROR\"}");
        store(P3, 'R', "{\"limits\":{\"size\":5}}");
        GxBitbucketSettingsQueryExecutor executor = new GxBitbucketSettingsQueryExecutor(rig.scopeService, rig.scopeRunnerService, rig.settingsService);
        GxQuery project = rig.jsonService.read(new StringReader("{\"type\":\"settings\",\"scope\":{\"type\":\"PROJECT\",\"id\":3}}"), GxQuery.class);
        GxQuery otherRepository = rig.jsonService.read(new StringReader("{\"type\":\"settings\",\"scope\":{\"type\":\"REPOSITORY\",\"id\":9}}"), GxQuery.class);
        executor.register(project);
        executor.register(otherRepository);

        assertEquals(JsonParser.parseString("{\"PROJECT\":{\"actual\":{},\"default\":{}},\"REPOSITORY\":{\"actual\":{\"limits\":{\"size\":5}},"
                + "\"default\":{\"logLevel\":\"ERROR\",\"connectionSettings\":{\"longPollDuration\":1000},\"limits\":{\"size\":1,\"count\":1}}}}"),
                JsonParser.parseString(query(executor, project)));
        query(executor, otherRepository);

        edit(P3, "{\"PROJECT\":{\"x\":1}}");
        try (GxProgressMonitor monitor = rig.logService.createMonitor("query", GxScopeId.GLOBAL)) {
            assertTrue(executor.invalidate(rig.published.get(rig.published.size() - 1), monitor, project));
            assertFalse(executor.invalidate(rig.published.get(rig.published.size() - 1), monitor, otherRepository));
        }
        assertTrue(query(executor, project).startsWith("{\"PROJECT\":{\"actual\":{\"x\":1},\"default\":{}},\"REPOSITORY\":{\"actual\":{\"limits\""));
    }

    @Test
    void logLevelIsCachedPerScopeUntilItsSettingsChange() {
        GxBitbucketLogService logService = rig.logService;
        store(R7, 'R', "{\"logLevel\":\"DEBUG\"}");
        store(R8, 'R', "{\"logLevel\":\"DEBUG\"}");
        String r7 = Long.toString(R7.encoded());
        String r8 = Long.toString(R8.encoded());
        assertEquals(Level.DEBUG, logService.getLogLevel(r7));
        assertEquals(Level.DEBUG, logService.getLogLevel(r8));
        assertEquals(Level.INFO, logService.getLogLevel(null));

        edit(R7, "{\"REPOSITORY\":{\"logLevel\":\"ERROR\"}}");
        store(R8, 'R', "{\"logLevel\":\"ERROR\"}");
        assertEquals(Level.DEBUG, logService.getLogLevel(r7));

        logService.onMessage(GxBitbucketTestRig.message(rig.published.get(rig.published.size() - 1)));
        assertEquals(Level.ERROR, logService.getLogLevel(r7));
        assertEquals(Level.DEBUG, logService.getLogLevel(r8));
    }
}
