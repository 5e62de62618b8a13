// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.security.crypto;

import lombok.Getter;

import org.jalrenor.primitives.HashingHelper;

/**
 * A key and its fingerprint.
 */
public class EncryptionWrapper {

    @Getter
    private final String fingerprint;

    public EncryptionWrapper(String key) {
        fingerprint = HashingHelper.hash(key);
    }
}
