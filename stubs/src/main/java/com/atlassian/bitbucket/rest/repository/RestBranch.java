// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.rest.repository.RestBranch.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.repository.Branch;

/**
 * The REST form of a branch.
 */
public class RestBranch extends RestRef {

    public RestBranch(Branch branch) {
        super(branch);
    }
}
