package fr.brarivan.dsl.viewpoint.collab.server.admin.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bundle's log holder.
 */
public final class OM {

    /** The bundle's logger, named after the bundle. */
    public static final Logger LOG = LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.admin");
}
