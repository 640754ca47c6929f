// Stands in for the Bitbucket host's PluginSettingsFactory: settings kept per key in memory.
package stubs.host.service;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the settings of each key (strings and maps of them) for the life of the host. Like a stored
 * setting, a map put is copied in and a map read is a copy, so changing it changes nothing stored; a null value removes
 * the setting.
 */
public class HostPluginSettingsFactory implements PluginSettingsFactory {

    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createSettingsForKey(String key) {
        Map<String, Object> values = settings.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        return new PluginSettings() {
            @Override
            public Object get(String name) {
                return copy(values.get(name));
            }

            @Override
            public Object put(String name, @Nullable Object value) {
                return value == null ? values.remove(name) : values.put(name, copy(value));
            }

            @Override
            public Object remove(String name) {
                return values.remove(name);
            }
        };
    }

    private static Object copy(@Nullable Object value) {
        return value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value;
    }
}
