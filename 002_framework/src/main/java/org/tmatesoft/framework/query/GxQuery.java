package org.tmatesoft.framework.query;

import java.util.Objects;

import org.tmatesoft.framework.scope.GxScopeId;

/**
 * A query of some type for some scope, compared by value. Gson builds it, as this class or a
 * subclass registered for the type; a query of unknown type stays a plain GxQuery.
 */
public class GxQuery {

    private String type;
    private GxScopeId scope;

    public GxQuery() {
    }

    public String getType() {
        return type;
    }

    public GxScopeId getScope() {
        return scope;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxQuery query = (GxQuery) o;
        return Objects.equals(type, query.type) && Objects.equals(scope, query.scope);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, scope);
    }

    /**
     * Short form used as the log qualifier, e.g. "job@R_7".
     */
    @Override
    public String toString() {
        return type + "@" + scope;
    }
}
