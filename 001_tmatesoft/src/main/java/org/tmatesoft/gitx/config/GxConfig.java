/*
 * Wraps a JGit StoredConfig and offers git-style section, subsection and name access on top of it.
 * The wrapped config is either a file-backed config loaded from disk or an in-memory TextConfig
 * parsed from a string, and a base config, when given, is passed to JGit as the base of the loaded
 * one. Most getters and setters delegate straight to the wrapped config, with null values turned
 * into unsets. Typed reads and writes pick a GxTypeParser from a fixed list, and the parsers call
 * back into this class's string, boolean and enum methods. Equality, hashCode, toString and
 * computeHash all come from the serialized text, so two instances with the same text compare
 * equal.
 */
package org.tmatesoft.gitx.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.error.GxInvalidPatternException;

public class GxConfig {

    /**
     * Order matters: getParser returns the first parser whose supports() accepts the type, and
     * ENUM_PARSER is last because it accepts any enum class.
     */
    private static final List<GxTypeParser<?>> DEFAULT_PARSERS = Arrays.asList(
            GxTypeParser.BOOLEAN_PARSER,
            GxTypeParser.STRING_PARSER,
            GxTypeParser.OBJECT_ID_PARSER,
            GxTypeParser.REF_MAPPING_PARSER,
            GxTypeParser.ENUM_PARSER
    );

    /**
     * Digest used by computeHash; its 20-byte result is rendered through ObjectId.name() as 40 hex
     * characters.
     */
    final private static String HASH_FUNCTION = "SHA-1";

    public static GxConfig newEmptyConfig() {
        // The text is never loaded here, but with empty text there is nothing to parse, so the
        // result has no sections and isEmpty() reports true.
        return new GxConfig(new TextConfig("", null));
    }

    /**
     * Loads the file at path into a FileBasedConfig, chaining baseConfig's wrapped config as its
     * base when one is given; parse errors and I/O failures both surface as GxException.
     */
    @NotNull
    public static GxConfig readFile(@NotNull File path, @Nullable GxConfig baseConfig) throws GxException {
        final FileBasedConfig config;
        if (baseConfig == null) {
            config = new FileBasedConfig(path, FS.DETECTED);
        } else {
            config = new FileBasedConfig(baseConfig.config, path, FS.DETECTED);
        }

        try {
            config.load();
            return new GxConfig(config);
        } catch (ConfigInvalidException | IOException e) {
            throw GxException.wrap(e);
        }
    }

    // subject

    @NotNull
    public GxConfig copy() {
        // Round-trips through text with a null base, so the copy gets its own wrapped config and
        // carries no base config.
        return GxConfig.readText(toText(), null);
    }

    // state

    public boolean isEmpty() {
        // A config counts as empty when no section or subsection holds any option name; a section
        // that exists but contains no options still counts as empty.
        final Set<String> allSections = config.getSections();
        if (allSections.isEmpty()) {
            return true;
        }

        for (String section : allSections) {
            final Set<String> allSubsections = config.getSubsections(section);
            for (String subsection : allSubsections) {
                if (!config.getNames(section, subsection, false).isEmpty()) {
                    return false;
                }
            }
            // The non-recursive lookup covers only options written directly under the section,
            // since options in its subsections were checked just above.
            if (!config.getNames(section, false).isEmpty()) {
                return false;
            }
        }

        return true;
    }

    // config hash

