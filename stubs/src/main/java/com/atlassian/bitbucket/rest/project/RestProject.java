// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.rest.project.RestProject.
package com.atlassian.bitbucket.rest.project;

import com.atlassian.bitbucket.project.Project;

import java.util.LinkedHashMap;

/**
 * The REST form of a project.
 */
public class RestProject extends LinkedHashMap<String, Object> {

    public RestProject(Project project) {
        put("key", project.getKey());
        put("id", project.getId());
        put("name", project.getName());
        put("description", project.getDescription());
        put("public", project.isPublic());
        put("type", project.getType());
    }

    public void setAvatarUrl(String avatarUrl) {
        put("avatarUrl", avatarUrl);
    }
}
