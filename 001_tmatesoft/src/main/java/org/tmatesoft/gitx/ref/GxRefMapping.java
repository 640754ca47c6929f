/*
 * Holds an ordered list of ref specs that translate ref names between a repository and a module;
 * each direction tries the specs in list order and uses the first that matches. Match methods only
 * test, map methods return the other side of the expanded spec, and reverse swaps the sides of
 * every spec. Being Reversible, it is swapped when a mapped-object option set is reversed.
 */
package org.tmatesoft.gitx.ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;
import org.tmatesoft.gitx.options.Reversible;

public class GxRefMapping implements Reversible<GxRefMapping> {
    /**
     * Holds no specs, so it matches nothing and every map call returns null.
     */
    public static final GxRefMapping EMPTY = new GxRefMapping(Collections.emptyList());

    public static GxRefMapping create(@NotNull String spec) {
        return create(Collections.singletonList(spec));
    }

    /**
     * Parses each string with GxRefSpec.parse, keeping their order.
     */
    public static GxRefMapping create(@NotNull List<String> specs) throws GxException {
        List<GxRefSpec> parsedSpecs = new ArrayList<GxRefSpec>(specs.size());
        for (String spec: specs) {
            parsedSpecs.add(GxRefSpec.parse(spec));
        }
        return new GxRefMapping(parsedSpecs);
    }

    private final List<GxRefSpec> specs;

    private GxRefMapping(List<GxRefSpec> specs) {
        this.specs = specs;
    }

    public List<GxRefSpec> getSpecs() {
        return specs;
    }

    /**
     * True when any spec matches; an empty list gives false.
     */
    public boolean matchesRepositoryRef(String repositoryRef) {
        for (GxRefSpec spec: specs) {
            if (spec.matchesRepositoryRef(repositoryRef)) return true;
        }
        return false;
    }

    public boolean matchesModuleRef(String moduleRef) {
        for (GxRefSpec spec: specs) {
            if (spec.matchesModuleRef(moduleRef)) return true;
        }
        return false;
    }

    /**
     * Returns the module side of the first spec that matches and expands the given ref, or null
     * when none does.
     */
    @Nullable
    public String mapRepositoryRef(String repositoryRef) {
        GxRefSpec spec = matchAndExpandRepositoryRef(repositoryRef);
        if (spec == null) {
            return null;
        } else {
            return spec.getModulePart();
        }
    }

    @Nullable
    public GxRefSpec matchAndExpandRepositoryRef(String repositoryRef) {
        for (GxRefSpec spec: specs) {
            GxRefSpec expanded = spec.matchAndExpandRepositoryRef(repositoryRef);
            if (expanded != null) return expanded;
        }
        return null;
    }

    /**
     * Mirror of mapRepositoryRef: the first spec expanded from the module ref gives its repository
     * side.
     */
    @Nullable
    public String mapModuleRef(String moduleRef) {
        GxRefSpec spec = matchAndExpandModuleRef(moduleRef);
        if (spec == null) {
            return null;
        } else {
            return spec.getRepositoryPart();
        }
    }

    @Nullable
    public GxRefSpec matchAndExpandModuleRef(String moduleRef) {
        for (GxRefSpec spec: specs) {
            GxRefSpec expanded = spec.matchAndExpandModuleRef(moduleRef);
            if (expanded != null) return expanded;
        }
        return null;
    }

    /**
     * The same specs with the repository and module parts swapped.
     */
    @Override
    public GxRefMapping reverse() {
        // Rebuilds each spec as "module:repository" text and parses it again, so the result holds
        // new spec objects in the same order.
        return create(specs.stream().map(spec -> spec.getModulePart() + ":" + spec.getRepositoryPart())
                .collect(Collectors.toList()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(specs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxRefMapping that = (GxRefMapping) o;

        // Equality follows the spec list, so order matters.
        return Objects.equals(specs, that.specs);
    }

    @Override
    public String toString() {
        return specs.stream().map(Object::toString).collect(Collectors.joining("; "));
    }
}
