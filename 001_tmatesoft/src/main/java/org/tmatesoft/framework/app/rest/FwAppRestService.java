/*
 * Exposes the scheduler as JSON endpoints under "scheduler": track by POST or GET, plus schedule
 * and cancel. Each handler decodes the request with the app's JSON codec and delegates to a nested
 * FwRestService subclass. That subclass checks the caller and builds per-scope trackers, and the
 * handler streams the result back through the same codec. Every handler catches any Throwable and
 * turns it into a JSON error body.
 */
package org.tmatesoft.framework.app.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.tmatesoft.framework.app.data.FwAppScopeState;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketSchedulerApp;
import org.tmatesoft.framework.bitbucket.scheduler.FwBitbucketScope;
import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.FwScopeSnapshot;
import org.tmatesoft.framework.scheduler.FwScopeTracker;
import org.tmatesoft.framework.scheduler.FwScopeTreeTracker;
import org.tmatesoft.framework.scheduler.IFwSchedulerApp;
import org.tmatesoft.framework.scheduler.data.FwData;
import org.tmatesoft.framework.scheduler.json.FwJsonCodec;
import org.tmatesoft.framework.scheduler.rest.FwRestError;
import org.tmatesoft.framework.scheduler.rest.FwRestException;
import org.tmatesoft.framework.scheduler.rest.FwRestRequest;
import org.tmatesoft.framework.scheduler.rest.FwRestService;
import org.tmatesoft.framework.scheduler.rest.FwRestStreamingOutput;
import org.tmatesoft.framework.scheduler.util.FwTree;

@Path("scheduler")
@Singleton
@Provider
public class FwAppRestService {

    /**
     * Both fields are built once in the constructor and shared by all requests, since the resource
     * is a singleton.
     */
    private final FwRestService<FwData> restService;
    private final FwJsonCodec<FwData> jsonCodec;

    public FwAppRestService(FwBitbucketSchedulerApp appService) {
        this.restService = new DelegatingRestService(appService);
        this.jsonCodec = appService.getJsonCodec();
    }

    /**
     * This handler returns the delegate's Response directly, while the other handlers wrap a
     * result object.
     */
    @POST
    @Path("track")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response track(@Context SecurityContext securityContext, InputStream request) {
        try {
            return restService.track(securityContext, readRestRequest(request));
        } catch (Throwable th) {
            return toResponse(th);
        }
    }

    /**
     * The GET form carries its request encoded in the query parameter. The delegate answers with a
     * scope tree or a job descriptor; any other type raises the FwRestException below, which the
     * catch turns into an error response.
     */
    @GET
    @Path("track")
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response snapshot(@Context SecurityContext securityContext,
                             @QueryParam("request") String encodedRequest) {
        try {
            Object response = restService.snapshot(securityContext, encodedRequest);
            if (response instanceof FwTree) {
                return toResponse((FwTree<FwScope, FwScopeSnapshot<FwData>>) response);
            } else if (response instanceof FwJobDescriptor) {
                return toResponse((FwJobDescriptor) response);
            }
            throw new FwRestException("unknown response type");
        } catch (Throwable th) {
            return toResponse(th);
        }
    }

    @POST
    @Path("schedule")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response schedule(@Context SecurityContext securityContext, InputStream request) {
        try {
            return toResponse(restService.schedule(securityContext, readRestRequest(request)));
        } catch (Throwable th) {
            return toResponse(th);
        }
    }

    @POST
    @Path("cancel")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousAllowed
    public Response cancel(@Context SecurityContext securityContext, InputStream request) {
        try {
            return toResponse(restService.cancel(securityContext, readRestRequest(request)));
        } catch (Throwable th) {
            return toResponse(th);
        }
    }

