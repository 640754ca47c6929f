/*
 * Single ref type marking refs built from a bare commit hash.
 */
package org.tmatesoft.framework.bitbucket.ref;

import com.atlassian.bitbucket.repository.RefType;

public enum GxCommitRefType implements RefType {

    COMMIT;

}
