/*
 * Converts servlet errors into JSON error responses before letting Jetty's own error handling run.
 * When the request carries a javax.servlet.error.exception_type attribute, the exception class is
 * matched in order against security, invalid URI, JSON syntax and servlet exceptions to pick a
 * status and message through ResponseFactory. The error is logged through OM.LOG, and the body is
 * written by JsonBodyWriter under a logger id that depends on the case. Without that attribute
 * nothing is written here and only the parent handler acts.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.customizer.error;

import com.google.gson.JsonSyntaxException;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.ErrorResponse;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.JsonBodyWriter;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.ResponseFactory;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.cdo.util.InvalidURIException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

public class DefaultErrorHandler extends ErrorHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        ErrorResponse errorResponse = null;
        // Default logger id, switched to the security logger only for SecurityException so
        // authentication failures are reported there.
        String errorMappingLoggerID = "fr.brarivan.dsl.viewpoint.collab.server.operation.rest.admin.others";
        final Class exceptionType = (Class) request.getAttribute("javax.servlet.error.exception_type");
        // Errors raised without an exception carry no exception type, so no JSON body is produced
        // and only the parent handler runs.
        if (exceptionType != null) {
            final String errorMessage = request.getAttribute("javax.servlet.error.message").toString();
            // isAssignableFrom also matches subclasses, and the first matching branch wins, so the
            // order of these checks decides the mapping.
            if (SecurityException.class.isAssignableFrom(exceptionType)) {
                errorMappingLoggerID = "fr.brarivan.dsl.viewpoint.collab.server.security.rest.admin";
                errorResponse = ResponseFactory.createErrorResponse("An error occurred during the authentication.",
                        HttpServletResponse.SC_UNAUTHORIZED, errorMessage);
            } else if (InvalidURIException.class.isAssignableFrom(exceptionType)) {
                errorResponse = ResponseFactory.createBadRequestErrorResponse("A requested URI is invalid.",
                        errorMessage);
            } else if (JsonSyntaxException.class.isAssignableFrom(exceptionType)) {
                // The parser's own message is not passed on; a fixed detail text is used instead.
                errorResponse = ResponseFactory.createBadRequestErrorResponse(
                        "An error occurred during the deserialization of the json body.",
                        "The json body is not well formed.");
            } else if (ServletException.class.isAssignableFrom(exceptionType)) {
                // Only the exact text "javax.servlet.ServletException: Not a multipart request!"
                // is treated as a missing upload and answered with 400; any other ServletException
                // becomes a 500.
                final Optional<String> optionalError = Optional
                        .ofNullable(request.getAttribute("javax.servlet.error.message")).map(Object::toString)
                        .filter(v -> "javax.servlet.ServletException: Not a multipart request!".equals(v));
                if (optionalError.isPresent()) {
                    errorResponse = ResponseFactory.createBadRequestErrorResponse("No file has been provided.",
                            optionalError.get());
                } else {
                    errorResponse = ResponseFactory.createInternalServerErrorResponse("An error occurred.",
                            errorMessage);
                }
            } else {
                errorResponse = ResponseFactory.createInternalServerErrorResponse("An error occurred.", errorMessage);
            }

            // Both the message and the full exception text are logged as errors in every mapped
            // case, client errors such as bad requests included.
            OM.LOG.error(errorMessage);
            OM.LOG.error(request.getAttribute("javax.servlet.error.exception").toString());
            // Generate the response:
            response.setStatus(errorResponse.getStatus());

            // Generate a json body containing the error message
            JsonBodyWriter.write(response, errorResponse.getClass(), errorResponse, request.getRemoteUser(),
                    errorMappingLoggerID);
        }

        // The parent handler is called in every case, after the JSON body when one was written.
        super.handle(target, baseRequest, request, response);
    }
}
