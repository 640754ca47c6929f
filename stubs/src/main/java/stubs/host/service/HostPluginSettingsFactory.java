// Stands in for the Bitbucket host's PluginSettingsFactory: settings kept per key in memory.
package stubs.host.service;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the settings of each key for the life of the host. Like a stored setting, a value put is
 * copied in and a value read is a copy, so changing it changes nothing stored; a null value removes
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

    @SuppressWarnings("unchecked")
    private static Object copy(@Nullable Object value) {
        if (value instanceof Properties) {
            Properties copy = new Properties();
            copy.putAll((Properties) value);
            return copy;
        } else if (value instanceof Map) {
            return new LinkedHashMap<>((Map<Object, Object>) value);
        } else if (value instanceof List) {
            return new ArrayList<>((List<Object>) value);
        }
        return value;
    }
}
