/*
 * Exposes the scheduler's query, schedule and cancel operations as JSON POST endpoints in
 * Bitbucket. Each endpoint wraps the inherited handler in a StreamingOutput. The request body is
 * therefore read and the answer written only when JAX-RS streams the response, after the resource
 * method has returned. The current Bitbucket user supplies the id that the base service asks for
 * through getUserId.
 */
package org.tmatesoft.framework.bitbucket.rest;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.job.GxJobService;
import org.tmatesoft.framework.json.GxJsonService;
import org.tmatesoft.framework.license.GxLicenseService;
import org.tmatesoft.framework.log.GxLogService;
import org.tmatesoft.framework.query.GxQueryService;
import org.tmatesoft.framework.rest.GxRestService;
import org.tmatesoft.util.event.GxProgressMonitor;

@Component
@Path("scheduler")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GxBitbucketRestService
        extends GxRestService {

    private final AuthenticationContext authenticationService;

    @Autowired
    public GxBitbucketRestService(GxJsonService jsonService, GxJobService jobService, GxQueryService queryService,
                                  GxLicenseService licenseService, GxLogService<?> logService,
                                  @ComponentImport AuthenticationContext authenticationService) {
        super(jsonService, jobService, queryService, licenseService, logService);

        this.authenticationService = authenticationService;
    }

    @POST
    @Path("query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response query(@Context SecurityContext securityContext, InputStream request) {
        // The nested resources close in reverse order: the UTF-8 writer is flushed and closed
        // before the monitor, so all of handleQuery's output has been written when the monitor
        // closes.
        StreamingOutput stream = output -> {
            try (GxProgressMonitor monitor = createRestRequestMonitor("query")) {
                try (Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                    handleQuery(writer, new InputStreamReader(request, StandardCharsets.UTF_8), monitor);
                }
            }
        };

        return okResponse(stream);
    }

    @POST
    @Path("schedule")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response schedule(@Context SecurityContext securityContext, InputStream request) {
        // Same streaming pattern as query, with the schedule handler and its own monitor name.
        StreamingOutput stream = output -> {
            try (GxProgressMonitor monitor = createRestRequestMonitor("schedule")) {
                try (Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                    handleSchedule(writer, new InputStreamReader(request, StandardCharsets.UTF_8), monitor);
                }
            }
        };

        return okResponse(stream);
    }

    @POST
    @Path("cancel")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancel(@Context SecurityContext securityContext, InputStream request) {
        // Same streaming pattern as query, with the cancel handler and its own monitor name.
        StreamingOutput stream = output -> {
            try (GxProgressMonitor monitor = createRestRequestMonitor("cancel")) {
                try (Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                    handleCancel(writer, new InputStreamReader(request, StandardCharsets.UTF_8), monitor);
                }
            }
        };

        return okResponse(stream);
    }

    private Response okResponse(StreamingOutput stream) {
        // Every endpoint answers 200 with the streamed body, and no-store keeps clients and
        // proxies from caching the result.
        return Response.ok(stream).header("Cache-Control", "no-store").build();
    }

    @Override
    protected int getUserId() {
        // A request with no authenticated user has no current user and is reported as id 0.
        ApplicationUser user = authenticationService.getCurrentUser();
        if (user != null) return user.getId();
        return 0;
    }

}
