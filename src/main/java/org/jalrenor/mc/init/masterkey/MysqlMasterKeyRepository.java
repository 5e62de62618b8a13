/*
 * Creates mc_cluster_info with CREATE TABLE IF NOT EXISTS, so the call succeeds when the table is
 * already present. The factory uses this class for both MySQL and MariaDB. Keys may be up to 255
 * characters and values up to 1000.
 */
package org.jalrenor.mc.init.masterkey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;

@Slf4j
class MysqlMasterKeyRepository extends MasterKeyRepository {

    MysqlMasterKeyRepository(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void createMcClusterInfoIfNeeded() {
        try {
            try (Connection connection = getDataSource().getConnection()) {
                String sql = "CREATE TABLE IF NOT EXISTS mc_cluster_info (  " +
                        "property_key   VARCHAR(255) NOT NULL PRIMARY KEY,  property_value VARCHAR(1000) NOT NULL)";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.execute();
                }
                log.debug("Created mc_cluster_info table if needed.");
            }
        } catch (SQLException e) {
            // Any SQL error, such as a failed connection, surfaces as a MasterKeyStorageException
            // with the original exception as its cause.
            throw new MasterKeyStorageException("Could not create mc_cluster_info table.", e);
        }
    }
}
