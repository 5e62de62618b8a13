// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.access.key.master;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus;
import org.jalrenor.access.key.master.status.MasterKeyStatusDao;

/**
 * Keeps the fingerprint of the master key that the database was set up with.
 */
@RequiredArgsConstructor
public class MasterKeyStorageBase {

    private final MasterKeyStatusDao masterKeyStatusDao;

    /**
     * Records the fingerprint when the database holds none, and refuses one that differs from the
     * recorded one.
     */
    public void storeOrVerify(String fingerprint, String serviceName) {
        if (masterKeyStatusDao.getMasterKeyStatus() == null) {
            masterKeyStatusDao.addMasterKeyStatus(new DbMasterKeyStatus(fingerprint, DbMasterKeyStatus.DbMasterKeyStatusEnum.on,
                    serviceName, System.currentTimeMillis()));
        } else if (!masterKeyStatusDao.exists(fingerprint)) {
            throw new MasterKeyStorageException("The master key does not match the one that the database was set up with");
        }
    }
}
