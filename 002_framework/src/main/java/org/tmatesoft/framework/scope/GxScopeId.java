/*
 * Identifies a scope by an int type, such as the character code 'G' or 'U', plus an int id, and
 * packs both into one long. The factories hand back the shared GLOBAL and UNKNOWN instances for
 * those values and new instances otherwise, so comparisons must use equals.
 */
package org.tmatesoft.framework.scope;

import java.io.Serializable;
import java.util.Objects;

public class GxScopeId implements Serializable {

  public static final GxScopeId UNKNOWN = new GxScopeId('U', 0);
  public static final GxScopeId GLOBAL = new GxScopeId('G', 0);

  private final int type;
  private final int id;

  public static GxScopeId of(int type, int id) {

    if (type == GLOBAL.type && id == GLOBAL.id) {
      return GLOBAL;
    }

    if (type == UNKNOWN.type && id == UNKNOWN.id) {
      return UNKNOWN;
    }

    return new GxScopeId(type, id);

  }

  /**
   * Reverses encoded(): the high 32 bits give the type and the low 32 bits the id. Example: ('P',
   * 7) encodes as 80<<32 | 7 and decodes back to ('P', 7).
   */
  public static GxScopeId of(long encoded) {

    if (encoded == GLOBAL.encoded()) {
      return GLOBAL;
    }

    if (encoded == UNKNOWN.encoded()) {
      return UNKNOWN;
    }

    int type = (int) (encoded >> 32);
    int id = (int) (encoded);

    return of(type, id);

  }

  private GxScopeId(int type, int id) {
    this.type = type;
    this.id = id;
  }

  public int getType() {
    return type;
  }

  public int getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GxScopeId gxScopeId = (GxScopeId) o;
    return type == gxScopeId.type &&
        id == gxScopeId.id;

  }

  /**
   * Places the type in the high 32 bits and the id in the low 32 bits.
   */
  public long encoded() {
    // The id is masked to its 32 bits, so a negative id does not overwrite the type bits.
    return ((long)type) << 32 | (id & 0xFFFFFFFFL);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id);
  }

  @Override
  public String toString() {
    if (this.equals(GLOBAL)) {
      return "GLB";
    } else if (this.equals(UNKNOWN)) {
      return "UNK";
    }
    // Prints the type as a character followed by the id, e.g. ('P', 7) gives "P_7".
    return String.format("%c_%d", type, id);
  }

}
