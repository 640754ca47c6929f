package org.tmatesoft.gitx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.error.GxException;

/**
 * The {@code GxVersion} class represents a set of string
 * constants describing the library name, product name,
 * library version, build number & timestamp.
 * <b>GxVersion</b> class also includes default PersonIdent
 * object for commit message. This object encapsulates
 * the product name as a committer name and support email address.
 *
 */
public class GxVersion {
  public static final String LIBRARY_SECTION = "library";
  public static final String PRODUCT_SECTION = "product";
  public static final String SUPPORT_SECTION = "support";

  public static final String NAME_OPTION = "name";
  public static final String VERSION_OPTION = "version";
  public static final String BUILD_NUMBER_OPTION = "build";
  public static final String BUILD_TIME_OPTION = "timestamp";
  public static final String EMAIL_OPTION = "email";
  public static final String TRACKER_OPTION = "tracker";

  public static final String LIBRARY_NAME_PROPERTY = "Library-Name";
  public static final String LIBRARY_VERSION_PROPERTY = "Library-Version";
  public static final String LIBRARY_BUILD_TIME_PROPERTY = "Library-Build-Time";
  public static final String LIBRARY_BUILD_NUMBER_PROPERTY = "Library-Build-Number";

  public static final String PRODUCT_NAME_PROPERTY = "Product-Name";
  public static final String PRODUCT_VERSION_PROPERTY = "Product-Version";
  public static final String PRODUCT_BUILD_TIME_PROPERTY = "Product-Build-Time";
  public static final String PRODUCT_BUILD_NUMBER_PROPERTY = "Product-Build-Number";

  public static final String ISSUES_TRACKER_URL_PROPERTY = "Issues-Tracker-URL";
  public static final String SUPPORT_EMAIL_PROPERTY = "Support-Email";

  public static final String DEFAULT_LIBRARY_NAME = "gitfit";
  public static final String DEFAULT_PRODUCT_NAME = "gitfit";
  public static final String DEFAULT_LIBRARY_VERSION = "1.0.0-SNAPSHOT";
  public static final String DEFAULT_PRODUCT_VERSION = "1.0.0-SNAPSHOT";
  public static final String DEFAULT_EMAIL = "support@vendor.example";
  public static final String DEFAULT_TRACKER = "https://issues.vendor.example/issues/GF";

  public static final Option LIBRARY_NAME_OPTION = new Option(LIBRARY_SECTION, NAME_OPTION, LIBRARY_NAME_PROPERTY, DEFAULT_LIBRARY_NAME);
  public static final Option LIBRARY_VERSION_OPTION = new Option(LIBRARY_SECTION, VERSION_OPTION, LIBRARY_VERSION_PROPERTY, DEFAULT_LIBRARY_VERSION);
  public static final Option LIBRARY_BUILD_NUMBER_OPTION = new Option(LIBRARY_SECTION, BUILD_NUMBER_OPTION, LIBRARY_BUILD_NUMBER_PROPERTY, null);
  public static final Option LIBRARY_BUILD_TIME_OPTION = new Option(LIBRARY_SECTION, BUILD_TIME_OPTION, LIBRARY_BUILD_TIME_PROPERTY, null);

  public static final Option PRODUCT_NAME_OPTION = new Option(PRODUCT_SECTION, NAME_OPTION, PRODUCT_NAME_PROPERTY, DEFAULT_PRODUCT_NAME);
  public static final Option PRODUCT_VERSION_OPTION = new Option(PRODUCT_SECTION, VERSION_OPTION, PRODUCT_VERSION_PROPERTY, DEFAULT_PRODUCT_VERSION);
  public static final Option PRODUCT_BUILD_NUMBER_OPTION = new Option(PRODUCT_SECTION, BUILD_NUMBER_OPTION, PRODUCT_BUILD_NUMBER_PROPERTY, null);
  public static final Option PRODUCT_BUILD_TIME_OPTION = new Option(PRODUCT_SECTION, BUILD_TIME_OPTION, PRODUCT_BUILD_TIME_PROPERTY, null);

  public static final Option SUPPORT_EMAIL_OPTION = new Option(SUPPORT_SECTION, EMAIL_OPTION, SUPPORT_EMAIL_PROPERTY, DEFAULT_EMAIL);
  public static final Option SUPPORT_TRACKER_OPTION = new Option(SUPPORT_SECTION, TRACKER_OPTION, ISSUES_TRACKER_URL_PROPERTY, DEFAULT_TRACKER);

