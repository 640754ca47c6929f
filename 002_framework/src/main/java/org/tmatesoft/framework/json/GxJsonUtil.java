package org.tmatesoft.framework.json;

import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class GxJsonUtil {

    /**
     * Consumes one JSON value from the reader and appends it to out as compact JSON text. Numbers
     * are copied as written. depth is the nesting level of the value, 0 at the top.
     */
    public static void readRawJson(@NotNull JsonReader in, @NotNull StringBuilder out, int depth) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case BEGIN_OBJECT:
                in.beginObject();
                out.append('{');
                for (boolean first = true; in.hasNext(); first = false) {
                    if (!first) {
                        out.append(',');
                    }
                    out.append(new JsonPrimitive(in.nextName())).append(':');
                    readRawJson(in, out, depth + 1);
                }
                in.endObject();
                out.append('}');
                break;
            case BEGIN_ARRAY:
                in.beginArray();
                out.append('[');
                for (boolean first = true; in.hasNext(); first = false) {
                    if (!first) {
                        out.append(',');
                    }
                    readRawJson(in, out, depth + 1);
                }
                in.endArray();
                out.append(']');
                break;
            case STRING:
                out.append(new JsonPrimitive(in.nextString()));
                break;
            case NUMBER:
                out.append(in.nextString());
                break;
            case BOOLEAN:
                out.append(in.nextBoolean());
                break;
            case NULL:
                in.nextNull();
                out.append("null");
                break;
            default:
                throw new IOException("unexpected " + token + " at " + in.getPath());
        }
    }
}
