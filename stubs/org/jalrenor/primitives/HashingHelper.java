// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.primitives;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HashingHelper {

    /**
     * SHA-256 of the UTF-8 bytes, in lower-case hex.
     */
    public static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
