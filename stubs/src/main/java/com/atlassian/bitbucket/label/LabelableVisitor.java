// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.label.LabelableVisitor.
package com.atlassian.bitbucket.label;

/**
 * Visits a labelable object.
 */
public interface LabelableVisitor<T> {
}
