// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.storage;

import java.util.Locale;

public enum DbType {
    DERBY, MARIADB, MSSQL, MYSQL, ORACLE, POSTGRESQL;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
