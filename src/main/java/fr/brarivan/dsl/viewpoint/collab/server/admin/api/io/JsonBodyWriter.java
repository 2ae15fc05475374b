package fr.brarivan.dsl.viewpoint.collab.server.admin.api.io;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Writes JSON bodies.
 */
public final class JsonBodyWriter {

    /** The JSON writer. */
    private static final Gson GSON = new Gson();

    /**
     * Writes the body as the whole JSON content of the response, then closes it, and logs it.
     *
     * @param response the response.
     * @param type the type of the body.
     * @param body the body.
     * @param remoteUser the user who made the request.
     * @param loggerId the name of the logger.
     * @throws IOException when the body cannot be written.
     */
    public static void write(final HttpServletResponse response, final Type type, final Object body,
            final String remoteUser, final String loggerId) throws IOException {
        final String json = GSON.toJson(body, type);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        LoggerFactory.getLogger(loggerId).info("User '{}' - Response: {}", remoteUser, json);
        try (PrintWriter writer = response.getWriter()) {
            writer.write(json);
        }
    }
}
