// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.rest.repository.RestTag.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.repository.Tag;

/**
 * The REST form of a tag.
 */
public class RestTag extends RestRef {

    public RestTag(Tag tag) {
        super(tag);
    }
}
