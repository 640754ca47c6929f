// Stands in for the Bitbucket host: its own changes to projects and repositories, made over HTTP.
package stubs.host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's administration, served under {@code /host}. Each change publishes the host's event for
 * it and answers 204, or 404 when the project or repository does not exist:
 * <ul>
 * <li>{@code POST /host/projects/KEY?name=..&description=..}: {@code ProjectModifiedEvent};</li>
 * <li>{@code POST /host/projects/KEY/avatar}: {@code ProjectAvatarUpdatedEvent};</li>
 * <li>{@code POST /host/projects/KEY/repos/SLUG?name=..&description=..&project=OTHER}:
 * {@code RepositoryModifiedEvent} (with {@code project}, a move);</li>
 * <li>{@code DELETE /host/projects/KEY/repos/SLUG}: {@code RepositoryDeletedEvent}.</li>
 * </ul>
 */
public class HostAdmin extends HttpServlet {

    private final Seed seed;
    private final HostEvents events;

    public HostAdmin(Seed seed, HostEvents events) {
        this.seed = seed;
        this.events = events;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = getPath(req);
        String name = req.getParameter("name");
        String description = req.getParameter("description");
        Object event = null;
        if (path.length == 2) {
            event = seed.updateProject(path[1], name, description);
        } else if (path.length == 3 && "avatar".equals(path[2])) {
            event = seed.updateProjectAvatar(path[1]);
        } else if (path.length == 4 && "repos".equals(path[2])) {
            event = seed.updateRepository(path[1], path[3], name, description, req.getParameter("project"));
        }
        publish(event, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = getPath(req);
        publish(path.length == 4 && "repos".equals(path[2]) ? seed.deleteRepository(path[1], path[3]) : null, resp);
    }

    private void publish(Object event, HttpServletResponse resp) throws IOException {
        if (event == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        events.publish(event);
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /** "/projects/KEY/repos/SLUG" gives [projects, KEY, repos, SLUG]; any other start gives none. */
    private static String[] getPath(HttpServletRequest req) {
        String path = req.getPathInfo();
        return path != null && path.startsWith("/projects/") ? path.substring(1).split("/") : new String[0];
    }
}