  private static final List<Option> OPTIONS = new ArrayList<>();

  static {
    OPTIONS.add(LIBRARY_NAME_OPTION);
    OPTIONS.add(LIBRARY_VERSION_OPTION);
    OPTIONS.add(LIBRARY_BUILD_NUMBER_OPTION);
    OPTIONS.add(LIBRARY_BUILD_TIME_OPTION);

    OPTIONS.add(PRODUCT_NAME_OPTION);
    OPTIONS.add(PRODUCT_VERSION_OPTION);
    OPTIONS.add(PRODUCT_BUILD_NUMBER_OPTION);
    OPTIONS.add(PRODUCT_BUILD_TIME_OPTION);

    OPTIONS.add(SUPPORT_EMAIL_OPTION);
    OPTIONS.add(SUPPORT_TRACKER_OPTION);
  }

  /**
   * Static fields are initialized in textual order, so OPTIONS must be declared and filled above
   * this line; otherwise createFromJarManifest would iterate a null or empty list.
   */
  private static final GxVersion INSTANCE = createFromJarManifest();

  /**
   * Creates a version object filled with default values.
   */
  private GxVersion() {
    // Used only as the fallback when reading the manifest fails, so every option holds its
    // default.
    config = GxConfig.newEmptyConfig();
    addMissingOptions();
  }

  /**
   * Sets the default only where the config has no value, so values taken from the manifest or a
   * caller's config are kept.
   */
  private void addMissingOptions() {
    for (Option option : OPTIONS) {
      String value = config.getString(option.section, null, option.name);
      if (value == null) {
        config.setString(option.section, null, option.name, option.defaultValue);
      }
    }
  }

  @NotNull
  private final GxConfig config;

  /**
   * Creates a new version object from a copy of the specified config.
   * Missing options are filled with default values.
   *
   * @param config configuration, not null
   */
  private GxVersion(@NotNull GxConfig config) {
    // Holds a private copy, so later changes to the caller's config do not change this object.
    this.config = config.copy();
    addMissingOptions();
  }

  /**
   * Creates a version from the configuration.
   *
   * @param config configuration, not null.
   * @return a version object, not null.
   */
  public static GxVersion fromConfig(@NotNull GxConfig config) {
    return new GxVersion(config.copy());
  }

  /**
   * Reads jar manifest and creates object from it.
   *
   * @return a version object, not null.
   */
  @NotNull
  private static GxVersion createFromJarManifest() {
    try {
      Properties properties = new Properties();
      readManifest(properties);
      return fromProperties(properties);
    } catch (GxException e) {
      // On a GxException the version falls back to defaults instead of failing class
      // initialization.
      return new GxVersion();
    }
  }

  /**
   * Reads jar manifest and copies the content to the specified
   * properties object.
   *
   * @param properties property object, not null.
   */
  private static void readManifest(@NotNull Properties properties) {
    Manifest manifest = loadJarManifest();
    Attributes attr = manifest.getMainAttributes();
    if (attr != null) {
      for (Object key : attr.keySet()) {
        // Keys are manifest attribute names, so toString gives the header text, e.g.
        // "Library-Version", which must match the *_PROPERTY constants.
        properties.put(key.toString(), attr.get(key));
      }
    }
  }

  /**
   * Creates a version object from the given properties object.
   *
   * @param properties property object, not null.
   * @return a version object, not null.
   */
  public static GxVersion fromProperties(@NotNull Properties properties) {
    GxConfig config = GxConfig.newEmptyConfig();

    for (Option option : OPTIONS) {
      // A missing attribute falls back to the option default; for build number and time that
      // default is null.
      String value = properties.getProperty(option.property, option.defaultValue);
      // Options with neither an attribute nor a default are left unset here.
      if (value != null) {
        config.setString(option.section, null, option.name, value);
      }
    }

    return new GxVersion(config);
  }

