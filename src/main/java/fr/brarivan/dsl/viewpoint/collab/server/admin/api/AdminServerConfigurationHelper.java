package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

import java.nio.file.Paths;

/**
 * Gives the admin server's settings: system properties, as the entries of Equinox's config.ini are.
 */
public final class AdminServerConfigurationHelper {

    /** The shared instance. */
    private static final AdminServerConfigurationHelper INSTANCE = new AdminServerConfigurationHelper();

    /**
     * Gives the shared instance.
     *
     * @return the shared instance.
     */
    public static AdminServerConfigurationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the admin server's configuration folder, by default the working directory.
     *
     * @return the folder's path.
     */
    public String getAdminServerConfigurationPath() {
        return System.getProperty("fr.brarivan.dsl.viewpoint.collab.server.admin.configuration.path",
                System.getProperty("user.dir"));
    }

    /**
     * Gives the realm properties file (Jetty's HashLoginService format) of the configuration folder.
     *
     * @return the file's path.
     */
    public String getRealmPropertiesFilePath() {
        return Paths.get(this.getAdminServerConfigurationPath(), "realm.properties").toString();
    }

    /**
     * Tells whether the HTTP host serves HTTPS.
     *
     * @return true when HTTPS is enabled.
     */
    public boolean isHttpsEnabled() {
        return Boolean.getBoolean("org.eclipse.equinox.http.jetty.https.enabled");
    }

    /**
     * Gives the HTTP host's HTTP port.
     *
     * @return the HTTP port, 80 by default.
     */
    public int getHttpPort() {
        return Integer.getInteger("org.eclipse.equinox.http.jetty.http.port", 80);
    }

    /**
     * Gives the HTTP host's HTTPS port.
     *
     * @return the HTTPS port, 443 by default.
     */
    public int getHttpsPort() {
        return Integer.getInteger("org.eclipse.equinox.http.jetty.https.port", 443);
    }

    /**
     * Tells whether /net4j/* asks for credentials too.
     *
     * @return true when the public access of /net4j/* is removed.
     */
    public boolean removePublicConstraintFromNet4JServlet() {
        return Boolean.getBoolean("fr.brarivan.dsl.viewpoint.collab.server.admin.jetty.net4j.removePublicConstraint");
    }
}
