package fr.brarivan.dsl.viewpoint.collab.server.admin.api.io;

import javax.servlet.http.HttpServletResponse;

/**
 * Creates the error bodies.
 */
public final class ResponseFactory {

    /**
     * Creates an error body.
     *
     * @param message the message.
     * @param status the HTTP status.
     * @param details the details.
     * @return the error body.
     */
    public static ErrorResponse createErrorResponse(final String message, final int status, final String details) {
        return new ErrorResponse(message, status, details);
    }

    /**
     * Creates an error body with the status 400.
     *
     * @param message the message.
     * @param details the details.
     * @return the error body.
     */
    public static ErrorResponse createBadRequestErrorResponse(final String message, final String details) {
        return createErrorResponse(message, HttpServletResponse.SC_BAD_REQUEST, details);
    }

    /**
     * Creates an error body with the status 500.
     *
     * @param message the message.
     * @param details the details.
     * @return the error body.
     */
    public static ErrorResponse createInternalServerErrorResponse(final String message, final String details) {
        return createErrorResponse(message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, details);
    }
}
