/*
 * Serializable scope type identified by its name, which any enum constant supplies.
 */
package org.tmatesoft.framework.scheduler;

import java.io.Serializable;

public interface IFwScopeType extends Serializable {
    String name();
}
