// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.rest.repository.RestRepository.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.project.RestProject;

import java.util.LinkedHashMap;

/**
 * The REST form of a repository, with its project.
 */
public class RestRepository extends LinkedHashMap<String, Object> {

    public RestRepository(Repository repository) {
        put("slug", repository.getSlug());
        put("id", repository.getId());
        put("name", repository.getName());
        put("description", repository.getDescription());
        put("state", repository.getState());
        put("statusMessage", repository.getStatusMessage());
        put("public", repository.isPublic());
        put("project", new RestProject(repository.getProject()));
    }

    public RestProject getProject() {
        return (RestProject) get("project");
    }
}
