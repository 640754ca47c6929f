/*
 * Checks FwDataKey values through several storage forms. FwStringDataLoader writes each key into a
 * flat string map under its name, with the fields of a nested object as dotted names, and reads
 * equal values back. Java serialization and JSON decoding both find keys by name, and FwDataKeySet
 * looks a name up across several key types. sample() supplies a shared FwData holding a level, a
 * string and a boolean.
 */
package org.tmatesoft.framework.scheduler.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.event.Level;
import org.tmatesoft.framework.app.data.FwAppDataKeys;
import org.tmatesoft.framework.bitbucket.data.FwBitbucketSystemRawDataProvider;
import org.tmatesoft.framework.scheduler.json.FwJsonCodec;
import org.tmatesoft.framework.scheduler.rest.FwRestConnectionSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FwDataKeyTest {

    /**
     * toString gives lower-case names and SPECIAL has a body, which makes it an anonymous
     * subclass. The tests use this to show that the loader writes name(), not toString, and types
     * values by the enum rather than by the constant's class.
     */
    enum Mode {
        PLAIN,
        SPECIAL {
            @Override
            boolean isSpecial() {
                return true;
            }
        };

        boolean isSpecial() {
            return false;
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    static class Proxy {
        private static final long serialVersionUID = 1L;
        String host = "localhost";
        Integer port = 80;
        Mode mode = Mode.PLAIN;
    }

    static class Rest {
        Proxy proxy = new Proxy();
    }

    /**
     * Its default SPECIAL has a body, so the default's getClass() is not Mode itself.
     */
    private static final FwDataKey<Mode> MODE = new FwDataKey<>("test.mode", Mode.SPECIAL);

    private static FwData sample() {
        FwData data = new FwData();
        data.put(FwCommonDataKeys.LOG_LEVEL, Level.DEBUG);
        data.put(FwAppDataKeys.CONFIG, "cfg");
        data.put(FwAppDataKeys.PROJECT_OPTION, false);
        return data;
    }

    @Test
    void stringLoaderStoresEachKeyUnderItsNameAsItsType() {
        FwData data = sample();
        data.put(FwCommonDataKeys.REST_CONNECTION_SETTINGS, new FwRestConnectionSettings());
        data.put(MODE, Mode.PLAIN);
        FwRawMapDataProvider<String> map = new FwRawMapDataProvider<>();
        FwStringDataLoader loader = new FwStringDataLoader(Collections.singletonList(map));
        for (FwDataKey<?> key : data.keys()) {
            save(loader, key, data);
        }

        Map<String, String> raw = map.map();
        assertEquals("DEBUG", raw.get("logLevel"));
        assertEquals("false", raw.get("projectOption"));
        assertEquals("cfg", raw.get("config"));
        // a key whose default is an enum constant with a body is still typed by its enum, and
        // written by its name, not by its toString
        assertEquals("PLAIN", raw.get("test.mode"));
        // The 120000 comes from the default of a new FwRestConnectionSettings, stored under the
        // key name plus a dotted field name.
        assertEquals("120000", raw.get("restConnectionSettings.longPollDuration"));

        // A second loader over a new provider holding the written map checks that every key reads
        // back a value equal to the one saved.
        FwStringDataLoader reader = new FwStringDataLoader(Collections.singletonList(new FwRawMapDataProvider<>(raw)));
        for (FwDataKey<?> key : data.keys()) {
            assertEquals(data.get(key), reader.loadData(key), key.getName());
        }

        // the system-property provider reads a value back under the name it writes it
        FwBitbucketSystemRawDataProvider system = new FwBitbucketSystemRawDataProvider("fw.test.");
        system.setData("config", "cfg");
        assertEquals("cfg", system.getData("config"));
        // Setting null removes the entry, so the next read gives null.
        system.setData("config", null);
        assertNull(system.getData("config"));
    }

    /**
     * A generic helper ties the key and the value to one type X, which the wildcard loop variable
     * cannot do by itself.
     */
    private static <X> void save(FwStringDataLoader loader, FwDataKey<X> key, FwData data) {
        loader.saveData(key, null, data.get(key));
    }

    @Test
    void stringLoaderKeepsDefaultsOfFieldsNotStoredAndRemovesFieldsSetToNull() {
        Rest rest = new Rest();
        rest.proxy.port = 8080;
        rest.proxy.mode = Mode.SPECIAL;
        FwDataKey<Rest> key = new FwDataKey<>("test.rest", rest);
        // The map holds only proxy.host, so loading takes the host from the map and keeps port
        // 8080 and mode SPECIAL from the key's default.
        FwRawMapDataProvider<String> map = new FwRawMapDataProvider<>(Map.of("test.rest.proxy.host", "proxy"));
        FwStringDataLoader loader = new FwStringDataLoader(Collections.singletonList(map));

        Rest read = loader.loadData(key);
        assertEquals("proxy", read.proxy.host);
        assertEquals(8080, read.proxy.port);
        assertEquals(Mode.SPECIAL, read.proxy.mode);

        Rest cleared = new Rest();
        cleared.proxy = null;
        // Saving an object whose proxy is null removes the stored "test.rest.proxy.host" entry and
        // leaves the map empty. The supplier prints the map if it is not empty.
        assertTrue(loader.saveData(key, read, cleared));
        assertTrue(map.map().isEmpty(), map.map()::toString);
    }

    @Test
    void keySetLooksANameUpInTheGivenTypesInOrder() {
        FwDataKeySet keys = new FwDataKeySet();
        IFwDataKeyType common = new IFwDataKeyType() {
        };
        keys.register(common, FwCommonDataKeys.LOG_LEVEL);
        // The first type given has nothing registered, so the lookup moves on to common, which
        // holds logLevel.
        assertEquals(FwCommonDataKeys.LOG_LEVEL, keys.getKey("logLevel", new IFwDataKeyType() {
        }, common));
    }

    @Test
    void serializedDataFindsItsKeysByName() throws Exception {
        FwData data = sample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        FwData read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (FwData) in.readObject();
        }
        // The copy read back equals the original and answers DEBUG for the original key object, so
        // keys are matched by name after deserialization.
        assertEquals(data, read);
        assertEquals(Level.DEBUG, read.get(FwCommonDataKeys.LOG_LEVEL));
    }

    @Test
    void jsonDataIsDecodedByTheNamedKeysType() {
        // Each name is decoded with the type of the key known by that name. "unknown" has no key,
        // so it is dropped rather than kept.
        FwData read = new FwJsonCodec<FwData>(null, null).readData(new StringReader(
                "{\"logLevel\":\"WARN\",\"projectOption\":false,\"test.mode\":\"PLAIN\",\"unknown\":1}"));
        assertEquals(Level.WARN, read.get(FwCommonDataKeys.LOG_LEVEL));
        assertEquals(false, read.get(FwAppDataKeys.PROJECT_OPTION));
        assertEquals(Mode.PLAIN, read.get(MODE));
        assertFalse(read.keys().stream().anyMatch(k -> k.getName().equals("unknown")));
    }
}
