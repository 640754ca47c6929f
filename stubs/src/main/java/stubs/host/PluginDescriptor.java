// Stands in for the Bitbucket host: the plug-in as it reads it from its descriptor (Plugin).
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The plug-in descriptor ({@code atlassian-plugin.xml}) as the host reads it. Other files of the
 * plug-in (its Spring context, its web-resources) are found beside it.
 */
public class PluginDescriptor implements Plugin {

    public static final String FILE = "atlassian-plugin.xml";

    public record Servlet(String key, String className, List<String> urlPatterns) {}

    public record Rest(String key, String path, String version, List<String> packages) {}

    private final URL root;
    private final String key;
    private final String name;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> aoEntities = new ArrayList<>();
    private final List<Servlet> servlets = new ArrayList<>();
    private final List<Rest> rests = new ArrayList<>();
    private final Map<String, List<String>> webResources = new LinkedHashMap<>();

    /**
     * The descriptor of the plug-in with the given key among those on the class path, or the first
     * one when the key is null.
     */
    @NotNull
    public static PluginDescriptor find(@NotNull ClassLoader loader, @Nullable String key) throws Exception {
        for (Enumeration<URL> urls = loader.getResources(FILE); urls.hasMoreElements(); ) {
            PluginDescriptor descriptor = new PluginDescriptor(urls.nextElement());
            if (key == null || key.equals(descriptor.getKey())) {
                return descriptor;
            }
        }
        throw new IOException("no " + FILE + (key == null ? "" : " with key " + key) + " on the class path");
    }

    public PluginDescriptor(@NotNull URL url) throws Exception {
        root = new URL(url, ".");
        Element plugin;
        try (InputStream in = url.openStream()) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        key = plugin.getAttribute("key");
        name = plugin.getAttribute("name");
        // Only the param children of plugin-info are read, so getPluginInformation carries only
        // those parameters; the real plugin framework also takes the version, vendor and
        // description from plugin-info, and those are left out here.
        for (Element param : children(first(plugin, "plugin-info"), "param")) {
            params.put(param.getAttribute("name"), text(param));
        }
        for (Element ao : children(plugin, "ao")) {
            children(ao, "entity").forEach(e -> aoEntities.add(text(e)));
        }
        for (Element servlet : children(plugin, "servlet")) {
            servlets.add(new Servlet(servlet.getAttribute("key"), servlet.getAttribute("class"),
                    children(servlet, "url-pattern").stream().map(PluginDescriptor::text).toList()));
        }
        for (Element rest : children(plugin, "rest")) {
            rests.add(new Rest(rest.getAttribute("key"), rest.getAttribute("path"), rest.getAttribute("version"),
                    children(rest, "package").stream().map(PluginDescriptor::text).toList()));
        }
        for (Element webResource : children(plugin, "web-resource")) {
            webResources.put(webResource.getAttribute("key"),
                    children(webResource, "resource").stream().map(r -> r.getAttribute("location")).toList());
        }
    }

    /**
     * A file of the plug-in, by its location relative to the plug-in's root (where the descriptor is).
     */
    @NotNull
    public URL getResource(@NotNull String location) throws IOException {
        return new URL(root, location.startsWith("/") ? location.substring(1) : location);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return new PluginInformation(params);
    }

    /** The entity class names of the {@code <ao>} modules. */
    public List<String> getAoEntities() {
        return Collections.unmodifiableList(aoEntities);
    }

    public List<Servlet> getServlets() {
        return Collections.unmodifiableList(servlets);
    }

    public List<Rest> getRests() {
        return Collections.unmodifiableList(rests);
    }

    /** The resource locations of each {@code <web-resource>} module, by module key. */
    public Map<String, List<String>> getWebResources() {
        return Collections.unmodifiableMap(webResources);
    }

    private static List<Element> children(@Nullable Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent == null ? null : parent.getChildNodes();
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    @Nullable
    private static Element first(Element parent, String tag) {
        List<Element> elements = children(parent, tag);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static String text(@Nullable Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }
}
