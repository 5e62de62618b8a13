// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.storage.util;

import lombok.experimental.UtilityClass;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;

@UtilityClass
public class DbUtils {

    /**
     * Every database type but PostgreSQL is refused unless non-PostgreSQL databases are allowed.
     */
    public static void assertAllowedDbType(Flyway flyway, DbType dbType, boolean allowNonPostgresql) throws DbTypeNotAllowedException {
        if (dbType != DbType.POSTGRESQL && !allowNonPostgresql) {
            throw new DbTypeNotAllowedException("Database type " + dbType + " is not allowed: set shared.database.allowNonPostgresql to true to use it");
        }
    }
}
