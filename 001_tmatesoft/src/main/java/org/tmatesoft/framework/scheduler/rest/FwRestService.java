/*
 * Serves the scheduler over JAX-RS under "scheduler". POST track streams updates, GET track
 * returns a one-off snapshot, and schedule and cancel submit a job descriptor to the job executor
 * and block on the returned Future. Each operation first validates the request. It then calls
 * beforeScopeRequest, before any call to the executor. Streaming works by handing the executor a
 * BlockingQueue. An FwQueueFeeder drains that queue into the response Writer, writing a separator
 * after each item and on each idle poll.
 */
package org.tmatesoft.framework.scheduler.rest;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.FwJobState;
import org.tmatesoft.framework.scheduler.FwScope;
import org.tmatesoft.framework.scheduler.FwScopeSnapshot;
import org.tmatesoft.framework.scheduler.FwScopeTracker;
import org.tmatesoft.framework.scheduler.FwScopeTreeTracker;
import org.tmatesoft.framework.scheduler.IFwJobTracker;
import org.tmatesoft.framework.scheduler.IFwSchedulerApp;
import org.tmatesoft.framework.scheduler.util.FwQueueFeeder;
import org.tmatesoft.framework.scheduler.util.FwTree;

@Path("scheduler")
@Provider
public class FwRestService<D extends Serializable> {
    /**
     * This is the only state and is shared by every request this instance serves. snapshot and
     * getScopeTracker read the field directly, while the other paths go through getApplication.
     */
    private final IFwSchedulerApp<D> appService;

    public FwRestService(IFwSchedulerApp<D> appService) {
        this.appService = appService;
    }

    @POST
    @Path("track")
    @Consumes("application/json")
    @Produces("application/json")
    public Response track(@Context SecurityContext securityContext, FwRestRequest request) throws FwRestException {
        if (request == null) {
            throw new FwRestException("track data not specified");
        }
        if (request.getSettings() == null) {
            throw new FwRestException("connection settings not specified");
        }
        FwJobDescriptor descriptor = request.getRequest();
        if (descriptor == null || descriptor.getScope() == null) {
            throw new FwRestException("scope not specified");
        }
        FwScope scope = descriptor.getScope();
        // Runs before anything is registered with the executor, so a hook that throws leaves no
        // queue to release.
        beforeScopeRequest(securityContext, scope);
        FwQueueFeeder<?, Writer> feeder;
        // With no id (zero or negative) and no uuid, the whole scope tree is streamed. Otherwise
        // only the single identified job is streamed.
        if (descriptor.getId() <= 0 && descriptor.getUuid() == null) {
            BlockingQueue<FwTree<FwScope, FwScopeSnapshot<D>>> queue
                    = getApplication().getJobExecutor().track(getScopeTracker(scope));
            // The eof test never fires, so a tree stream ends only when the long-poll duration
            // expires or the thread is interrupted. The shutdown callback then releases the
            // tracked queue.
            feeder = createFeeder(request.getSettings(), queue, createScopeTreeReporter(scope), s -> false, w -> getApplication().getJobExecutor().release(queue));
        } else {
            BlockingQueue<FwJobDescriptor> queue = new LinkedBlockingQueue<>();
            // Each descriptor the tracker reports is pushed into the local queue that the feeder
            // drains.
            IFwJobTracker<?> t = IFwJobTracker.tracker(null, (d, v) -> queue.offer(d), d -> false);
            getApplication().getJobExecutor().track(request.getRequest(), t);
            // This stream stops right after writing a descriptor whose state is completed. No
            // shutdown callback is needed because the queue is local.
            feeder = createFeeder(request.getSettings(), queue, getApplication().getJsonCodec()::writeDescriptor, d -> d.getState().isCompleted(), null);
        }

        // The feeder does not run yet. The container runs it when it writes the entity, after this
        // method has returned.
        Consumer<Writer> f = feeder::feed;
        return Response.ok().entity(new FwRestStreamingOutput<>(f)).build();
    }

    @GET
    @Path("track")
    @Produces("application/json")
    public Object snapshot(@Context SecurityContext securityContext, @QueryParam("request") String encodedRequest) throws FwRestException {
        // The query parameter holds a JSON-encoded descriptor. An absent parameter becomes null
        // and is rejected below.
        FwJobDescriptor request = encodedRequest == null ? null : appService.getJsonCodec().readDescriptor(new StringReader(encodedRequest));
        if (request == null) {
            throw new FwRestException("request not specified");
        }
        // A scope with an id or uuid selects one job, and a scope alone selects the tree. Without
        // a scope the request is rejected.
        if (request.getScope() != null && (request.getId() > 0 || request.getUuid() != null)) {
            return jobSnapshot(securityContext, request);
        } else if (request.getScope() != null) {
            return scopeSnapshot(securityContext, request);
        }
        throw new FwRestException("neither scope nor job id is specified");
    }

    public FwTree<FwScope, FwScopeSnapshot<D>> scopeSnapshot(@Context SecurityContext securityContext, FwJobDescriptor descriptor) throws FwRestException {
        if (descriptor.getScope() == null) {
            throw new FwRestException("scope not specified");
        }
        FwScope scope = descriptor.getScope();
        beforeScopeRequest(securityContext, scope);
        BlockingQueue<FwTree<FwScope, FwScopeSnapshot<D>>> queue
                = getApplication().getJobExecutor().track(getScopeTracker(scope));
        try {
            // poll() does not wait, so this returns null if nothing is queued at the moment of the
            // call.
            return queue.poll();
        } finally {
            // Releases the registration whether or not the poll succeeded.
            getApplication().getJobExecutor().release(queue);
        }
    }

