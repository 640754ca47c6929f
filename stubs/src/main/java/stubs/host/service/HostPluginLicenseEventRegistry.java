// Stands in for the Bitbucket host's PluginLicenseEventRegistry: keeps the registered listeners.
package stubs.host.service;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the objects registered for the plug-in's licence events. The stand-in host never changes
 * a licence, so it has no licence event to send them.
 */
public class HostPluginLicenseEventRegistry implements PluginLicenseEventRegistry {

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /**
     * The registered listeners, in the order of registration.
     */
    public List<Object> getListeners() {
        return new ArrayList<>(listeners);
    }
}
