package org.tmatesoft.framework.scheduler.data;

/**
 * Marker interface that used to determine context where definite key may be applicable. For example <code>LICENSE</code> marker
 * may denote some license-related key, and <code>REST</code> - rest-related etc. You may also utilize type hierarchy.
 */
public interface IFwDataKeyType {
}
