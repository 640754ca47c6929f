/*
 * Teaches Gson to read and write the framework's job, scope, settings, query session and throwable
 * types, acting both as the JSON configuration hook and as the type adapter factory it registers.
 * Subclasses supply four lookups that map job names to argument classes, query type names to query
 * classes, and scope types to and from their names; the adapters use these to pick concrete
 * classes while parsing. Every adapter is wrapped with nullSafe, and types the factory does not
 * recognise fall through to Gson's other adapters. Query sessions serialize as null and throwables
 * read back as null.
 */
package org.tmatesoft.framework.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.framework.job.GxJobDescriptor;
import org.tmatesoft.framework.job.GxJobEmptyArguments;
import org.tmatesoft.framework.job.GxJobId;
import org.tmatesoft.framework.json.GxJsonConfiguration;
import org.tmatesoft.framework.json.GxJsonUtil;
import org.tmatesoft.framework.query.GxQuery;
import org.tmatesoft.framework.query.GxQueryErrorStrategy;
import org.tmatesoft.framework.query.GxQuerySession;
import org.tmatesoft.framework.query.GxQuerySessionId;
import org.tmatesoft.framework.scope.GxScopeId;
import org.tmatesoft.framework.settings.GxSettings;
import org.tmatesoft.framework.settings.GxSettingsSet;
import org.tmatesoft.framework.settings.json.GxJsonSettings;

public abstract class GxRestJsonConfiguration implements GxJsonConfiguration, TypeAdapterFactory {

    protected GxRestJsonConfiguration() {
    }

    /**
     * Returns the arguments class for a job name; null leaves the parsed descriptor without
     * arguments, and GxJobEmptyArguments.class yields its shared instance instead of a parse.
     */
    protected abstract Class<? extends Serializable> getJobArgumentsType(String jobName);

    /**
     * Returns the query class for a type name; null makes QuerySessionAdapter skip that query.
     */
    protected abstract Class<? extends GxQuery> getQueryType(String type);

    /**
     * Gives the name written in place of a numeric scope type by the scope and settings set
     * adapters; getScopeType maps such names back when reading.
     */
    protected abstract String getScopeTypeName(int scopeType);

    protected abstract int getScopeType(@NotNull String scopeName);

    @Override
    public GsonBuilder configureGson(GsonBuilder builder) {
        // serializeNulls keeps null fields in the output instead of omitting them.
        return builder.serializeNulls()
                .registerTypeAdapterFactory(this);
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Matching uses isAssignableFrom, so subclasses of each framework type get the same
        // adapter, and the first check that fits decides.
        Class<?> rawType = type.getRawType();
        if (GxJobId.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new JobIdAdapter().nullSafe();
        }
        if (GxScopeId.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new ScopeIdAdapter(this::getScopeType, this::getScopeTypeName).nullSafe();
        }
        if (GxQuerySessionId.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new QuerySessionIdAdapter().nullSafe();
        }
        if (GxJobDescriptor.class.isAssignableFrom(rawType)) {
            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
            // without it; getAdapter here would return this factory's adapter again and writing
            // would recurse.
            TypeToken<GxJobDescriptor> delegateType = new TypeToken<GxJobDescriptor>() {
            };
            TypeAdapter<GxJobDescriptor> delegate = gson.getDelegateAdapter(this, delegateType);
            return (TypeAdapter<T>) new JobDescriptorAdapter(this::getJobArgumentsType, delegate, gson).nullSafe();
        }
        if (GxSettings.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SettingsAdapter(gson).nullSafe();
        }
        if (GxSettingsSet.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SettingsSetAdapter(this::getScopeType, this::getScopeTypeName, gson).nullSafe();
        }
        if (GxQuerySession.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new QuerySessionAdapter(this::getQueryType, gson).nullSafe();
        }
        if (Throwable.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new ThrowableAdapter().nullSafe();
        }
        // Null tells Gson this factory does not handle the type.
        return null;
    }

