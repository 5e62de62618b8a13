// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.security.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ULID {

    public static String random() {
        return io.azam.ulidj.ULID.random();
    }
}
