// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.access.key.master.status;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;

public interface MasterKeyStatusDao {

    DbMasterKeyStatus getMasterKeyStatus() throws MasterKeyStorageException;

    int addMasterKeyStatus(DbMasterKeyStatus masterKeyStatus) throws MasterKeyStorageException;

    boolean removeMasterKeyStatus(String fingerprint) throws MasterKeyStorageException;

    boolean exists(String keyFingerprint) throws MasterKeyStorageException;
}
