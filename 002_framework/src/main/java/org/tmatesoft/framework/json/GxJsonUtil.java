package org.tmatesoft.framework.json;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class GxJsonUtil {

    /**
     * Consumes one JSON value from the reader and appends it to out as compact JSON text. Numbers
     * are copied as written. depth, the nesting level of the value (0 at the top), is not used.
     */
    public static void readRawJson(@NotNull JsonReader in, @NotNull StringBuilder out, int depth) throws IOException {
        out.append(JsonParser.parseReader(in));
    }
}
