/*
 * Wires authentication, error handling, WebSocket support and request logging into a servlet
 * context that the Equinox HTTP service hands to this customizer. customizeContext acts only on a
 * ServletContextHandler: it installs the security handler built by
 * createSecurityHandlerFromConfig, a DefaultErrorHandler that turns failures into JSON error
 * bodies, and a request log on the owning server. The security handler requires HTTP Basic
 * authentication with the admin role on every path except a set of public prefixes. It picks its
 * login service from a system property: a properties-file realm when the property is set,
 * otherwise SecureStorageLoginService bound to the admin server's active port.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.customizer;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServerConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.security.SecureStorageLoginService;
import fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.customizer.error.DefaultErrorHandler;

import java.util.Dictionary;

import javax.servlet.ServletRequest;

import org.eclipse.equinox.http.jetty.JettyCustomizer;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.slf4j.LoggerFactory;

/**
 * Customizer for REST Api (handle authentication).<br>
 *
 */
public class RestAdminJettyCustomizer extends JettyCustomizer {

    /** The log message used when an authentication is attempted. */
    private static final String REST_API_AUTHENTICATING_LOG_MESSAGE = "REST API - Authentication: '{}' for {}";

    /** The log message used to report that the authentication has worked. */
    private static final String REST_API_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE = "REST API - Authentication successful: '{}' for {}";

    /** The log message used to report that the authentication has not worked. */
    private static final String REST_API_AUTHENTICATION_FAILED_LOG_MESSAGE = "REST API - Authentication failed: '{}' for {}";

    /** The realm name. */
    private static final String REST_ADMIN_REALM = "REST Admin Realm";

    /**
     * Customize servlet context.
     *
     * @param context servlet context.
     * @param settings properties to customize servlet context.
     * @return Servlet context class.
     */
    @Override
    public Object customizeContext(final Object context, final Dictionary<String, ?> settings) {

        // Any other context type is passed through untouched, so none of the security, error or
        // logging setup applies to it.
        if (context instanceof ServletContextHandler) {
            final ServletContextHandler servletContext = (ServletContextHandler) context;
            // Installing the security handler here is what makes every request to this context go
            // through the constraint checks built below.
            servletContext.setSecurityHandler(this.createSecurityHandlerFromConfig());

            servletContext.setErrorHandler(new DefaultErrorHandler());

            // Registers WebSocket support on this context; passing null as the configurator means
            // no extra WebSocket settings are applied here.
            JettyWebSocketServletContainerInitializer.configure(servletContext, null);

            /**
             * Allow logging all the requests.
             */
            final Server server = servletContext.getServer();
            final CustomRequestLog requestLog = new CustomRequestLog();
            // The request log is set on the Server, not the context, so it covers every request
            // the server handles and replaces any request log set on it before.
            server.setRequestLog(requestLog);

        }

        // The same object is returned whether or not it was customized.
        return context;
    }

