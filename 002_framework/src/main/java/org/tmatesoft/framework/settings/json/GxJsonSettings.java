/*
 * Wraps a JSON tree as GxSettings and puts JSON null in place of a null tree, so getJson, equals
 * and hashCode always have a tree to work on. Equality compares the trees by value.
 */
package org.tmatesoft.framework.settings.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.framework.settings.GxSettings;

/**
 * Settings held as a JSON tree. Java serialization writes the JSON text, since the tree itself is
 * not Serializable.
 */
public class GxJsonSettings implements GxSettings {

    private static final long serialVersionUID = 1L;

    /**
     * Default serialization skips this field because it is transient; writeObject and readObject
     * carry it as text instead.
     */
    private transient JsonElement json;

    public GxJsonSettings(@Nullable JsonElement json) {
        this.json = json != null ? json : JsonNull.INSTANCE;
    }

    @NotNull
    public JsonElement getJson() {
        return json;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The text comes after the default fields, so readObject must read it in the same order.
        out.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Parsing builds a new tree; JSON null round-trips as the text "null".
        json = JsonParser.parseString((String) in.readObject());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GxJsonSettings && json.equals(((GxJsonSettings) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
