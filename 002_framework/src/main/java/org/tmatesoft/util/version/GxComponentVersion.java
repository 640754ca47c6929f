package org.tmatesoft.util.version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The version of a library, from the manifest of the jar that holds it.
 */
public class GxComponentVersion {

    private static final String UNKNOWN = "unknown";

    private final String version;

    private GxComponentVersion(@Nullable String version) {
        this.version = version != null ? version : UNKNOWN;
    }

    /**
     * The version of the library holding the class: the Implementation-Version of its package, as
     * its jar's manifest gives it.
     */
    @NotNull
    public static GxComponentVersion getVersion(@NotNull Class<?> type) {
        Package typePackage = type.getPackage();
        return new GxComponentVersion(typePackage != null ? typePackage.getImplementationVersion() : null);
    }

    /**
     * The version of the library holding the package, as far as the package has been loaded.
     */
    @NotNull
    public static GxComponentVersion getVersion(@NotNull String packageName) {
        ClassLoader loader = GxComponentVersion.class.getClassLoader();
        Package namedPackage = loader != null ? loader.getDefinedPackage(packageName) : null;
        return new GxComponentVersion(namedPackage != null ? namedPackage.getImplementationVersion() : null);
    }

    @NotNull
    public String toVersionString() {
        return version;
    }
}
