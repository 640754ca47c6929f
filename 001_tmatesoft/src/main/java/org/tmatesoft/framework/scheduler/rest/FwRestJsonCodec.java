/*
 * JAX-RS provider for JSON bodies that hands all encoding and decoding to the application's
 * FwJsonCodec, always in UTF-8. It writes FwTree, FwJobDescriptor, FwRestRequest and FwRestError,
 * and reads FwJobDescriptor and FwRestRequest. Any throwable that reaches it as an exception
 * mapper becomes a response whose FwRestError body is written by this same provider. Read and
 * write failures are wrapped as WebApplicationException with status 500, so they come back through
 * toResponse as status 500.
 */
package org.tmatesoft.framework.scheduler.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.tmatesoft.framework.scheduler.FwJobDescriptor;
import org.tmatesoft.framework.scheduler.IFwSchedulerApp;
import org.tmatesoft.framework.scheduler.json.FwJsonCodec;
import org.tmatesoft.framework.scheduler.util.FwTree;

@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FwRestJsonCodec<D extends Serializable> implements
        MessageBodyWriter<Object>,
        MessageBodyReader<Object>,
        ExceptionMapper<Throwable> {

    /**
     * Fetched once from the application in the constructor and used for every request.
     */
    private final FwJsonCodec<D> jsonCodec;

    public FwRestJsonCodec(IFwSchedulerApp<D> app) {
        this.jsonCodec = app.getJsonCodec();
    }


    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Classes are matched exactly, so a subclass of one of these four types is not handled by
        // this writer.
        return type == FwTree.class ||
                type == FwJobDescriptor.class ||
                type == FwRestRequest.class ||
                type == FwRestError.class;
    }

    @Override
    public void writeTo(
            Object o, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws WebApplicationException {
        // The writer is flushed but never closed, which leaves the entity stream open for the
        // container to manage.
        Writer w = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        try {
            if (type == FwTree.class) {
                final FwTree tree = (FwTree) o;
                jsonCodec.writeTree(tree, w);
            } else if (type == FwJobDescriptor.class) {
                final FwJobDescriptor descriptor = (FwJobDescriptor) o;
                jsonCodec.writeDescriptor(descriptor, w);
            } else if (type == FwRestError.class) {
                final FwRestError error = (FwRestError) o;
                jsonCodec.writeError(error, w);
            } else if (type == FwRestRequest.class) {
                final FwRestRequest request = (FwRestRequest) o;
                jsonCodec.writeRestRequest(request, w);
            }
            // OutputStreamWriter buffers encoded characters, so without this flush part of the
            // JSON could stay unwritten. An IOException from the flush itself is swallowed.
            try {
                w.flush();
            } catch (IOException ignored) {}
        } catch (Throwable e) {
            // Any failure while encoding, including a bad cast, becomes a 500
            // WebApplicationException.
            throw new WebApplicationException(e, 500);
        }
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 tells JAX-RS the body length is not known in advance.
        return -1;
    }

    @Override
    public boolean isReadable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // Only these two exact classes are accepted for reading, so readFrom sees only them.
        return aClass == FwJobDescriptor.class || aClass == FwRestRequest.class;
    }

    @Override
    public Object readFrom(Class<Object> aClass, Type type, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> multivaluedMap, InputStream inputStream) throws WebApplicationException {
        try {
            // The reader is not closed, so the input stream stays open for the container.
            Reader r = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            if (aClass.isAssignableFrom(FwJobDescriptor.class)) {
                return jsonCodec.readDescriptor(r);
            } else if (aClass.isAssignableFrom(FwRestRequest.class)) {
                return jsonCodec.readRestRequest(r);
            } else {
                // This branch returns null for any class that isReadable would have rejected.
                return null;
            }
        } catch (Throwable e) {
            // A parse failure, including an I/O error, is wrapped with status 500.
            throw new WebApplicationException(e, 500);
        }
    }

    @Override
    public Response toResponse(Throwable e) {
        // A FwRestException or WebApplicationException keeps its own code; anything else becomes
        // 500.
        int code = (e instanceof FwRestException) ? ((FwRestException) e).getCode()
                : (e instanceof WebApplicationException) ? ((WebApplicationException) e).getResponse().getStatus() : 500;
        // For example, new FwRestException(404, "x") yields status 404 and an FwRestError(404, e)
        // body, while an IllegalStateException yields 500.
        return Response
                .status(code)
                .entity(new FwRestError(code, e))
                .build();
    }


}
