// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.storage.dbtype;

public class DbTypeNotAllowedException extends Exception {

    public DbTypeNotAllowedException(String message) {
        super(message);
    }
}
