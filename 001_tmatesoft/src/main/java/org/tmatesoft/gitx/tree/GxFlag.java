/*
 * Entry markers; toLetter gives each flag's first letter for entry printing.
 */
package org.tmatesoft.gitx.tree;

public enum GxFlag {
  INTERESTING,
  PROCESSED,
  BLOB_CONVERTED,
  UPDATE_ATTRIBUTES;

  public String toLetter() {
    String name = name();
    if (name.isEmpty())
      return "_";
    return String.valueOf(name.charAt(0));
  }
}