    public String computeHash() throws GxException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(HASH_FUNCTION);
        } catch (NoSuchAlgorithmException nsae) {
            throw GxException.wrap(nsae, HASH_FUNCTION + " hash function is not available");
        }
        // Hashes the trimmed, non-blank lines of the text in order, so indentation and blank lines
        // do not change the hash; for example a tab-indented 'key = v' and an unindented 'key = v'
        // feed the same bytes. Line terminators are not fed to the digest.
        try (BufferedReader reader = new BufferedReader(new StringReader(config.toText()))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                line = line.trim();
                if (line.length() == 0) continue;
                digest.update(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        // The raw digest bytes are turned into lowercase hex through ObjectId.
        return ObjectId.fromRaw(digest.digest()).name();
    }

    // equality

    @Override
    public int hashCode() {
        // Stays consistent with equals because both are computed from the same toText() output.
        return config.toText().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxConfig otherConfig = (GxConfig) o;
        if (!config.toText().equals(otherConfig.config.toText())) return false;
        return true;
    }

    // stringish

    @Override
    public String toString() {
        return config.toText();
    }

    /**
     * Parses text into an in-memory TextConfig, optionally over baseConfig's wrapped config;
     * malformed text is rethrown as GxException.
     */
    @NotNull
    public static GxConfig readText(@NotNull String text, @Nullable GxConfig baseConfig) {
        final TextConfig config;
        if (baseConfig == null) {
            config = new TextConfig(text, null);
        } else {
            config = new TextConfig(text, baseConfig.config);
        }

        try {
            config.load();
            return new GxConfig(config);
        } catch (ConfigInvalidException e) {
            throw GxException.wrap(e);
        }
    }

    public String toText() {
        return config.toText();
    }

    /**
     * In-memory StoredConfig whose backing store is the string held in the reference: load()
     * parses that string into entries, and save() serializes the current entries back into it.
     */
    private static class TextConfig extends StoredConfig {

        private final AtomicReference<String> text;

        TextConfig(String text, Config defaultConfig) {
            super(defaultConfig);
            this.text = new AtomicReference<>(text);
        }

        @Override
        public void load() throws ConfigInvalidException {
            fromText(text.get());
        }

        @Override
        public void save() {
            text.set(toText());
        }

    }

    //
    // delegated api
    //

    // general

    public <T extends Enum<?>> void setEnum(String section, String subsection, String name, T value) {
        // A null value removes the option instead of writing it, which is how ENUM_PARSER.set
        // clears an option.
        if (value == null) {
            config.unset(section, subsection, name);
        } else {
            config.setEnum(section, subsection, name, value);
        }
    }

    // Strings

    public String getString(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }

    public void setString(String section, String subsection, String name, String value) {
        // Null clears the option, which lets STRING_PARSER and OBJECT_ID_PARSER remove a value by
        // setting null.
        if (value == null) {
            config.unset(section, subsection, name);
        } else {
            config.setString(section, subsection, name, value);
        }
    }

    public List<String> getStringList(String section, String subsection, String name) {
        final String[] stringList = config.getStringList(section, subsection, name);
        // Turns a null array from JGit into an immutable empty list; otherwise the result is a
        // fixed-size list over the array, so callers can iterate without a null check.
        if (stringList == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(stringList);
    }

    public void addString(String section, String subsection, String name, String value) {
        // Read-modify-write: copies the current values into a mutable list, appends, and rewrites
        // them all. For example, existing ['a'] plus 'b' stores ['a', 'b']. Duplicates are kept.
        final List<String> oldList = getStringList(section, subsection, name);
        final List<String> newList = new ArrayList<>(oldList);
        newList.add(value);
        setStringList(section, subsection, name, newList);
    }

    public void setStringList(String section, String subsection, String name, List<String> values) {
        config.setStringList(section, subsection, name, values);
    }

    // numbers

    public int getInt(String section, String name, int defaultValue) {
        return config.getInt(section, name, defaultValue);
    }

    public int getInt(String section, String subsection, String name, int defaultValue) {
        return config.getInt(section, subsection, name, defaultValue);
    }

    public void setInt(String section, String subsection, String name, int value) {
        config.setInt(section, subsection, name, value);
    }

    public long getLong(String section, String name, long defaultValue) {
        return config.getLong(section, name, defaultValue);
    }

    public long getLong(String section, String subsection, String name, long defaultValue) {
        return config.getLong(section, subsection, name, defaultValue);
    }

    public void setLong(String section, String subsection, String name, long value) {
        config.setLong(section, subsection, name, value);
    }

    // bool

    public boolean getBoolean(String section, String name, boolean defaultValue) {
        return config.getBoolean(section, name, defaultValue);
    }

    public boolean getBoolean(String section, String subsection, String name, boolean defaultValue) {
        return config.getBoolean(section, subsection, name, defaultValue);
    }

    public void setBoolean(String section, String subsection, String name, boolean value) {
        config.setBoolean(section, subsection, name, value);
    }

    public <T extends Enum<?>> T getEnum(String section, String subsection, String name, T defaultValue) {
        return config.getEnum(section, subsection, name, defaultValue);
    }

    public <T extends Enum<?>> T getEnum(T[] all, String section, String subsection, String name, T defaultValue) {
        return config.getEnum(all, section, subsection, name, defaultValue);
    }

    // unset

    public void unset(String section, String subsection, String name) {
        config.unset(section, subsection, name);
    }

    public void unsetSection(String section, String subsection) {
        config.unsetSection(section, subsection);
    }

    // names

    public Set<String> getNames(String section) {
        return config.getNames(section);
    }

    public Set<String> getNames(String section, String subsection) {
        return config.getNames(section, subsection);
    }

    public Set<String> getNames(String section, boolean recursive) {
        return config.getNames(section, recursive);
    }

    public Set<String> getNames(String section, String subsection, boolean recursive) {
        return config.getNames(section, subsection, recursive);
    }

    // subsections

    public Set<String> getSubsections(String section) {
        return config.getSubsections(section);
    }

    public boolean hasSubsection(String section, String subsection) {
        // A subsection is reported only when it holds at least one option name; an empty header
        // counts as absent.
        final Set<String> names = getNames(section, subsection);
        return names != null && !names.isEmpty();
    }

    public void renameSubsection(@NotNull String section, @Nullable String subsection, @Nullable String newSubsection) {
        // Copies every value of every option into newSubsection, so multi-valued options stay
        // intact, then drops the old subsection. Options that yield no values are not copied.
        // GxConfigSection calls this when its subsection option is set.
        final Set<String> options = config.getNames(section, subsection);
        for (String option : options) {
            final String[] values = config.getStringList(section, subsection, option);
            if (values != null && values.length > 0) {
                config.setStringList(section, newSubsection, option, Arrays.asList(values));
            }
        }
        config.unsetSection(section, subsection);
    }

    // sections

    public Set<String> getSections() {
        return config.getSections();
    }

    // time units

    public long getTimeUnit(String section, String subsection, String name, long defaultValue, TimeUnit wantUnit) {
        return config.getTimeUnit(section, subsection, name, defaultValue, wantUnit);
    }

    //
    // gitx-specific api
    //
    public boolean hasOption(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        // Presence test through getString, which yields null only when no value is found for the
        // option.
        return getString(section, subsection, name) != null;
    }

    // typed values i/o

    public <T> void setTypedValue(String section, String subsection, String name, Class<T> type, T value) throws GxException {
        // Dispatches to the first registered parser that supports the type; the parser then calls
        // back into this object's setters.
        final GxTypeParser<T> parser = getParser(type);
        parser.set(this, section, subsection, name, value);
    }

    public <T> T getTypedValue(String section, String subsection, String name, Class<T> type, T defaultValue) throws GxException {
        final GxTypeParser<T> parser = getParser(type);
        // Parsers treat defaultValue differently: the boolean parser replaces a null default with
        // false, while the others return the default as given.
        return parser.get(this, section, subsection, name, type, defaultValue);
    }

    @NotNull
    private <T> GxTypeParser<T> getParser(Class<T> type) throws GxException {
        // Linear scan in DEFAULT_PARSERS order. A type no parser supports, such as Integer, fails
        // with GxException instead of returning null.
        for (GxTypeParser<?> parser : DEFAULT_PARSERS) {
            if (parser.supports(type)) {
                @SuppressWarnings("unchecked") final GxTypeParser<T> theParser = (GxTypeParser<T>) parser;
                return theParser;
            }
        }
        throw new GxException("Failed to find a config parser for type '%s'", type.getName());
    }

    // tagged options

    public void setPathMask(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable GxPathMask pathMask) {
        // Clearing first ensures no old patterns survive when the new mask has fewer entries, and
        // a null mask leaves the option removed.
        unset(section, subsection, name);
        if (pathMask != null) {
            setStringList(section, subsection, name, pathMask.getPatterns());
        }
    }

    @NotNull
    public GxPathMask getPathMask(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull GxPathMask defaultMask) throws GxInvalidPatternException {
        // The default is used only when the option is absent. A present option is always parsed,
        // so an invalid pattern throws instead of falling back to the default.
        if (!hasOption(section, subsection, name)) {
            return defaultMask;
        }
        return GxPathMask.parse(getStringList(section, subsection, name));
    }

    //
    // internal
    //
    @NotNull
    private final StoredConfig config;

    /**
     * Private, so instances come only from the static factories, which hand over either a loaded
     * config or an empty one.
     */
    private GxConfig(@NotNull StoredConfig config) {
        this.config = config;
    }

}
