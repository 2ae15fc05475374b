/*
 * Tests a Jetty context customizer end to end over real HTTP. start builds an embedded server on a
 * loopback port chosen by the system, runs the customizer on its context and stores the base
 * address in the static url, which get and assertChallenged read, so start must come before any
 * request. The first two tests log in through the realm file written in setUp; the third boots an
 * Equinox framework from a copied config.ini and sets url itself. Log assertions read LOGS, and
 * the system properties set here outlive each test, which is why start sets the realm-file flag
 * every time.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.customizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.emf.cdo.util.InvalidURIException;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.JettyWebSocketServerContainer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/**
 * The customizer on a Jetty context with realm-file login, and in the host with secure storage login.
 */
class RestAdminJettyCustomizerTest {

    /** What slf4j-simple logs, to System.err. */
    private static final ByteArrayOutputStream LOGS = new ByteArrayOutputStream();

    /** The property that selects realm-file login. */
    private static final String REALM_FILE = "fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.realm.file";

    private static String url;

    /**
     * Being static, one folder serves the whole class: the realm file, config.ini and
     * secure_storage all live in it.
     */
    @TempDir
    static Path configuration;

    /** Writes the realm file. */
    @BeforeAll
    static void setUp() throws Exception {
        // Both users share a password but only admin has the role admin, so a wrong role (403) can
        // be told from failed authentication (401).
        Files.writeString(configuration.resolve("realm.properties"), "admin: secret,admin\nguest: secret,user\n");
        // getRealmPropertiesFilePath and the secure storage login service both resolve their files
        // under this folder.
        System.setProperty("fr.brarivan.dsl.viewpoint.collab.server.admin.configuration.path", configuration.toString());
        // Only output written after this point reaches LOGS; autoflush keeps the buffer current
        // when the assertions read it.
        System.setErr(new PrintStream(LOGS, true));
    }

