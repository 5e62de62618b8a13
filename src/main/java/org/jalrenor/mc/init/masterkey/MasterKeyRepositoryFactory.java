/*
 * Chooses the master key repository subclass for a database type and passes the DataSource to it
 * unchanged. MariaDB and MySQL share one implementation.
 */
package org.jalrenor.mc.init.masterkey;

import java.text.MessageFormat;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.environment.DatabaseType;
import org.jalrenor.mc.init.changelogs.MigrationException;

@UtilityClass
public class MasterKeyRepositoryFactory {

    public static MasterKeyRepository getMasterKeyRepository(DatabaseType platform, DataSource dataSource) {
        return switch (platform) {
            case MARIADB, MYSQL -> new MysqlMasterKeyRepository(dataSource);
            case POSTGRESQL -> new PostgresMasterKeyRepository(dataSource);
            case ORACLE -> new OracleMasterKeyRepository(dataSource);
            case DERBY -> new DerbyMasterKeyRepository(dataSource);
            case MSSQL -> new MsSqlMasterKeyRepository(dataSource);
            // Any other DatabaseType fails with a MigrationException naming the value. A null
            // platform instead throws NullPointerException from the switch itself.
            default -> throw new MigrationException(MessageFormat.format("Unrecognized JDBC platform {0}", platform));
        };
    }

}
