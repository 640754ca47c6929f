/*
 * Strategy interface that converts between a Java type and the string values of a GxConfig option,
 * with one shared instance per supported type. GxConfig picks the first instance whose supports()
 * accepts the class, then calls get or set, and each instance reads and writes through GxConfig's
 * own accessors. Null handling varies: most parsers treat a null value as removing the option,
 * while the boolean parser writes false.
 */
package org.tmatesoft.gitx.config;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.ref.GxRefMapping;
import org.tmatesoft.gitx.ref.GxRefSpec;

public interface GxTypeParser<T> {

    GxTypeParser<Boolean> BOOLEAN_PARSER = new GxTypeParser<Boolean>() {

        @Override
        public boolean supports(Class<?> type) {
            return type == Boolean.class;
        }

        @Override
        public Boolean get(@NotNull GxConfig config, String section, String subsection, String option, Class<Boolean> type, Boolean defaultValue) throws GxException {
            // A null default becomes false, so reading an absent option with a null default yields
            // false rather than null.
            return config.getBoolean(section, subsection, option, defaultValue == null ? false : defaultValue);
        }

        @Override
        public void set(@NotNull GxConfig config, String section, String subsection, String option, @Nullable Boolean value) {
            // Null is stored as false rather than removing the option.
            config.setBoolean(section, subsection, option, value == null ? false : value);
        }

    };

    GxTypeParser<String> STRING_PARSER = new GxTypeParser<String>() {

        @Override
        public boolean supports(Class<?> type) {
            return type == String.class;
        }

        @Override
        public String get(@NotNull GxConfig config, String section, String subsection, String option, Class<String> type, String defaultValue) {
            // Only an absent option falls back to the default.
            final String value = config.getString(section, subsection, option);
            if (value == null) {
                return defaultValue;
            }
            return value;
        }

        @Override
        public void set(@NotNull GxConfig config, String section, String subsection, String option, @Nullable String value) {
            config.setString(section, subsection, option, value);
        }

    };

    GxTypeParser<ObjectId> OBJECT_ID_PARSER = new GxTypeParser<ObjectId>() {

        @Override
        public boolean supports(Class<?> type) {
            return type == ObjectId.class;
        }

        @Override
        public ObjectId get(@NotNull GxConfig config, String section, String subsection, String option, Class<ObjectId> type, ObjectId defaultValue) throws GxException {
            // Values are stored as hex names. Text that ObjectId.fromString rejects surfaces as
            // GxException instead of falling back to the default.
            final String value = config.getString(section, subsection, option);
            if (value == null) {
                return defaultValue;
            }
            try {
                return ObjectId.fromString(value);
            } catch (IllegalArgumentException iae) {
                throw GxException.wrap(iae);
            }
        }

        @Override
        public void set(@NotNull GxConfig config, String section, String subsection, String option, @Nullable ObjectId objectId) {
            // Null removes the option through GxConfig.setString.
            final String value = objectId == null ? null : objectId.name();
            config.setString(section, subsection, option, value);
        }
    };

    GxTypeParser<GxRefMapping> REF_MAPPING_PARSER = new GxTypeParser<GxRefMapping>() {
        @Override
        public boolean supports(Class<?> type) {
            return type == GxRefMapping.class;
        }

        @Override
        public GxRefMapping get(@NotNull GxConfig config, String section, String subsection, String option, Class<GxRefMapping> type, GxRefMapping defaultValue) throws GxException {
            // Presence is checked first so that a missing option returns the default rather than a
            // mapping built from an empty list.
            if (!config.hasOption(section, subsection, option)) {
                return defaultValue;
            }
            final List<String> lines = config.getStringList(section, subsection, option);
            return GxRefMapping.create(lines);
        }

        @Override
        public void set(@NotNull GxConfig config, String section, String subsection, String option, @Nullable GxRefMapping value) {
            // Multi-valued option: old values are cleared, then one value per ref spec is appended
            // in order. A null mapping leaves the option removed.
            config.unset(section, subsection, option);
            if (value != null) {
                for (GxRefSpec refSpec : value.getSpecs()) {
                    config.addString(section, subsection, option, refSpec.toString());
                }
            }
        }
    };

    GxTypeParser<?> ENUM_PARSER = new GxTypeParser<Enum<?>>() {

        @Override
        public boolean supports(Class<?> type) {
            // Accepts any enum class, so it must stay after the more specific parsers in
            // GxConfig's list.
            return type.isEnum();
        }

        @Override
        public Enum<?> get(@NotNull GxConfig config, String section, String subsection, String option, Class<Enum<?>> type, Enum<?> defaultValue) {
            // Passes the enum's constants so JGit can match the stored text against them; a
            // missing option yields defaultValue.
            return config.getEnum(type.getEnumConstants(), section, subsection, option, defaultValue);
        }

        @Override
        public void set(@NotNull GxConfig config, String section, String subsection, String option, @Nullable Enum<?> value) {
            // Null removes the option through GxConfig.setEnum.
            config.setEnum(section, subsection, option, value);
        }
    };

    boolean supports(Class<?> type);

    T get(@NotNull GxConfig config, String section, String subsection, String option, Class<T> type, T defaultValue) throws GxException;

    void set(@NotNull GxConfig config, String section, String subsection, String option, @Nullable T value);

}
