// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.access.key.master.status;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The master key that the database was set up with, by its fingerprint (kid).
 */
@AllArgsConstructor
public class DbMasterKeyStatus {

    @Getter
    private final String kid;
    private final DbMasterKeyStatusEnum status;
    private final String serviceName;
    private final long created;

    public enum DbMasterKeyStatusEnum {
        on
    }
}
