// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.rest.repository.RestRef.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.repository.Ref;

import java.util.LinkedHashMap;

/**
 * The REST form of a ref.
 */
public class RestRef extends LinkedHashMap<String, Object> {

    public RestRef(Ref ref) {
        put("id", ref.getId());
        put("displayId", ref.getDisplayId());
        put("latestCommit", ref.getLatestCommit());
        put("type", ref.getType());
    }
}