    /**
     * A FwRestException supplies its own status, such as the 401 or 403 from the access check;
     * every other Throwable, Errors included, becomes 500. The same code goes into both the status
     * line and the JSON body.
     */
    private Response toResponse(Throwable throwable) {
        int code = throwable instanceof FwRestException ? ((FwRestException) throwable).getCode() : 500;
        FwRestError error = new FwRestError(code, throwable);
        return Response.status(code).entity(new FwRestStreamingOutput<>(error, jsonCodec::writeError))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Success answers 200 and hands serialization to a streaming entity that calls the codec's
     * matching writer.
     */
    private Response toResponse(FwJobDescriptor descriptor) {
        return Response.ok().entity(new FwRestStreamingOutput<>(descriptor, jsonCodec::writeDescriptor))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response toResponse(FwTree<FwScope, FwScopeSnapshot<FwData>> tree) {
        return Response.ok().entity(new FwRestStreamingOutput<>(tree, jsonCodec::writeTree)).type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Decodes the body as UTF-8 and closes the reader, which also closes the stream. IOException
     * becomes FwRestException; other codec failures reach the handler's catch and become 500
     * unless they are FwRestException.
     */
    private FwRestRequest readRestRequest(InputStream is) throws FwRestException {
        try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return jsonCodec.readRestRequest(reader);
        } catch (IOException e) {
            throw new FwRestException(e);
        }
    }

    /**
     * Extends the framework REST service with an access check and with the choice of which scopes
     * each requested scope follows.
     */
    private static class DelegatingRestService extends FwRestService<FwData> {

        DelegatingRestService(IFwSchedulerApp<FwData> application) {
            super(application);
        }

        /**
         * The base check runs first. After that, a request with no principal gets 401, and a
         * principal whose name is not exactly "admin" gets 403. The comparison is case-sensitive,
         * so a user named "Admin" is refused.
         */
        @Override
        protected void beforeScopeRequest(SecurityContext context, FwScope scope) throws FwRestException {
            super.beforeScopeRequest(context, scope);
            // the "skipAuthentication" system property turns the admin check off
            if (Boolean.getBoolean("skipAuthentication")) {
                return;
            }
            if (context.getUserPrincipal() == null) {
                throw new FwRestException(401, "Authentication Required");
            }
            if (!"admin".equals(context.getUserPrincipal().getName())) {
                throw new FwRestException(403, "Access Denied");
            }
        }

        /**
         * Builds a new tracker on each call. The tree factory captures treeOrder, so every tree it
         * makes is ordered the same way the predicates compare scopes. The state predicate returns
         * false for null and for INITIAL, so only MODIFIED and CONFIGURED pass.
         */
        @Override
        protected FwScopeTracker<FwData> getScopeTracker(FwScope scope) {
            // In the project and repository branches, treeOrder is called with the higher-level
            // scope first, as in a project and one of its repositories.
            BiFunction<FwScope, FwScope, Boolean> treeOrder = getApplication().getTypeBinder().getScopeTreeOrder();
            Supplier<FwTree<FwScope, FwScopeSnapshot<FwData>>> treeFactory =
                    () -> FwTree.newTree(treeOrder, FwScopeSnapshot::getScope);
            // root and project scopes track their non-initial repositories; a repository tracks only its ancestors
            if (FwBitbucketScope.ROOT.equals(scope)) {
                return new FwScopeTreeTracker<>(
                        treeFactory,
                        treeOrder,
                        scope,
                        s -> s.getType() == FwBitbucketScope.Type.REPOSITORY,
                        s -> s != null && s != FwAppScopeState.INITIAL,
                        s -> true);
            } else if (scope.getType() == FwBitbucketScope.Type.PROJECT) {
                return new FwScopeTreeTracker<>(
                        treeFactory,
                        treeOrder,
                        scope,
                        s -> s.getType() == FwBitbucketScope.Type.REPOSITORY && treeOrder.apply(scope, s),
                        s -> s != null && s != FwAppScopeState.INITIAL,
                        s -> FwBitbucketScope.ROOT.equals(s) || s.getType() == FwBitbucketScope.Type.REPOSITORY && treeOrder.apply(s, scope));
            } else if (scope.getType() == FwBitbucketScope.Type.REPOSITORY) {
                // The first two predicates always return false; only the root and the project
                // ordered before this repository pass the last one.
                return new FwScopeTreeTracker<>(
                        treeFactory,
                        treeOrder,
                        scope,
                        s -> false,
                        s -> false,
                        s -> FwBitbucketScope.ROOT.equals(s) || s.getType() == FwBitbucketScope.Type.PROJECT && treeOrder.apply(s, scope));
            }
            // Any other scope type yields no tracker and returns null.
            return null;
        }

    }

}
