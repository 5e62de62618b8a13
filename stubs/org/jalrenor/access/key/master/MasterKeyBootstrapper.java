// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.access.key.master;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.security.common.KeyUtils;
import org.jalrenor.security.crypto.EncryptionWrapper;

/**
 * Takes the cluster master key, checks it against the database, and hands it on.
 */
public abstract class MasterKeyBootstrapper {

    private final SysConfig sysConfig;
    protected MasterKeyStorageBase masterKeyService;

    protected MasterKeyBootstrapper(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    protected abstract long getWaitForKeyTimeoutValue();

    protected abstract void setMasterKeyEncryptionWrapper(EncryptionWrapper encryptionWrapper);

    protected abstract EncryptionWrapper generateNewMasterKey();

    protected abstract String getServiceName();

    protected void handleMasterKey() {
        EncryptionWrapper encryptionWrapper;
        try {
            encryptionWrapper = new EncryptionWrapper(
                    KeyUtils.waitForKey("MasterKey", getWaitForKeyTimeoutValue(), () -> sysConfig.helper().getMasterKey()));
        } catch (IllegalStateException e) {
            encryptionWrapper = generateNewMasterKey();
        }
        masterKeyService.storeOrVerify(encryptionWrapper.getFingerprint(), getServiceName());
        setMasterKeyEncryptionWrapper(encryptionWrapper);
    }
}
