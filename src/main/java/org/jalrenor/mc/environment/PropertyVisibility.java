package org.jalrenor.mc.environment;

/**
 * Visibility of a cluster property, stored beside it as the enum's name.
 */
public enum PropertyVisibility {
    HIDDEN
}
