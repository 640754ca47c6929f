// Stands in for the Bitbucket host: its event dispatch to the plug-in's @EventListener methods.
package stubs.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.event.api.EventListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Calls the {@link EventListener} methods of the registered objects whose one parameter takes the
 * published event, in the publishing thread. A listener's failure is logged and does not reach the
 * publisher or the other listeners.
 */
public class HostEvents {

    private static final Logger LOG = LoggerFactory.getLogger(HostEvents.class);

    private final List<Map.Entry<Object, Method>> listeners = new CopyOnWriteArrayList<>();

    public void register(@NotNull Object listener) {
        for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(listener))) {
            if (method.getParameterCount() == 1 && AnnotatedElementUtils.hasAnnotation(method, EventListener.class)) {
                ReflectionUtils.makeAccessible(method);
                listeners.add(Map.entry(listener, method));
            }
        }
    }

    /** Publishes the event (nothing for null). */
    public void publish(@Nullable Object event) {
        for (Map.Entry<Object, Method> listener : listeners) {
            if (listener.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.getValue().invoke(listener.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    LOG.error("listener {} failed on {}", listener.getValue(), event, e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
    }
}