  /**
   * Loads jar manifest.
   *
   * @return a manifest object, not null.
   */
  private static Manifest loadJarManifest() {
    // getResource resolves the simple name relative to this class's package, which yields the URL
    // of this class file itself.
    String className = GxVersion.class.getSimpleName() + ".class";
    String classPath = GxVersion.class.getResource(className).toExternalForm();
    Manifest manifest = new Manifest();
    // When classes are loaded from a directory rather than a jar, the empty manifest leads to all
    // defaults.
    if (!classPath.startsWith("jar:")) {
      return manifest;
    }
    // Keeps everything up to and including "!", e.g.
    // "jar:file:/libs/x.jar!/org/tmatesoft/gitx/GxVersion.class" becomes
    // "jar:file:/libs/x.jar!/META-INF/MANIFEST.MF".
    String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
    InputStream is = null;
    try {
      URL manifestURL = new URL(manifestPath);
      is = manifestURL.openStream();
      if (is != null) {
        manifest.read(is);
      }
    } catch (IOException e) {
      // On a read error, whatever was read so far is returned.
      return manifest;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // ignored
        }
      }
    }
    return manifest;
  }

  /**
   * Returns the default version object.
   *
   * @return the default version object, not null.
   */
  public static GxVersion getInstance() {
    // Built once during class initialization; the manifest is not read again.
    return INSTANCE;
  }

  /**
   * Returns a copy of config.
   *
   * @return the configuration, not null.
   */
  @NotNull
  public GxConfig getConfig() {
    // Callers get a copy, so they cannot change the values this object reports.
    return config.copy();
  }

  /**
   * Returns library name.
   *
   * @return the library name, not null.
   */
  @NotNull
  public String getLibraryName() {
    return get(LIBRARY_NAME_OPTION);
  }

  /**
   * Falls back to the option default when the config has no value, so getters whose default is
   * null can return null.
   */
  private String get(Option option) {
    String value = config.getString(option.section, null, option.name);
    if (value == null) {
      return option.defaultValue;
    } else {
      return value;
    }
  }

  /**
   * Returns library version.
   *
   * @return the library version, not null.
   */
  @NotNull
  public String getLibraryVersion() {
    return get(LIBRARY_VERSION_OPTION);
  }

  /**
   * Returns library build number.
   *
   * @return the library build number, can be null.
   */
  @Nullable
  public String getLibraryBuildNumber() {
    return get(LIBRARY_BUILD_NUMBER_OPTION);
  }

  /**
   * Returns library build time.
   *
   * @return the library build timestamp, can be null.
   */
  @Nullable
  public String getLibraryBuildTime() {
    return get(LIBRARY_BUILD_TIME_OPTION);
  }

  /**
   * Returns product version.
   *
   * @return the product version, not null.
   */
  @NotNull
  public String getProductVersion() {
    return get(PRODUCT_VERSION_OPTION);
  }

  /**
   * Returns product build number.
   *
   * @return the product build number, can be null.
   */
  @Nullable
  public String getProductBuildNumber() {
    return get(PRODUCT_BUILD_NUMBER_OPTION);
  }

  /**
   * Returns product build time.
   *
   * @return the product build timestamp, can be null.
   */
  @Nullable
  public String getProductBuildTime() {
    return get(PRODUCT_BUILD_TIME_OPTION);
  }

  /**
   * Returns the URL of the website where a user can report issues.
   *
   * @return the URL of the website where a user can report issues, not null.
   */
  public String getIssueTrackerUrl() {
    return get(SUPPORT_TRACKER_OPTION);
  }

  /**
   * Returns a default committer for a commit message.
   * The product name is used as the PersonIdent name and
   * the support email as the PersonIdent address.
   *
   * @return the specific PersonIdent, not null.
   */
  @NotNull
  public PersonIdent getDefaultCommitter() {
    // The product name becomes the committer name and the support email string becomes the
    // address.
    return new PersonIdent(getProductName(), getSupportEmail());
  }

  /**
   * Returns the default product name.
   * The name is used as a default committer name.
   *
   * @return the product name, not null.
   */
  @NotNull
  public String getProductName() {
    return get(PRODUCT_NAME_OPTION);
  }

  /**
   * Returns a support email address.
   * The email address is used as a committer's email address.
   *
   * @return the email address to contact support members, not null.
   */
  public String getSupportEmail() {
    return get(SUPPORT_EMAIL_OPTION);
  }

  /**
   * Hash and equality depend only on the config, so two objects built from equal configs are
   * equal.
   */
  @Override
  public int hashCode() {
    return config.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    GxVersion otherVersion = (GxVersion) o;

    if (!config.equals(otherVersion.config))
      return false;

    return true;
  }

  @Override
  public String toString() {
    return config.toText();
  }

  /**
   * Links a config section and name to a manifest attribute name and a default, which may be null.
   */
  private static class Option {
    private final String section;
    private final String name;
    private final String property;
    private final String defaultValue;

    private Option(String section, String name, String property, String defaultValue) {
      this.section = section;
      this.name = name;
      this.property = property;
      this.defaultValue = defaultValue;
    }
  }
}
