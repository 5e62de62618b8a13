package org.jalrenor.mc.init.changelogs;

/**
 * The database could not be brought to the node's schema.
 */
public class MigrationException extends RuntimeException {

    public MigrationException(Throwable cause) {
        super(cause);
    }

    public MigrationException(String message) {
        super(message);
    }
}
