// Stands in for the Bitbucket host's SoyTemplateRenderer: hands on to Closure Templates (soy).
package stubs.host.service;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders a template of the {@code .soy} files of a plug-in's web-resource module, compiled with
 * Closure Templates on first use. The host hands in the {@code .soy} resource paths of each module
 * under its complete key ({@code <plug-in key>:<module key>}). As in the real host, a Java object
 * among the arguments reaches the template as the map of its getters ({@code getName()} and
 * {@code isPublic()} as {@code name} and {@code public}), an enum as its name, a collection as a
 * list.
 */
public class HostSoyTemplateRenderer implements SoyTemplateRenderer {

    private final ClassLoader classLoader;
    private final Map<String, List<String>> soyResources;
    private final Map<String, SoySauce> compiled = new ConcurrentHashMap<>();

    /**
     * @param classLoader  loads the plug-in's resources
     * @param soyResources the {@code .soy} resource paths of each web-resource module, by complete
     *                     module key
     */
    public HostSoyTemplateRenderer(@NotNull ClassLoader classLoader, @NotNull Map<String, List<String>> soyResources) {
        this.classLoader = classLoader;
        this.soyResources = new LinkedHashMap<>(soyResources);
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        SoySauce templates = compiled.computeIfAbsent(completeModuleKey, this::compile);
        Map<String, Object> arguments = new LinkedHashMap<>();
        data.forEach((name, value) -> arguments.put(name, toSoy(value)));
        try {
            SoySauce.WriteContinuation continuation = templates.renderTemplate(templateName)
                    .setData(arguments)
                    .renderHtml(appendable);
            while (!continuation.result().isDone()) {
                continuation = continuation.continueRender();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SoySauce compile(String completeModuleKey) {
        List<String> resources = soyResources.get(completeModuleKey);
        if (resources == null) {
            throw new IllegalArgumentException("no web-resource module " + completeModuleKey);
        }
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (String resource : resources) {
            URL url = classLoader.getResource(resource.startsWith("/") ? resource.substring(1) : resource);
            if (url == null) {
                throw new IllegalArgumentException("no resource " + resource + " of module " + completeModuleKey);
            }
            files.add(url, resource);
        }
        return files.build().compileTemplates();
    }

    /**
     * The value as soy takes it.
     */
    @Nullable
    private static Object toSoy(@Nullable Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long) {
            return value;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(toSoy(v)));
            return list;
        }
        return beanToMap(value);
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                Method getter = property.getReadMethod();
                if (getter == null || !getter.trySetAccessible()) {
                    continue;
                }
                map.put(property.getName(), toSoy(getter.invoke(bean)));
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
