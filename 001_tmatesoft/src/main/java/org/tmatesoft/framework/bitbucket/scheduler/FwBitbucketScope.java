/*
 * Defines the three scope types and the single root scope, id 0, above every project scope.
 */
package org.tmatesoft.framework.bitbucket.scheduler;

import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.IFwScopeType;

public class FwBitbucketScope {

    public static FwScope ROOT = new FwScope(Type.ROOT, 0);

    public enum Type implements IFwScopeType {
        ROOT, PROJECT, REPOSITORY
    }
}
