// Stands in for the Bitbucket host's TopicService: delivers each message to every subscriber asynchronously.
package stubs.host.service;

import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One topic per name (the settings of its first use hold). A published message reaches every
 * subscriber of the topic, the publisher's own node included, in another thread; each subscriber
 * gets the messages one at a time in the order they were published, and a failing subscriber does
 * not stop the others. On a topic that dedupes pending messages, a message equal to one still
 * waiting for a subscriber is not queued again for it.
 */
public class HostTopicService implements TopicService, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(HostTopicService.class);

    private final Map<String, HostTopic<?>> topics = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(HostSchedulerService.threads("topic"));

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> Topic<T> getTopic(String name, TopicSettings<T> settings) {
        return (Topic<T>) topics.computeIfAbsent(name, n -> new HostTopic<>(n, settings.isDedupePendingMessages()));
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    private class HostTopic<T extends Serializable> implements Topic<T> {

        private final String name;
        private final boolean dedupe;
        private final Map<String, Subscription<T>> subscriptions = new ConcurrentHashMap<>();

        HostTopic(String name, boolean dedupe) {
            this.name = name;
            this.dedupe = dedupe;
        }

        @Override
        public void publish(T message) {
            subscriptions.values().forEach(subscription -> subscription.offer(message));
        }

        @Override
        public String subscribe(TopicListener<T> listener) {
            String id = UUID.randomUUID().toString();
            subscriptions.put(id, new Subscription<>(name, listener, dedupe));
            return id;
        }

        @Override
        public void unsubscribe(String subscriptionId) {
            subscriptions.remove(subscriptionId);
        }
    }

    private class Subscription<T extends Serializable> {

        private final String topic;
        private final TopicListener<T> listener;
        private final boolean dedupe;
        private final Queue<T> pending = new ArrayDeque<>();
        private boolean delivering;

        Subscription(String topic, TopicListener<T> listener, boolean dedupe) {
            this.topic = topic;
            this.listener = listener;
            this.dedupe = dedupe;
        }

        synchronized void offer(T message) {
            if (dedupe && pending.contains(message)) {
                return;
            }
            pending.add(message);
            if (!delivering) {
                delivering = true;
                executor.execute(this::deliver);
            }
        }

        private void deliver() {
            while (true) {
                T message;
                synchronized (this) {
                    message = pending.poll();
                    if (message == null) {
                        delivering = false;
                        return;
                    }
                }
                MessageEvent<T> event = () -> message;
                try {
                    listener.onMessage(event);
                } catch (Throwable th) {
                    LOG.error("subscriber of topic {} failed on {}", topic, message, th);
                }
            }
        }
    }
}
