// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.security.common;

import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

@UtilityClass
public class KeyUtils {

    private static final long POLL_INTERVAL_MS = 100;

    /**
     * Polls the supplier until it gives a key; fails, naming the key, once the timeout has passed.
     */
    public static String waitForKey(String keyName, long timeoutMs, Supplier<String> keySupplier) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String key = keySupplier.get();
        while (key == null) {
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException(keyName + " was not found within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for " + keyName, e);
            }
            key = keySupplier.get();
        }
        return key;
    }
}
