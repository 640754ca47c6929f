// Stands in for the Bitbucket host's AvatarService: the URL of a project's avatar.
package stubs.host.service;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;

/**
 * A project's avatar is at {@code <context path>/projects/KEY/avatar.png?s=<size>&v=<time of its
 * last change>}, so a new avatar gets a new URL.
 */
public class HostAvatarService implements AvatarService {

    private final NavBuilder navBuilder;
    private final ProjectService projectService;

    public HostAvatarService(NavBuilder navBuilder, ProjectService projectService) {
        this.navBuilder = navBuilder;
        this.projectService = projectService;
    }

    @Override
    public String getUrlForProject(Project project, AvatarRequest request) {
        long timestamp = projectService.getAvatar(project.getId(), request.getSize()).getTimestamp();
        return navBuilder.buildRelative() + "/projects/" + project.getKey() + "/avatar.png?s=" + request.getSize() + "&v=" + timestamp;
    }
}
