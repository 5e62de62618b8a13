package org.jalrenor.mc.environment;

/**
 * A setting was read that has neither a value nor a default.
 */
public class MissingPropertyException extends RuntimeException {

    public MissingPropertyException(String key) {
        super("Missing node property: " + key);
    }
}
