// Stands in for the Bitbucket host's API type com.atlassian.bitbucket.avatar.AvatarService.
package com.atlassian.bitbucket.avatar;

import com.atlassian.bitbucket.project.Project;

/**
 * Avatar URLs.
 */
public interface AvatarService {

    String getUrlForProject(Project project, AvatarRequest request);
}
