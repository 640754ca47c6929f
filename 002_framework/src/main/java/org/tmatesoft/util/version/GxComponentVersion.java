package org.tmatesoft.util.version;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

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
     * The version of the library holding the class: its package's Implementation-Version, else the
     * Implementation-Version or Bundle-Version of its jar's manifest.
     */
    @NotNull
    public static GxComponentVersion getVersion(@NotNull Class<?> type) {
        Package typePackage = type.getPackage();
        String version = typePackage != null ? typePackage.getImplementationVersion() : null;
        if (version == null) {
            version = readManifestVersion(type);
        }
        return new GxComponentVersion(version);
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

    @Nullable
    private static String readManifestVersion(@NotNull Class<?> type) {
        URL classUrl = type.getResource(type.getSimpleName() + ".class");
        String classPath = classUrl != null ? classUrl.toExternalForm() : "";
        if (!classPath.startsWith("jar:")) {
            return null;
        }
        String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
        try (InputStream in = new URL(manifestPath).openStream()) {
            Attributes attributes = new Manifest(in).getMainAttributes();
            String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            return version != null ? version : attributes.getValue("Bundle-Version");
        } catch (Exception e) {
            return null;
        }
    }
}