    /**
     * Creates the security handler from the configuration file. Allows public access on some paths.
     *
     * @return the security handler.
     */
    protected SecurityHandler createSecurityHandlerFromConfig() {

        final AdminServerConfigurationHelper adminServerConfigHelper = AdminServerConfigurationHelper.getInstance();
        final LoginService loginService;
        // Boolean.getBoolean reads a JVM system property and yields false when it is absent or not
        // "true", so the secure storage login service is the default.
        if (Boolean.getBoolean("fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.realm.file")) {

            // HashLoginService loads users, passwords and roles from the realm properties file
            // path given by the configuration helper, under the same realm name the authenticator
            // announces.
            loginService = new HashLoginService(REST_ADMIN_REALM,
                    adminServerConfigHelper.getRealmPropertiesFilePath()) {

                /**
                 * Override the login method to add some logs.
                 */
                @Override
                public UserIdentity login(final String username, final Object credentials,
                        final ServletRequest servletRequest) {
                    // Each attempt is logged at info before checking; a null result from the
                    // parent login means the credentials were rejected.
                    LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.rest.admin").info(
                            REST_API_AUTHENTICATING_LOG_MESSAGE, username, servletRequest);
                    UserIdentity authenticationResult = super.login(username, credentials, servletRequest);
                    if (authenticationResult == null) {
                        // Log message as an error, so we can log the failed authentication if needed.
                        LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.rest.admin").error(
                                REST_API_AUTHENTICATION_FAILED_LOG_MESSAGE, username, servletRequest);
                    } else {
                        // Success is logged only at trace, so routine logins stay quiet unless
                        // that level is enabled.
                        LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.rest.admin").trace(
                                REST_API_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE, username, servletRequest);
                    }

                    return authenticationResult;
                }
            };
        } else {
            // Example: with HTTPS enabled the HTTPS port is passed on, otherwise the plain HTTP
            // port, so the login service receives whichever port the admin server is configured to
            // use.
            int adminServerPort = adminServerConfigHelper.isHttpsEnabled() ? adminServerConfigHelper.getHttpsPort()
                    : adminServerConfigHelper.getHttpPort();
            loginService = new SecureStorageLoginService(adminServerConfigHelper.getAdminServerConfigurationPath(),
                    adminServerPort);
        }

        // Authentication only on the "/*" path.
        final Constraint adminConstraint = new Constraint();
        // The name is only a label; Basic authentication itself comes from the BasicAuthenticator
        // set on the handler below.
        adminConstraint.setName("BASIC");
        // Only users whose identity carries the "admin" role pass this constraint; an
        // authenticated user without that role is refused.
        adminConstraint.setRoles(new String[] { "admin" });
        adminConstraint.setAuthenticate(true);
        final ConstraintMapping adminConstraintMapping = new ConstraintMapping();
        adminConstraintMapping.setConstraint(adminConstraint);
        adminConstraintMapping.setPathSpec("/*");

        // Same as previous one but with no authentication (constraint.authenticate set to false)
        final Constraint publicConstraint = new Constraint();
        // This one constraint object is shared by every open mapping below.
        publicConstraint.setAuthenticate(false);
        // No role required
        publicConstraint.setRoles(new String[] {});

        // Doc
        final ConstraintMapping docConstraintMapping = new ConstraintMapping();
        docConstraintMapping.setConstraint(publicConstraint);
        docConstraintMapping.setPathSpec("/doc/*");
        // Monitoring
        final ConstraintMapping monitoringConstraintMapping = new ConstraintMapping();
        monitoringConstraintMapping.setConstraint(publicConstraint);
        monitoringConstraintMapping.setPathSpec("/monitoring/*");
        // Swagger json
        final ConstraintMapping apiConstraintMapping = new ConstraintMapping();
        apiConstraintMapping.setConstraint(publicConstraint);
        apiConstraintMapping.setPathSpec("/openapi/*");

        // Net4Jwebsocket
        final ConstraintMapping net4jWebSocketMapping = new ConstraintMapping();
        net4jWebSocketMapping.setConstraint(publicConstraint);
        net4jWebSocketMapping.setPathSpec("/net4j/*");

        // OpenId
        final ConstraintMapping openIDConstraintMapping = new ConstraintMapping();
        openIDConstraintMapping.setConstraint(publicConstraint);
        openIDConstraintMapping.setPathSpec("/auth/*");

        // Precedence between the mappings added below comes from path specificity, not from the
        // order of the addConstraintMapping calls.
        final ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
        csh.setAuthenticator(new BasicAuthenticator());
        csh.setRealmName(REST_ADMIN_REALM);
        csh.addConstraintMapping(adminConstraintMapping);
        // Open path specifications
        csh.addConstraintMapping(docConstraintMapping);
        csh.addConstraintMapping(monitoringConstraintMapping);
        csh.addConstraintMapping(apiConstraintMapping);
        csh.addConstraintMapping(openIDConstraintMapping);
        if (!AdminServerConfigurationHelper.getInstance().removePublicConstraintFromNet4JServlet()) {
            csh.addConstraintMapping(net4jWebSocketMapping);
        }
        // Whichever login service was chosen above checks the Basic credentials for every
        // protected path.
        csh.setLoginService(loginService);

        return csh;

    }

}
