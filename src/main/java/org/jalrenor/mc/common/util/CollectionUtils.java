/*
 * Null-tolerant emptiness check: true only for a non-null collection that holds at least one
 * element.
 */
package org.jalrenor.mc.common.util;

import java.util.Collection;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CollectionUtils {

    public static boolean isNotNullOrEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
