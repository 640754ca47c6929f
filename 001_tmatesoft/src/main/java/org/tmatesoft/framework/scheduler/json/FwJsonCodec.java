/*
 * Converts scheduler job descriptors, REST requests, keyed data maps and scope trees to and from
 * JSON using Gson. Every public read and write method goes through one lazily built Gson instance.
 * The optional configuration may adjust that instance before the custom adapters are registered.
 * Each adapter keeps a reference back to the codec and takes nested adapters from the same Gson. A
 * descriptor's payload type is resolved through the binder from fields already read, and a data
 * map's value types come from its keys, looked up by name.
 */
package org.tmatesoft.framework.scheduler.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Modifier;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.FwScopeSnapshot;
import org.tmatesoft.framework.scheduler.FwTypeBinder;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.data.FwDataKey;
import org.tmatesoft.framework.scheduler.data.FwScopeData;
import org.tmatesoft.framework.scheduler.rest.FwRestError;
import org.tmatesoft.framework.scheduler.rest.FwRestRequest;
import org.tmatesoft.framework.scheduler.util.FwTree;

/**
 * The type parameter D is the payload type of the scope snapshots passed to writeTree; the other
 * methods do not depend on it.
 */
public class FwJsonCodec<D extends Serializable> {

    private final FwTypeBinder       binder;
    private final IFwJsonConfiguration configuration;
    /**
     * Built on first use by getGson and then reused by every call and every adapter.
     */
    private       Gson               gson;

    public FwJsonCodec(FwTypeBinder binder, IFwJsonConfiguration configuration) {
        this.binder = binder;
        this.configuration = configuration;
    }

    public FwJobDescriptor readDescriptor(Reader in) {
        // The anonymous TypeToken yields the same Type that getGson registers, so Gson selects
        // DescriptorAdapter; because the adapter is nullSafe, a JSON null returns null.
        return getGson().fromJson(in, new TypeToken<FwJobDescriptor>() {}.getType());
    }

    public FwRestRequest readRestRequest(Reader in) {
        return getGson().fromJson(in, new TypeToken<FwRestRequest>() {}.getType());
    }

    public FwData readData(Reader in) {
        return getGson().fromJson(in, FwData.class);
    }

    public void writeDescriptor(FwJobDescriptor descriptor, Appendable out) {
        getGson().toJson(descriptor, new TypeToken<FwJobDescriptor>() {}.getType(), out);
    }

    public void writeRestRequest(FwRestRequest request, Appendable out) {
        getGson().toJson(request, new TypeToken<FwRestRequest>() {}.getType(), out);
    }

    public void writeTree(FwTree<FwScope, FwScopeSnapshot<D>> tree, Appendable out) {
        // The wildcard token matches the exact Type registered for ScopeTreeAdapter. Gson looks
        // adapters up by Type equality, so a token built from FwScopeSnapshot<D> would not find
        // it.
        getGson().toJson(tree, new TypeToken<FwTree<FwScope, FwScopeSnapshot<?>>>() {}.getType(), out);
    }

    public void writeError(FwRestError error, Appendable out) {
        getGson().toJson(error, FwRestError.class, out);
    }

    public void writeData(FwData data, Appendable out) {
        getGson().toJson(data, FwData.class, out);
    }

    /**
     * Synchronized so that concurrent first calls build a single Gson. The configuration runs
     * first, and the builder it returns, possibly a different one, is the one that receives the
     * adapters.
     */
    private synchronized Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder = configuration != null ? configuration.configure(builder) : builder;

            // FwScopeData is registered both as a raw class and as FwScopeData<FwData>, so lookups
            // of either type reach ScopeDataAdapter. With nullSafe, null values are written as
            // JSON null and a JSON null reads as null without entering the adapters.
            builder
                    .registerTypeAdapter(new TypeToken<FwJobDescriptor>() {}.getType(), new DescriptorAdapter<>(this).nullSafe())
                    .registerTypeAdapter(new TypeToken<FwTree<FwScope, FwScopeSnapshot<?>>>() {}.getType(), new ScopeTreeAdapter<>(this).nullSafe())
                    .registerTypeAdapter(new TypeToken<FwData>() {}.getType(), new DataAdapter<>(this).nullSafe())
                    .registerTypeAdapter(FwScopeData.class, new ScopeDataAdapter<>(this).nullSafe())
                    .registerTypeAdapter(new TypeToken<FwScopeData<FwData>>() {}.getType(), new ScopeDataAdapter<>(this).nullSafe())
            ;
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Asks the binder which class the payload of this descriptor should be read as.
     */
    private Class<?> getPayloadType(FwJobDescriptor descriptor) {
        return binder.getPayloadType(descriptor);
    }

    /**
     * Reads id, uuid, scope, name, runLevel, timeToRun and payload. On write it emits the status
     * fields instead and omits payload, so a written descriptor read back keeps only the first
     * six.
     */
    private static class DescriptorAdapter<D extends Serializable> extends TypeAdapter<FwJobDescriptor> {
        private final FwJsonCodec<D> codec;

