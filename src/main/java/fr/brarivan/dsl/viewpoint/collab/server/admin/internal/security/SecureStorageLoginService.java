package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.security;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.security.UserPrincipal;
import org.eclipse.jetty.util.security.Password;

/**
 * Login service whose users are those of Equinox secure storage: the keys of the node named after
 * the admin server's port, each value being that user's password. Each user has the role admin.
 */
public class SecureStorageLoginService extends AbstractLoginService {

    private final String adminServerConfigurationPath;
    private final int port;

    /**
     * Creates the login service.
     *
     * @param adminServerConfigurationPath the admin server configuration folder.
     * @param port the port of the admin server.
     */
    public SecureStorageLoginService(final String adminServerConfigurationPath, final int port) {
        this.adminServerConfigurationPath = adminServerConfigurationPath;
        this.port = port;
        this.setName("REST Admin Realm");
    }

    /**
     * Reads the user's password from the secure storage.
     *
     * @param username the user name.
     * @return the user, or null when the user is not found or the storage cannot be read.
     */
    @Override
    protected UserPrincipal loadUserInfo(final String username) {
        try {
            final String password = SecurePreferencesFactory
                    .open(new File(this.adminServerConfigurationPath, "secure_storage").toURI().toURL(), null)
                    .node(String.valueOf(this.port)).get(username, null);
            if (password != null) {
                return new UserPrincipal(username, new Password(password));
            }
            OM.LOG.error("REST API - Unknown user '{}' for port {}", username, this.port);
        } catch (final IOException | StorageException e) {
            OM.LOG.error("REST API - Cannot read the secure storage", e);
        }
        return null;
    }

    /**
     * Gives the user's roles.
     *
     * @param user the user.
     * @return the role admin.
     */
    @Override
    protected List<RolePrincipal> loadRoleInfo(final UserPrincipal user) {
        return List.of(new RolePrincipal("admin"));
    }
}