    private static class JobIdAdapter extends TypeAdapter<GxJobId> {
        @Override
        public void write(JsonWriter out, GxJobId value) throws IOException {
            // A job id is written as its string form and read back through GxJobId.of.
            out.value(value.toString());
        }

        @Override
        public GxJobId read(JsonReader in) throws IOException {
            return GxJobId.of(in.nextString());
        }
    }

    private static class ScopeIdAdapter extends TypeAdapter<GxScopeId> {

        private final Function<String, Integer> scopeNameToType;
        private final Function<Integer, String> scopeTypeToName;

        private ScopeIdAdapter(Function<String, Integer> scopeNameToType,
                               Function<Integer, String> scopeTypeToName) {
            this.scopeNameToType = scopeNameToType;
            this.scopeTypeToName = scopeTypeToName;
        }

        @Override
        public void write(JsonWriter out, GxScopeId value) throws IOException {
            // Writes an object with a type name and a numeric id; for example, a scope type whose
            // name is x with id 5 gives {"type":"x","id":5}.
            out.beginObject();
            out.name("type");
            out.value(scopeTypeToName.apply(value.getType()));
            out.name("id");
            out.value(value.getId());
            out.endObject();
        }

        @Override
        public GxScopeId read(JsonReader in) throws IOException {
            // Missing fields keep these defaults, id 0 and the UNKNOWN scope type; unknown fields
            // are skipped, and field order does not matter.
            int id = 0;
            int type = GxScopeId.UNKNOWN.getType();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if ("type".equals(name)) {
                    type = scopeNameToType.apply(in.nextString());
                } else if ("id".equals(name)) {
                    id = in.nextInt();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return GxScopeId.of(type, id);
        }
    }

    private static class JobDescriptorAdapter extends TypeAdapter<GxJobDescriptor> {
        private final TypeAdapter<GxJobDescriptor> delegate;
        private final Gson gson;
        private final Function<String, Class<? extends Serializable>> jobTypeProvider;

        public JobDescriptorAdapter(Function<String, Class<? extends Serializable>> jobTypeProvider,
                                    TypeAdapter<GxJobDescriptor> delegate,
                                    Gson gson) {
            this.jobTypeProvider = jobTypeProvider;
            this.delegate = delegate;
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, GxJobDescriptor value) throws IOException {
            // Writing goes to the delegate unchanged; only reading needs custom handling for
            // arguments.
            delegate.write(out, value);
        }

        @Override
        public GxJobDescriptor read(JsonReader in) throws IOException {
            GxJobDescriptor.Builder builder = GxJobDescriptor.builder();

            // Arguments are kept as raw JSON text because their class depends on the job name,
            // which may come after them in the object.
            StringBuilder rawArguments = new StringBuilder();
            String jobName = null;

            in.beginObject();
            for (; in.peek() == JsonToken.NAME; ) {
                String name = in.nextName();
                // Both uuid and id are accepted for the job id; if both appear, the later one
                // wins.
                if ("uuid".equals(name) || "id".equals(name)) {
                    builder.setId(gson.getAdapter(GxJobId.class).read(in));
                } else if ("scope".equals(name)) {
                    builder.setScope(gson.getAdapter(GxScopeId.class).read(in));
                } else if ("user".equals(name)) {
                    builder.setUserId(in.nextInt());
                } else if ("track".equals(name)) {
                    builder.setTrack(in.nextBoolean());
                } else if ("name".equals(name)) {
                    jobName = in.nextString();
                    builder.setName(jobName);
                } else if ("arguments".equals(name)) {
                    GxJsonUtil.readRawJson(in, rawArguments, 0);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();

            // Arguments are parsed only when both a name and a non-empty arguments value were
            // seen; otherwise setArguments is never called.
            if (jobName != null && rawArguments.length() > 0) {
                Class<? extends Serializable> argumentsType = jobTypeProvider.apply(jobName);
                if (argumentsType == GxJobEmptyArguments.class) {
                    builder.setArguments(GxJobEmptyArguments.INSTANCE);
                } else if (argumentsType != null) {
                    Serializable arguments = gson.fromJson(rawArguments.toString(), argumentsType);
                    builder.setArguments(arguments);
                }
            }

            return builder.build();
        }
    }

    private static class SettingsAdapter extends TypeAdapter<GxSettings> {

        private final Gson gson;

        private SettingsAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, GxSettings value) {
            // Only GxJsonSettings values are written, as their JSON tree.
            if (value instanceof GxJsonSettings) {
                JsonElement json = ((GxJsonSettings) value).getJson();
                gson.toJson(json, out);
            }
        }

        @Override
        public GxSettings read(JsonReader in) {
            // Any JSON value, object or not, is wrapped as GxJsonSettings.
            JsonElement json = gson.fromJson(in, JsonElement.class);
            return new GxJsonSettings(json);
        }
    }

