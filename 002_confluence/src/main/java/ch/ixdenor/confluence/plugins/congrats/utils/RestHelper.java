/*
 * Builds JAX-RS responses whose entity is an immutable map that repeats the HTTP status code under
 * "status" and sets a "success" flag. Failure responses may add a "message" and a "fields" map;
 * success responses may add "data". Every exception-based failure uses 400 Bad Request, while
 * createFailureResponse takes any status.
 */
package ch.ixdenor.confluence.plugins.congrats.utils;

import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Helper class to build the response header and body.
 *
 */
public class RestHelper {

    /**
     * The exception's fields map goes under "fields", so a client can mark each rejected input;
     * the response is still a plain 400.
     */
    public static Response createFailureFieldResultResponse(FieldErrorException e) {
        // ImmutableMap.of rejects null values, so a missing message becomes "" and fields must
        // not be null.
        final Map<String, Object> map = ImmutableMap.of(
                "message", Strings.nullToEmpty(e.getMessage()),
                "fields", e.getFields(),
                "status", Response.Status.BAD_REQUEST.getStatusCode(),
                "success", false);

        return Response.status(Response.Status.BAD_REQUEST).entity(map).build();
    }

    public static Response createFailureResultResponse(Exception error) {
        // Exceptions without a message get "", because ImmutableMap.of rejects null.
        final Map<String, Object> map = ImmutableMap.of(
                "message", Strings.nullToEmpty(error.getMessage()),
                "status", Response.Status.BAD_REQUEST.getStatusCode(),
                "success", false);

        return Response.status(Response.Status.BAD_REQUEST).entity(map).build();
    }

    /**
     * "data" must not be null, because ImmutableMap.of rejects null values, so pass an empty
     * collection when there is nothing to return.
     */
    public static Response createSuccessResponse(Object events) {
        final Map<String, Object> map = ImmutableMap.of(
                "status", Response.Status.OK.getStatusCode(),
                "data", events,
                "success" , true);

        return Response.ok(map).build();
    }

    public static Response createSuccessResponse() {
        final Map<String, Object> map = ImmutableMap.of(
                "status", Response.Status.OK.getStatusCode(),
                "success" , true);

        return Response.ok(map).build();
    }

    /**
     * The body status mirrors the given one, so NOT_FOUND yields 404 in both the header and the
     * map.
     */
    public static Response createFailureResponse(Response.Status status) {
        final Map<String, Object> map = ImmutableMap.of("status", status.getStatusCode(), "success", false);

        return Response.status(status).entity(map).build();
    }

    /**
     * Gives the same result as createFailureResponse(Response.Status.UNAUTHORIZED): a 401 with
     * success false.
     */
    public static Response createUnauthorized() {
        final Map<String, Object> map = ImmutableMap.of("status", Response.Status.UNAUTHORIZED.getStatusCode(), "success", false);

        return Response.status(Response.Status.UNAUTHORIZED).entity(map).build();
    }

}