        private DescriptorAdapter(FwJsonCodec<D> codec) {
            this.codec = codec;
        }

        @Override
        public FwJobDescriptor read(JsonReader in) throws IOException {
            FwJobDescriptor.Builder builder = FwJobDescriptor.builder();
            in.beginObject();
            // A known field whose token has an unexpected kind falls through to skipValue, leaving
            // the builder default. For example, "runLevel":"5" is a string and is skipped.
            while (in.peek() == JsonToken.NAME) {
                String name = in.nextName();
                if ("scope".equals(name)) {
                    FwScope scope = codec.getGson().getAdapter(FwScope.class).read(in);
                    builder.setScope(scope);
                } else if ("name".equals(name) && in.peek() == JsonToken.STRING) {
                    builder.setName(in.nextString());
                } else if ("runLevel".equals(name) && in.peek() == JsonToken.NUMBER) {
                    builder.setRunLevel(in.nextInt());
                } else if ("timeToRun".equals(name) && in.peek() == JsonToken.NUMBER) {
                    builder.setTimeToRun(in.nextLong());
                } else if ("uuid".equals(name) && in.peek() == JsonToken.STRING) {
                    builder.setUuid(in.nextString());
                } else if ("id".equals(name) && in.peek() == JsonToken.NUMBER) {
                    builder.setId(in.nextInt());
                } else if ("payload".equals(name)) {
                    // builder.build() snapshots only the fields read so far, so the binder sees
                    // only the fields that precede "payload" in the JSON. A result that is not
                    // Serializable, including null, is dropped.
                    Object payload = codec.getGson().fromJson(in, codec.getPayloadType(builder.build()));
                    if (payload instanceof Serializable) {
                        builder.setPayload((Serializable) payload);
                    }
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return builder.build();
        }

        @Override
        public void write(JsonWriter out, FwJobDescriptor value) throws IOException {
            // id, uuid, scope, name, runLevel, timeToRun, completion and completionTime are always
            // written; the remaining fields are written only when non-null.
            out.beginObject();
            out.name("id");
            out.value(value.getId());
            out.name("uuid");
            out.value(value.getUuid());
            out.name("scope");
            codec.getGson().getAdapter(FwScope.class).write(out, value.getScope());
            out.name("name");
            out.value(value.getName());
            if (value.getState() != null) {
                out.name("state");
                out.value(value.getState().name());
            }
            out.name("runLevel");
            out.value(value.getRunLevel());
            out.name("timeToRun");
            out.value(value.getTimeToRun());
            if (value.getCreator() != null) {
                out.name("creator");
                out.value(value.getCreator());
            }
            if (value.getOwner() != null) {
                out.name("owner");
                out.value(value.getOwner());
            }
            if (value.getMessage() != null) {
                out.name("message");
                out.value(value.getMessage());
            }
            if (value.getDetailedMessage() != null) {
                out.name("detailedMessage");
                out.value(value.getDetailedMessage());
            }
            out.name("completion");
            out.value(value.getCompletion());
            out.name("completionTime");
            out.value(value.getCompletionTime());
            if (value.getScopeState() != null) {
                out.name("scopeState");
                out.value(value.getScopeState().name());
            }
            out.endObject();
        }
    }

    /**
     * Writes a scope tree as nested JSON objects.
     */
    private static class ScopeTreeAdapter<D extends Serializable> extends TypeAdapter<FwTree<FwScope, FwScopeSnapshot<D>>> {

        private final FwJsonCodec<D> codec;

        public ScopeTreeAdapter(FwJsonCodec<D> codec) {
            this.codec = codec;
        }


        @Override
        public void write(JsonWriter out, FwTree<FwScope, FwScopeSnapshot<D>> value) throws IOException {
            // A tree without a node is a container: with exactly one child, that child's object is
            // written unwrapped; otherwise the children are written as an array, which is empty
            // when there are none.
            if (value.getNode() == null) {
                if (value.getChildren().size() == 1) {
                    FwTree<FwScope, FwScopeSnapshot<D>> root = value.getChildren().get(0);
                    write(out, root);
                } else {
                    out.beginArray();
                    for (FwTree<FwScope, FwScopeSnapshot<D>> child : value.getChildren()) {
                        write(out, child);
                    }
                    out.endArray();
                }
            } else {
                // Object keys appear in this order: scope, state, running, completed, scheduled,
                // data, default, metadata, children. All but scope are present only when their
                // value is non-null.
                out.beginObject();
                FwScopeSnapshot<D> node = value.getNode();
                out.name("scope");
                codec.getGson().getAdapter(FwScope.class).write(out, node.getScope());
                if (node.getScopeState() != null) {
                    out.name("state");
                    out.value(node.getScopeState().name());
                }
                if (node.getRunningJob() != null) {
                    out.name("running");
                    codec.getGson().getAdapter(new TypeToken<FwJobDescriptor>() {}).write(out, node.getRunningJob());
                }
                if (node.getCompletedJobs() != null) {
                    FwJobDescriptor[] jobs = node.getCompletedJobs();
                    writeJobsArray(out, "completed", jobs);
                }
                if (node.getScheduledJobs() != null) {
                    FwJobDescriptor[] jobs = node.getScheduledJobs();
                    writeJobsArray(out, "scheduled", jobs);
                }
                // Data, default data and metadata are written with the adapter for their runtime
                // class, so FwData values go through DataAdapter. The raw TypeAdapter cast is what
                // lets the value be passed to write.
                if (node.getScopeData() != null) {
                    if (node.getScopeData().getData() != null) {
                        out.name("data");
                        ((TypeAdapter) codec.getGson().getAdapter(node.getScopeData().getData().getClass())).write(out, node.getScopeData().getData());
                    }
                    if (node.getScopeData().getDefaultData() != null) {
                        out.name("default");
                        ((TypeAdapter) codec.getGson().getAdapter(node.getScopeData().getDefaultData().getClass())).write(out, node.getScopeData().getDefaultData());
                    }
                }
                if (node.getMetaData() != null) {
                    out.name("metadata");
                    ((TypeAdapter) codec.getGson().getAdapter(node.getMetaData().getClass())).write(out, node.getMetaData());
                }
                // Leaf nodes get no "children" key at all, rather than an empty array.
                if (!value.getChildren().isEmpty()) {
                    out.name("children");
                    out.beginArray();
                    for (FwTree<FwScope, FwScopeSnapshot<D>> child : value.getChildren()) {
                        write(out, child);
                    }
                    out.endArray();
                }
                out.endObject();
            }
        }

        /**
         * Each job is written through the registered nullSafe DescriptorAdapter, so a null element
         * becomes JSON null.
         */
        private void writeJobsArray(JsonWriter out, String name, FwJobDescriptor[] jobs) throws IOException {
            out.name(name);
            out.beginArray();
            for (FwJobDescriptor job : jobs) {
                codec.getGson().getAdapter(new TypeToken<FwJobDescriptor>() {}).write(out, job);
            }
            out.endArray();
        }

        @Override
        public FwTree<FwScope, FwScopeSnapshot<D>> read(JsonReader in) {
            // trees are only written, never read back
            return null;
        }
    }

    /**
     * Reads an object whose optional "data" and "default" keys each go through DataAdapter. A
     * missing key leaves that part null, and any other key is skipped.
     */
    private static class ScopeDataAdapter<D extends Serializable> extends TypeAdapter<FwScopeData<FwData>> {


        private final FwJsonCodec<D> codec;

        public ScopeDataAdapter(FwJsonCodec<D> codec) {
            this.codec = codec;
        }

        @Override
        public void write(JsonWriter out, FwScopeData<FwData> data) {
            // writing is not done by this adapter
        }

        @Override
        public FwScopeData<FwData> read(JsonReader in) throws IOException {
            in.beginObject();
            FwData data = null;
            FwData defaultData = null;
            while (in.peek() == JsonToken.NAME) {
                String name = in.nextName();
                if ("data".equals(name)) {
                    data = codec.getGson().getAdapter(FwData.class).read(in);
                } else if ("default".equals(name)) {
                    defaultData = codec.getGson().getAdapter(FwData.class).read(in);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return new FwScopeData<>(data, defaultData);
        }
    }

    /**
     * Maps FwData to a JSON object whose member names are the key names.
     */
    private static class DataAdapter<D extends Serializable> extends TypeAdapter<FwData> {

        private final FwJsonCodec<D> codec;

        public DataAdapter(FwJsonCodec<D> codec) {
            this.codec = codec;
        }

        @Override
        public void write(JsonWriter jsonWriter, FwData data) throws IOException {
            jsonWriter.beginObject();
            for (FwDataKey<?> key : data.keys()) {
                jsonWriter.name(key.getName());
                // The value must be non-null, because its runtime class selects the adapter used
                // to write it.
                Object value = data.get(key);
                ((TypeAdapter) codec.getGson().getAdapter(value.getClass())).write(jsonWriter, value);
            }
            jsonWriter.endObject();
        }

        @Override
        public FwData read(JsonReader jsonReader) throws IOException {
            FwData data = new FwData();
            jsonReader.beginObject();
            try {
                while (jsonReader.peek() == JsonToken.NAME) {
                    String keyName = jsonReader.nextName();
                    // The raw FwDataKey lets the value read with the key's declared type be stored
                    // by data.put without a cast.
                    FwDataKey key = FwDataKey.byName(keyName);
                    // unknown keys and keys of non-instantiable types are skipped
                    if (key == null || key.getType().isInterface() || (key.getType().getModifiers() & Modifier.ABSTRACT) != 0) {
                        jsonReader.skipValue();
                    } else {
                        // Reading uses the key's declared type rather than the JSON shape, so one
                        // key name always yields the same Java type.
                        Object value = codec.getGson().getAdapter(key.getType()).read(jsonReader);
                        data.put(key, value);
                    }
                }
            } finally {
                // endObject runs whether the loop completes normally or a value read throws.
                jsonReader.endObject();
            }
            return data;
        }
    }
}