    public FwJobDescriptor jobSnapshot(@Context SecurityContext securityContext, FwJobDescriptor descriptor) throws FwRestException {
        if (descriptor.getScope() == null) {
            throw new FwRestException("scope not specified");
        }
        if (descriptor.getUuid() == null && descriptor.getId() <= 0) {
            throw new FwRestException("job id or uuid not specified");
        }
        FwScope scope = descriptor.getScope();
        beforeScopeRequest(securityContext, scope);
        Future<FwJobDescriptor> query =  getApplication().getJobExecutor().track(descriptor, IFwJobTracker.defaultTracker());
        try {
            // Blocks the request thread until the executor completes the future. Interruption and
            // execution failures both surface as FwRestException.
            return query.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new FwRestException(e);
        }
    }

    @POST
    @Path("schedule")
    @Consumes("application/json")
    @Produces("application/json")
    public FwJobDescriptor schedule(@Context SecurityContext securityContext, FwRestRequest request) throws FwRestException {
        if (request == null) {
            throw new FwRestException("request data not specified");
        }
        FwJobDescriptor descriptor = request.getRequest();
        if (descriptor == null) {
            throw new FwRestException("job descriptor not specified");
        }
        if (descriptor.getName() == null) {
            throw new FwRestException("job name not specified");
        }
        if (descriptor.getScope() == null) {
            throw new FwRestException("scope not specified");
        }
        beforeScopeRequest(securityContext, descriptor.getScope());
        Future<FwJobDescriptor> scheduled =
                getApplication().getJobExecutor().schedule(descriptor, IFwJobTracker.notStateTracker(FwJobState.SUBMITTED));
        try {
            return scheduled.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new FwRestException(e);
        }
    }

    @POST
    @Path("cancel")
    @Consumes("application/json")
    @Produces("application/json")
    public FwJobDescriptor cancel(@Context SecurityContext securityContext, FwRestRequest request) throws FwRestException {
        if (request == null) {
            throw new FwRestException("request data not specified");
        }
        FwJobDescriptor descriptor = request.getRequest();
        if (descriptor == null) {
            throw new FwRestException("job descriptor not specified");
        }
        // Unlike schedule, cancel needs an id or uuid, and it checks this before the scope.
        if (descriptor.getId() <= 0 && descriptor.getUuid() == null) {
            throw new FwRestException("job id or uuid not specified");
        }
        if (descriptor.getScope() == null) {
            throw new FwRestException("scope not specified");
        }
        beforeScopeRequest(securityContext, descriptor.getScope());
        Future<FwJobDescriptor> cancelled =
                getApplication().getJobExecutor().cancel(descriptor, IFwJobTracker.completionTracker());
        try {
            return cancelled.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new FwRestException(e);
        }
    }

    protected IFwSchedulerApp<D> getApplication() {
        return appService;
    }

    /**
     * Does nothing by default. Every endpoint calls it before touching the executor, so an
     * override can reject a request by throwing FwRestException.
     */
    protected void beforeScopeRequest(SecurityContext context, FwScope scope) throws FwRestException {
    }

    /**
     * Snapshot trees are keyed by each snapshot's scope and ordered by the type binder's scope
     * order. That is the same relation FwTree uses as its ancestor test. The three predicates
     * compare a scope s against the requested scope in each direction, and the middle one accepts
     * everything.
     */
    protected FwScopeTracker<D> getScopeTracker(FwScope scope) {
        final BiFunction<FwScope, FwScope, Boolean> treeOrder = appService.getTypeBinder().getScopeTreeOrder();
        Supplier<FwTree<FwScope, FwScopeSnapshot<D>>> treeFactory =
                () -> FwTree.newTree(treeOrder, FwScopeSnapshot::getScope);
        return new FwScopeTreeTracker<D>(treeFactory, treeOrder, scope,
                s -> treeOrder.apply(scope, s),
                s -> true,
                s -> treeOrder.apply(s, scope));
    }

    protected BiConsumer<FwTree<FwScope, FwScopeSnapshot<D>>, Writer> createScopeTreeReporter(FwScope scope) {
        // The scope argument is not used here. Subclasses can override this to change what a tree
        // is written as.
        return getApplication().getJsonCodec()::writeTree;
    }

    private static <T> FwQueueFeeder<T, Writer> createFeeder(
            FwRestConnectionSettings settings,
            BlockingQueue<T> queue,
            BiConsumer<T, Writer> feedData,
            Predicate<T> eof,
            Consumer<Writer> shutdown) {
        // The long-poll duration becomes the feeder's session length, and the ping interval
        // becomes its poll timeout. After each item the separator is written and flushed, and an
        // idle poll writes the separator alone as a heartbeat.
        String separator = settings.getSeparator();
        return new FwQueueFeeder<>(
                settings.getLongPollDuration(),
                settings.getLongPollPingInterval(),
                queue,
                feedData.andThen((x, w) -> writeSeparator(separator, w)),
                w -> writeSeparator(separator, w),
                eof,
                shutdown);
    }

    /**
     * A null separator still flushes the writer. IOException is rethrown unchecked because the
     * functional interfaces cannot throw it, and FwRestStreamingOutput wraps it back into an
     * IOException.
     */
    private static void  writeSeparator(String separator, Writer writer) {
        try {
            if (separator != null) {
                writer.write(separator);
            }
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
