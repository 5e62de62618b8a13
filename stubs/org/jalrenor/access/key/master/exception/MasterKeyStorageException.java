// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.access.key.master.exception;

public class MasterKeyStorageException extends RuntimeException {

    public MasterKeyStorageException(String message) {
        super(message);
    }

    public MasterKeyStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
