/*
 * Checks, with no database server running, that Oracle and SQL Server each have what a start needs
 * up to the connection. That means a JDBC driver that accepts the URL, a Flyway database type for
 * it, the first SQL script under sql/<type name>/, and the matching master key repository class.
 */
package org.jalrenor.mc.init.masterkey;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.DriverManager;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.jalrenor.mc.environment.DatabaseType;
import org.junit.jupiter.api.Test;

/**
 * No Oracle or SQL Server server runs here: what a node needs of them is checked up to the connection.
 */
class OracleAndSqlServerTest {

    private static void assertSupported(DatabaseType type, String url, Class<? extends MasterKeyRepository> repository) throws Exception {
        // DriverManager.getDriver throws SQLException when no registered driver accepts the URL,
        // which also fails the test.
        assertNotNull(DriverManager.getDriver(url));
        assertFalse(DatabaseTypeRegister.getDatabaseTypesForUrl(url, Flyway.configure()).isEmpty(), "no Flyway module for " + url);
        // The folder is the lowercase type name, oracle or mssql.
        assertNotNull(OracleAndSqlServerTest.class.getResource("/sql/" + type.getTypeName() + "/V4_8_0_0__Create_mc_cluster_properties.sql"));
        assertInstanceOf(repository, MasterKeyRepositoryFactory.getMasterKeyRepository(type, null));
    }

    @Test
    void oracleHasItsDriverFlywayModuleScriptAndRepository() throws Exception {
        assertSupported(DatabaseType.ORACLE, "jdbc:oracle:thin:@//localhost:1521/mc", OracleMasterKeyRepository.class);
    }

    @Test
    void sqlServerHasItsDriverFlywayModuleScriptAndRepository() throws Exception {
        assertSupported(DatabaseType.MSSQL, "jdbc:sqlserver://localhost:1433", MsSqlMasterKeyRepository.class);
    }
}
