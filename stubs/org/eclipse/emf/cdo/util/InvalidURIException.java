package org.eclipse.emf.cdo.util;

/**
 * Stand-in for CDO's exception about an invalid URI, which no reachable registry serves: only
 * what this project's code and tests call.
 */
public class InvalidURIException extends RuntimeException {

    /** The serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message.
     */
    public InvalidURIException(final String message) {
        super(message);
    }
}
