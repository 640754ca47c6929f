package org.tmatesoft.gitx.ref;

import java.util.Objects;

import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

/**
 * Wraps a JGit RefSpec. The source side is the repository ref and the destination side is the
 * module ref. ALLOW_MISMATCH lets a wildcard appear on only one side without failing the parse.
 */
public class GxRefSpec {

  private final RefSpec spec;

  private GxRefSpec(RefSpec spec) {
    this.spec = spec;
  }

  public static GxRefSpec parse(@NotNull String spec) throws GxException {
    try {
      return new GxRefSpec(new RefSpec(spec, RefSpec.WildcardMode.ALLOW_MISMATCH));
    } catch (IllegalArgumentException iae) {
      // Malformed specs reach callers as GxException, not as an unchecked exception.
      throw GxException.wrap(iae);
    }
  }

  public String getRepositoryPart() {
    return spec.getSource();
  }

  public String getModulePart() {
    return spec.getDestination();
  }

  public boolean matchesRepositoryRef(String repositoryRef) {
    return spec.matchSource(repositoryRef);
  }

  public boolean matchesModuleRef(String moduleRef) {
    return spec.matchDestination(moduleRef);
  }

  @Nullable
  public GxRefSpec matchAndExpandRepositoryRef(String repositoryRef) {
    if (spec.matchSource(repositoryRef)) {
      if (!RefSpec.isWildcard(spec.getSource())) return this;
      return new GxRefSpec(bothWildcards()
          ? new RefSpec(spec.toString()).expandFromSource(repositoryRef) : spec.setSource(repositoryRef));
    } else {
      return null;
    }
  }

  @Nullable
  public GxRefSpec matchAndExpandModuleRef(String moduleRef) {
    if (spec.matchDestination(moduleRef)) {
      if (!RefSpec.isWildcard(spec.getDestination())) return this;
      return new GxRefSpec(bothWildcards()
          ? new RefSpec(spec.toString()).expandFromDestination(moduleRef) : spec.setDestination(moduleRef));
    } else {
      return null;
    }
  }

  // JGit expands only specs parsed with matching wildcards, so expansion goes through such a copy;
  // a spec with a wildcard on one side only gets just the matched side replaced. A side without a
  // wildcard matches only itself, so then the spec stays as it is.
  private boolean bothWildcards() {
    return RefSpec.isWildcard(spec.getSource()) && RefSpec.isWildcard(spec.getDestination());
  }

  @Override
  public int hashCode() {
    return Objects.hash(spec);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GxRefSpec refSpec = (GxRefSpec) o;
    return Objects.equals(spec, refSpec.spec);
  }

  @Override
  public String toString() {
    return spec.toString();
  }
}
