/*
 * Creates mc_cluster_info only when sysobjects lists no user table (xtype U) by that name, so
 * repeated calls succeed. Any SQL failure becomes a MasterKeyStorageException carrying the
 * original error.
 */
package org.jalrenor.mc.init.masterkey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;

@Slf4j
class MsSqlMasterKeyRepository extends MasterKeyRepository {

    MsSqlMasterKeyRepository(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void createMcClusterInfoIfNeeded() {
        try {
            try (Connection connection = getDataSource().getConnection()) {
                // The existence test and the CREATE are sent as one statement, so a single execute
                // both checks and creates.
                String sql = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='mc_cluster_info' and xtype='U')" +
                        "CREATE TABLE mc_cluster_info (  " +
                        "property_key   VARCHAR(255) PRIMARY KEY,  property_value VARCHAR(1000) NOT NULL)";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.execute();
                }
                log.debug("Created mc_cluster_info table if needed.");
            }
        } catch (SQLException e) {
            // Unlike the Derby variant, the error is neither unwrapped nor inspected, because an
            // existing table does not raise one here.
            throw new MasterKeyStorageException("Could not create mc_cluster_info table.", e);
        }
    }

}
