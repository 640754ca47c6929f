/*
 * Presents one subsection of a GxConfig as a GxOptions store, where the subsection name is the
 * string form of a typed key such as an ObjectId, produced by the given Parser. One designated
 * option stands for that key itself: reading it returns the key, and writing it renames the
 * subsection in the config and updates the stored key. Every other option is read and written
 * through GxConfig's typed values under the current subsection string.
 */
package org.tmatesoft.gitx.config;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxOptionsEditor;

public class GxConfigSection<T> implements GxOptions, GxOptionsEditor {

    public static final String MODULE = "module";

    ///
    /// subsections

    public static final String OBJECT = "object";

    ///
    /// parsers
    ///

    public static final Parser<String> STRING = new Parser<String>() {

        @Override
        @NotNull
        public String toString(@NotNull String value) {
            return value;
        }

        @Override
        public String fromString(@NotNull String string) {
            return string;
        }

    };

    /**
     * Stores ids as their 40-character hex name; any failure while parsing text back into an id is
     * rethrown as GxException.
     */
    public static final Parser<ObjectId> OBJECT_ID = new Parser<ObjectId>() {
        @Override
        @NotNull
        public String toString(@NotNull ObjectId value) {
            return value.name();
        }

        @Override
        public ObjectId fromString(@NotNull String string) {
            try {
                return ObjectId.fromString(string);
            } catch (Throwable e) {
                throw GxException.wrap(e);
            }
        }
    };

    @NotNull
    private final GxConfig config;

    @NotNull
    private final String section;

    @NotNull
    private T subsectionValue;

    @NotNull
    private final GxOption<T> subsectionOption;

    @NotNull
    private final Parser<T> parser;

    public GxConfigSection(@NotNull GxConfig config, @NotNull String section, @NotNull T subsectionValue, @NotNull GxOption<T> subsectionOption, @NotNull Parser<T> parser) {
        this.config = config;
        this.section = section;
        this.subsectionValue = subsectionValue;
        this.subsectionOption = subsectionOption;
        this.parser = parser;
    }

    @NotNull
    public GxConfig getConfig() {
        return config;
    }

    @NotNull
    public String getSection() {
        return section;
    }

    @NotNull
    public T getSubsectionValue() {
        return subsectionValue;
    }

    @Override
    @Nullable
    public <V> V get(@NotNull GxOption<V> option) throws GxException {
        // Matched by identity, so only the exact GxOption instance given to the constructor is
        // treated as the key. Other options are read with a null default, so through the boolean
        // parser a missing value reads as false, and missing values of other types read as null.
        if (option == subsectionOption) {
            return (V) subsectionValue;
        }
        return config.getTypedValue(section, getSubsection(), option.getName(), option.getType(), null);
    }

    @NotNull
    public String getSubsection() {
        return parser.toString(subsectionValue);
    }

    @Override
    public <V> void set(@NotNull GxOption<V> option, V value) throws GxException {
        if (option == subsectionOption) {
            @SuppressWarnings("unchecked") T newSubsectionValue = (T) value;
            @NotNull String newSubsection = parser.toString(newSubsectionValue);
            // The rename needs the old subsection string, so it runs before subsectionValue is
            // replaced. For example, changing the key from A to B moves every option from
            // subsection A to subsection B.
            config.renameSubsection(section, getSubsection(), newSubsection);
            subsectionValue = newSubsectionValue;
        } else {
            config.setTypedValue(section, getSubsection(), option.getName(), option.getType(), value);
        }
    }

    public interface Parser<T> {

        @NotNull
        String toString(@NotNull T value);

        T fromString(@NotNull String string);

    }

}
