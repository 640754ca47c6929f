/*
 * Pairs a full ref name with the object id it points to. It is built from a JGit Ref or parsed
 * from a text line of the form "<hex id> <name>", the same form toString writes. Equality and
 * hashing use both fields.
 */
package org.tmatesoft.gitx.ref;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.error.GxException;

/**
 * Reference name.
 */
public class GxResolvedRef {

  /**
   * Full ref name, starts with "refs/"
   * For example, for branch "master", ref name is "refs/heads/master"
   */
  @NotNull
  private final String name;
  @NotNull
  private final ObjectId objectId;

  public GxResolvedRef(@NotNull String name, @NotNull ObjectId objectId) {
    this.name = name;
    this.objectId = objectId;
  }

  public static GxResolvedRef fromRef(Ref ref) {
    return new GxResolvedRef(ref.getName(), ref.getObjectId());
  }

  @NotNull
  public static GxResolvedRef fromString(@NotNull String line) throws GxException {
    // Load name line
    if (line.length() < Constants.OBJECT_ID_STRING_LENGTH + " refs/".length()) {
      throw new GxException("Invalid name line: %s", line);
    }

    try {
      // Malformed hex makes ObjectId.fromString throw IllegalArgumentException, which the catch
      // below wraps.
      ObjectId objectId = ObjectId.fromString(line.substring(0, Constants.OBJECT_ID_STRING_LENGTH));
      // Exactly one character after the id is skipped as the separator, and trim drops trailing
      // whitespace such as a line ending.
      String ref = line.substring(Constants.OBJECT_ID_STRING_LENGTH + " ".length()).trim();
      if (!ref.startsWith(Constants.R_REFS)) {
        throw new GxException("Invalid name line, name does not start with 'refs/': %s", line);
      }

      return new GxResolvedRef(ref, objectId);
    } catch (IllegalArgumentException iae) {
      throw GxException.wrap(iae);
    }
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public ObjectId getObjectId() {
    return objectId;
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + objectId.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GxResolvedRef that = (GxResolvedRef) o;

    if (!name.equals(that.name)) return false;
    if (!objectId.equals(that.objectId)) return false;

    return true;
  }

  @Override
  public String toString() {
    return objectId.name() + ' ' + name;
  }
}