    /** Starts a server on a customized context with realm-file login; /api throws what ?error asks for. */
    private static Server start() throws Exception {
        // Set on every start because logsInTheHostWithSecureStorageUsers clears it.
        System.setProperty(REALM_FILE, "true");
        // Port 0 lets the system pick a free port; the real one is read back after start.
        final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        final ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException {
                // With no error parameter the servlet writes nothing and the request ends with
                // 200.
                final String error = request.getParameter("error");
                if ("security".equals(error)) {
                    throw new SecurityException("x");
                } else if ("uri".equals(error)) {
                    throw new InvalidURIException("cdo:/?");
                } else if ("json".equals(error)) {
                    throw new JsonSyntaxException("x");
                } else if ("state".equals(error)) {
                    throw new IllegalStateException(error);
                } else if (error != null) {
                    throw new ServletException(error);
                }
            }
        }), "/api");
        // The customizer must change the context in place and hand back the same object; its
        // second argument is null here.
        assertSame(context, new RestAdminJettyCustomizer().customizeContext(context, null));
        server.start();
        // The port is only known once the server has started, since it was bound as 0.
        url = "http://127.0.0.1:" + server.getURI().getPort();
        return server;
    }

    /** Sends a GET to the url's path, with "user:password" credentials or none. */
    private static HttpResponse<String> get(final String path, final String credentials) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
        if (credentials != null) {
            // Basic credentials are the Base64 of "user:password" in the default charset, which is
            // enough for the ASCII names used here.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Checks that a request without credentials gets 401 and the realm's Basic challenge. */
    private static void assertChallenged(final String path) throws Exception {
        final HttpResponse<String> response = get(path, null);
        assertEquals(401, response.statusCode());
        assertEquals("basic realm=\"REST Admin Realm\"", response.headers().firstValue("WWW-Authenticate").get());
    }

    /** Only admins pass, but on public paths; the request log and WebSocket container are set. */
    @Test
    void securesTheContext() throws Exception {
        final Server server = start();
        assertChallenged("/api");
        assertEquals(200, get("/api", "admin:secret").statusCode());
        assertEquals(403, get("/api", "guest:secret").statusCode());
        assertEquals(401, get("/api", "admin:wrong").statusCode());
        // A known user with the wrong role is logged at INFO, a wrong password at ERROR with
        // "failed".
        final String logger = "fr.brarivan.dsl.viewpoint.collab.server.security.rest.admin - REST API - Authentication";
        assertTrue(LOGS.toString().contains("INFO " + logger + ": 'guest'"));
        assertTrue(LOGS.toString().contains("ERROR " + logger + " failed: 'admin'"));
        // Without credentials these paths answer 404 rather than 401: no challenge is sent, and
        // nothing is mapped there.
        for (final String path : new String[] { "/doc/", "/monitoring/", "/openapi/", "/auth/", "/net4j/" }) {
            assertEquals(404, get(path, null).statusCode(), path);
        }
        assertTrue(server.getRequestLog() instanceof CustomRequestLog);
        assertNotNull(JettyWebSocketServerContainer
                .getContainer(((ServletContextHandler) server.getHandler()).getServletContext()));
        server.stop();

        // Set before start because the customizer reads it while customizing, then cleared at once
        // so later starts keep /net4j/ public.
        System.setProperty("fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.net4j.removePublicConstraint", "true");
        final Server closedNet4J = start();
        System.clearProperty("fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.net4j.removePublicConstraint");
        assertEquals(401, get("/net4j/", null).statusCode());
        closedNet4J.stop();

        // A plain ContextHandler, not a ServletContextHandler, comes back unchanged with no error
        // handler installed.
        final ContextHandler other = new ContextHandler();
        assertSame(other, new RestAdminJettyCustomizer().customizeContext(other, null));
        assertNull(other.getErrorHandler());
    }

    /** Exceptions become whole JSON bodies with their status, and are logged; other errors keep Jetty's page. */
    @Test
    void answersErrorsWithJson() throws Exception {
        final Server server = start();
        this.assertError("security", 401, "An error occurred during the authentication.",
                "java.lang.SecurityException: x");
        this.assertError("uri", 400, "A requested URI is invalid.",
                "org.eclipse.emf.cdo.util.InvalidURIException: cdo:/?");
        this.assertError("json", 400, "An error occurred during the deserialization of the json body.",
                "The json body is not well formed.");
        // The %20 escapes decode to "Not a multipart request!"; a ServletException with exactly
        // this message maps to 400, while any other, as in the next line, gets 500.
        this.assertError("Not%20a%20multipart%20request!", 400, "No file has been provided.",
                "javax.servlet.ServletException: Not a multipart request!");
        this.assertError("other", 500, "An error occurred.", "javax.servlet.ServletException: other");
        this.assertError("state", 500, "An error occurred.", "java.lang.IllegalStateException: state");
        assertTrue(LOGS.toString().contains("ERROR fr.brarivan.dsl.viewpoint.collab.server.admin - "
                + "java.lang.SecurityException: x"));
        // An authenticated request outside /api falls through to Jetty's default HTML 404 page,
        // not a JSON body.
        final HttpResponse<String> notFound = get("/missing", "admin:secret");
        assertEquals(404, notFound.statusCode());
        assertTrue(notFound.body().startsWith("<html>"));
        server.stop();
    }

    /** Checks that /api?error=... answers with the whole JSON error body. */
    private void assertError(final String error, final int status, final String message,
            final String details) throws Exception {
        final HttpResponse<String> response = get("/api?error=" + error, "admin:secret");
        assertEquals(status, response.statusCode());
        // Compared as one string, so the exact case of the charset matters.
        assertEquals("application/json;charset=utf-8", response.headers().firstValue("Content-Type").get());
        // The body is compared literally, in the field order of ErrorResponse; none of these texts
        // holds a character that Gson escapes by default, such as '=' or '<'.
        assertEquals("{\"message\":\"" + message + "\",\"status\":" + status + ",\"details\":\"" + details + "\"}",
                response.body());
    }

    /** In the host started from configuration/config.ini, a user of the port's storage node logs in. */
    @Test
    void logsInTheHostWithSecureStorageUsers() throws Exception {
        final int port;
        // Binding port 0 reserves a free port number; the socket is closed so the HTTP host can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Read relative to the working directory, then copied into the folder handed to
        // EclipseStarter as its configuration area.
        Files.copy(Path.of("configuration/config.ini"), configuration.resolve("config.ini"));
        // Without this flag the customizer falls back to secure storage login.
        System.clearProperty(REALM_FILE);
        System.setProperty("osgi.syspath", Path.of("target/bundles").toAbsolutePath().toString());
        System.setProperty("org.eclipse.equinox.http.jetty.http.host", "127.0.0.1");
        // getHttpPort reads this; the login service also uses the port as the name of the storage
        // node it reads users from.
        System.setProperty("org.eclipse.equinox.http.jetty.http.port", "" + port);
        url = "http://127.0.0.1:" + port;
        // startup returns the framework's BundleContext; get throws when the security bundle is
        // not installed.
        final Bundle security = Arrays.stream(EclipseStarter
                .startup(new String[] { "-configuration", configuration.toString() }, null).getBundles())
                .filter(bundle -> "org.eclipse.equinox.security".equals(bundle.getSymbolicName())).findFirst().get();
        try {
            // Through the framework's security bundle, as the server does.
            final Class<?> preferences = security.loadClass("org.eclipse.equinox.security.storage.ISecurePreferences");
            // The calls go through reflection because these classes come from the bundle's class
            // loader, not the test's.
            final Object storage = security.loadClass("org.eclipse.equinox.security.storage.SecurePreferencesFactory")
                    .getMethod("open", URL.class, Map.class)
                    .invoke(null, configuration.resolve("secure_storage").toUri().toURL(), null);
            final Object node = preferences.getMethod("node", String.class).invoke(storage, "" + port);
            // Stores alice with password secret under the port's node, with encryption off
            // (false).
            preferences.getMethod("put", String.class, String.class, boolean.class).invoke(node, "alice", "secret", false);
            // Flushing writes the storage to disk before the first login is attempted.
            preferences.getMethod("flush").invoke(storage);

            // Nothing is served at "/", so a valid login yields 404, while a wrong password or an
            // unknown user both yield 401.
            assertEquals(404, get("/", "alice:secret").statusCode());
            assertEquals(401, get("/", "alice:wrong").statusCode());
            assertEquals(401, get("/", "bob:secret").statusCode());
            assertChallenged("/");
        } finally {
            // In finally, so the framework and its HTTP host stop even when an assertion fails.
            EclipseStarter.shutdown();
        }
    }
}
