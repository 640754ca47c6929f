/*
 * Identifies a scope by an enum-backed type, two numeric ids and an optional name, and converts it
 * to and from text. toString joins the parts with underscores and drops trailing parts that are
 * zero or null. valueOf reverses that against a given enum class. equals and hashCode use all four
 * fields, so parsed and constructed scopes compare equal when their parts match.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;
import java.util.Objects;

public class FwScope implements Serializable {

    private final IFwScopeType type;
    private final long id;
    private final long secondaryId;
    private final String name;

    public FwScope(IFwScopeType type) {
        this(type, 0, 0, null);
    }

    public FwScope(IFwScopeType type, long id) {
        this(type, id, 0, null);
    }

    public FwScope(IFwScopeType type, long id, long secondaryId, String name) {
        this.type = type;
        this.id = id;
        this.secondaryId = secondaryId;
        this.name = name;
    }

    public IFwScopeType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public long getSecondaryId() {
        return secondaryId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(type.name());

        if (id > 0 || secondaryId > 0 || name != null) {
            builder.append('_').append(id);
            if (secondaryId > 0 || name != null) {
                builder.append('_').append(secondaryId);

                if (name != null) {
                    builder.append('_').append(name);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Accepts only decimal digits and returns -1 for an empty span or any other character, so a
     * minus sign is rejected. For example "42" gives 42.
     */
    private static long parseId(String id, int start, int end) {
        if (start == end) {
            return -1L;
        }

        long result = 0;

        for (int i = start; i < end; i++) {
            char ch = id.charAt(i);

            if (ch < '0' || ch > '9') {
                return -1L;
            }

            result *= 10;
            result += (ch - '0');
        }

        return result;
    }

    /**
     * Splits on underscores: the first part is the enum constant, the second the id, the third the
     * secondary id, and the rest is the name, which may itself contain underscores. For example
     * "X_5_0_a_b" gives id 5, secondary 0 and name "a_b".
     */
    public static FwScope valueOf(String s, Class typeClass) {

        IFwScopeType type = null;
        long id = 0L, secondaryId = 0;
        String name = null;

        int from = 0, part = 0;

        for (int i = 0; i <= s.length(); i++) {
            // Treating the end of the string as a separator lets the last part be handled by the
            // same branch.
            if (i == s.length() || s.charAt(i) == '_') {
                if (part == 0) {
                    try {
                        // An unknown constant, an empty type part or a typeClass that is not an
                        // enum throws here, and the method returns null.
                        type = (IFwScopeType)Enum.valueOf(typeClass, s.substring(from, i));
                    } catch (Throwable e) {
                        return null;
                    }
                } else if (part == 1) {
                    // An empty span such as the one in "X__1" makes parseId return -1, so the
                    // whole parse fails.
                    id = parseId(s, from, i);
                    if (id < 0) {
                        return null;
                    }
                } else if (part == 2) {
                    secondaryId = parseId(s, from, i);
                    if (secondaryId < 0) {
                        return null;
                    }
                } else if (part == 3) {
                    name = s.substring(from);
                    break;
                }

                from = i + 1;
                ++part;
            }
        }

        if (type == null) {
            return null;
        }

        return new FwScope(type, id, secondaryId, name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FwScope)) return false;
        FwScope that = (FwScope)o;
        return id == that.id && type.equals(that.type) && secondaryId == that.secondaryId && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, secondaryId, type, name);
    }
}