    private static class SettingsSetAdapter extends TypeAdapter<GxSettingsSet> {

        private final Gson gson;
        private final Function<String, Integer> scopeNameToType;
        private final Function<Integer, String> scopeTypeToName;

        private SettingsSetAdapter(Function<String, Integer> scopeNameToType,
                                   Function<Integer, String> scopeTypeToName,
                                   Gson gson) {
            this.gson = gson;
            this.scopeNameToType = scopeNameToType;
            this.scopeTypeToName = scopeTypeToName;
        }

        @Override
        public void write(JsonWriter out, GxSettingsSet value) throws IOException {
            // Produces one member per scope type, keyed by its name, each holding actual and
            // default settings.
            out.beginObject();
            try {
                // forEach takes a function from scope type to a consumer of the actual and default
                // settings; IOException can't leave the lambda, so it is wrapped in
                // UncheckedIOException, and the outer catch turns whatever is thrown back into
                // IOException.
                value.forEach(t -> (a, d) -> {
                    try {
                        out.name(scopeTypeToName.apply(t));
                        out.beginObject();
                        out.name("actual");
                        gson.getAdapter(GxSettings.class).write(out, a);
                        out.name("default");
                        gson.getAdapter(GxSettings.class).write(out, d);
                        out.endObject();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (Throwable th) {
                throw new IOException(th);
            }
            out.endObject();
        }

        @Override
        public GxSettingsSet read(JsonReader in) throws IOException {
            GxSettingsSet set = new GxSettingsSet();

            in.beginObject();
            while (in.hasNext()) {
                String typeName = in.nextName();
                // Each member name is a scope type name, mapped back to its numeric type.
                int type = scopeNameToType.apply(typeName);

                // Both start as empty objects, so a non-object value or a missing half still
                // yields usable settings.
                GxSettings actual = new GxJsonSettings(new JsonObject());
                GxSettings defaults = new GxJsonSettings(new JsonObject());

                JsonElement element = gson.fromJson(in, JsonElement.class);
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    // The wrapped form is taken only when the object's keys are exactly actual and
                    // default, or exactly one of them; anything else counts as the actual settings
                    // in short form. Example: {"actual":{"k":1}} sets actual and keeps empty
                    // defaults, while {"actual":{},"k":2} has two keys without default and becomes
                    // actual as a whole.
                    if ((object.size() == 2 && object.has("actual") && object.has("default")) ||
                            (object.size() == 1 && (object.has("actual") || object.has("default")))) {
                        if (object.has("actual")) {
                            actual = gson.fromJson(object.get("actual"), GxSettings.class);
                        }
                        if (object.has("default")) {
                            defaults = gson.fromJson(object.get("default"), GxSettings.class);
                        }
                    } else {
                        actual = gson.fromJson(object, GxSettings.class);
                    }
                }

                set.put(type, actual, defaults);
            }
            in.endObject();

            return set;
        }
    }

    private static class QuerySessionIdAdapter extends TypeAdapter<GxQuerySessionId> {
        @Override
        public GxQuerySessionId read(JsonReader in) throws IOException {
            // Session ids travel as plain strings.
            return GxQuerySessionId.of(in.nextString());
        }

        @Override
        public void write(JsonWriter out, GxQuerySessionId value) throws IOException {
            out.value(value.toString());
        }
    }

    private static class QuerySessionAdapter extends TypeAdapter<GxQuerySession> {

        private final Gson gson;
        private final Function<String, Class<? extends GxQuery>> queryTypeProvider;

        public QuerySessionAdapter(Function<String, Class<? extends GxQuery>> queryTypeProvider, Gson gson) {
            this.queryTypeProvider = queryTypeProvider;
            this.gson = gson;
        }

        @Override
        public GxQuerySession read(JsonReader in) throws IOException {
            // Uses an id from GxQuerySessionId.random() unless the object carries uuid or id.
            GxQuerySessionId uuid = GxQuerySessionId.random();
            GxScopeId scope = GxScopeId.UNKNOWN;
            Map<String, JsonObject> jsonQueries = new HashMap<>();
            Map<String, GxQuery> queries = new HashMap<>();
            Map<String, GxQueryErrorStrategy> errorStrategies = new HashMap<>();

            in.beginObject();
            // Every member other than scope, uuid and id is taken as a named query object.
            while (in.hasNext()) {
                String name = in.nextName();
                if ("scope".equals(name)) {
                    scope = gson.fromJson(in, GxScopeId.class);
                } else if (!"uuid".equals(name) && !"id".equals(name)) {
                    jsonQueries.put(name, gson.fromJson(in, JsonObject.class));
                } else {
                    uuid = gson.fromJson(in, GxQuerySessionId.class);
                }
            }
            in.endObject();

            // Queries are built only after the whole object is read, so a scope listed after the
            // queries still reaches them.
            for (String name : jsonQueries.keySet()) {
                JsonObject query = jsonQueries.get(name);

                // onError and type are removed so the query class does not see them as fields;
                // type is added back once it is resolved.
                JsonElement errorStrategy = query.remove("onError");
                JsonElement typeElement = query.remove("type");

                // Without a string type, the member name is the type. Example: "list": {} resolves
                // to type list, and "a": {"type":"list"} also uses list but under name a.
                String type = typeElement != null && typeElement.isJsonPrimitive() ? typeElement.getAsString() : name;
                Class<? extends GxQuery> queryType = queryTypeProvider.apply(type);
                // Unknown types are skipped silently, so the session simply lacks that name.
                if (queryType != null) {
                    query.add("type", new JsonPrimitive(type));

                    // A query without its own scope inherits the session's scope.
                    if (!query.has("scope")) {
                        query.add("scope", gson.toJsonTree(scope));
                    }

                    queries.put(name, gson.fromJson(query, queryType));
                    // ABORT is the default; onError replaces it only when its upper-cased string
                    // names a GxQueryErrorStrategy constant, so continue becomes CONTINUE, while
                    // an unknown or non-string value leaves ABORT.
                    errorStrategies.put(name, GxQueryErrorStrategy.ABORT);
                    if (errorStrategy != null) {
                        try {
                            GxQueryErrorStrategy strategy = GxQueryErrorStrategy.valueOf(errorStrategy.getAsString().toUpperCase());
                            errorStrategies.put(name, strategy);
                        } catch (Throwable th) {
                            // keep default error strategy
                        }
                    }
                }
            }

            return new GxQuerySession(scope, uuid, queries, errorStrategies);
        }

        @Override
        public void write(JsonWriter out, GxQuerySession value) throws IOException {
            // Sessions are written as JSON null; only reading builds real values.
            out.nullValue();
        }
    }


    private static class ThrowableAdapter extends TypeAdapter<Throwable> {

        @Override
        public void write(JsonWriter out, Throwable value) throws IOException {
            // A throwable is written as its full printed stack trace in one string.
            StringWriter writer = new StringWriter();
            value.printStackTrace(new PrintWriter(writer));
            out.value(writer.toString());
        }

        @Override
        public Throwable read(JsonReader in) throws IOException {
            // Reading discards the value and always yields null.
            in.skipValue();
            return null;
        }
    }
}
