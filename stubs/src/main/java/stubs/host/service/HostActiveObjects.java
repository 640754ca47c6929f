// Stands in for the Bitbucket host's ActiveObjects service: hands on to the real ActiveObjects EntityManager over in-memory HSQLDB.
package stubs.host.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;
import org.jetbrains.annotations.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plug-in's entity store: one in-memory HSQLDB database per instance, with upper-case
 * table and column names (a table is named {@code AO_<hash of the plug-in key>_<TABLE>}, a column
 * {@code SCOPE_ID} for {@code getScopeId()}). The host calls {@link #migrate} with the entities of
 * the plug-in's {@code <ao>} module before the plug-in starts, and {@link #close} when it stops.
 */
public class HostActiveObjects implements ActiveObjects, AutoCloseable {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager entityManager;

    public HostActiveObjects(@NotNull String pluginKey) {
        // The table prefix here is the low 24 bits of String.hashCode of the plug-in key, as six
        // upper-case hex digits; real ActiveObjects derives its six characters from an MD5 hash of
        // the plug-in key, so table names here differ from a real host's.
        String prefix = String.format(Locale.ROOT, "AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        String url = "jdbc:hsqldb:mem:ao" + DATABASES.incrementAndGet();
        this.entityManager = EntityManagerBuilder.url(url).username("SA").password("")
                .none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> prefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .sequenceNameConverter(new AtlassianSequenceNameConverter())
                .triggerNameConverter(new AtlassianTriggerNameConverter())
                .indexNameConverter(new AtlassianIndexNameConverter())
                .uniqueNameConverter(new AtlassianUniqueNameConverter())
                .build();
    }

    /**
     * Creates or updates the tables of the given entities.
     */
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        try {
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        try {
            entityManager.stream(type, callback);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        try {
            entityManager.stream(type, query, callback);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Drops the database.
     */
    @Override
    public void close() {
        try (Connection connection = entityManager.getProvider().getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            entityManager.getProvider().dispose();
        }
    }

    /**
     * Every SQL failure becomes an IllegalStateException here, whereas real ActiveObjects wraps it
     * in its own ActiveObjectsSqlException, so code that catches that type will not catch these.
     */
    private static RuntimeException failure(SQLException e) {
        return new IllegalStateException(e.getMessage(), e);
    }
}
