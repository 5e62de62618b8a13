/*
 * Derby repository whose table creation is a plain CREATE TABLE. When mc_cluster_info already
 * exists, Derby reports SQLState X0Y32, and that case is logged and treated as success. Any other
 * failure becomes a MasterKeyStorageException.
 */
package org.jalrenor.mc.init.masterkey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;

@Slf4j
class DerbyMasterKeyRepository extends MasterKeyRepository {

    public DerbyMasterKeyRepository(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void createMcClusterInfoIfNeeded() {
        try {
            try (Connection connection = getDataSource().getConnection()) {
                // There is no IF NOT EXISTS clause, so every call after the first fails and is
                // sorted out in the catch below.
                String sql = "CREATE TABLE mc_cluster_info (  property_key   VARCHAR(255) NOT NULL PRIMARY KEY,  property_value VARCHAR(1000) NOT NULL)";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.execute();
                }
                log.debug("Created mc_cluster_info table if needed.");
            }
        } catch (SQLException e) {
            // Wrapped errors are unwrapped first, so the state check sees the database's own code
            // rather than the wrapper's.
            SQLException unwrapped = unwrapMetricsSqlException(e);
            if ("X0Y32".equals(unwrapped.getSQLState())) {
                log.trace("The table MC_CLUSTER_INFO already exists.", unwrapped);
            } else {
                throw new MasterKeyStorageException("Could not create mc_cluster_info table.", unwrapped);
            }
        }
    }

}
