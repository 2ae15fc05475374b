package fr.brarivan.dsl.viewpoint.collab.server.admin.api.io;

/**
 * The JSON body of an error: its message, HTTP status and details.
 */
public class ErrorResponse {

    private final String message;
    private final int status;
    private final String details;

    /**
     * Creates an error body.
     *
     * @param message the message.
     * @param status the HTTP status.
     * @param details the details.
     */
    public ErrorResponse(final String message, final int status, final String details) {
        this.message = message;
        this.status = status;
        this.details = details;
    }

    /**
     * Gives the HTTP status.
     *
     * @return the HTTP status.
     */
    public int getStatus() {
        return this.status;
    }
}
