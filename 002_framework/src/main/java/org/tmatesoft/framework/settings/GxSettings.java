package org.tmatesoft.framework.settings;

import java.io.Serializable;

/**
 * The settings of one scope and type. They travel in job arguments, so they are Serializable.
 */
public interface GxSettings extends Serializable {
}
