/*
 * Postgres variant of the master key repository. It creates mc_cluster_info idempotently and reads
 * the cluster master key hash through the base class. When the current column names are missing,
 * it falls back to a query that uses the older names.
 */
package org.jalrenor.mc.init.masterkey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;

/**
 * The POSTGRES specific implementation.
 */
@Slf4j
public class PostgresMasterKeyRepository extends MasterKeyRepository {
    /**
     * SQLState reported for a reference to a column that does not exist.
     */
    private static final String UNDEFINED_COLUMN = "42703";


    PostgresMasterKeyRepository(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void createMcClusterInfoIfNeeded() {
        //noinspection CheckStyle
        try (Connection connection = getDataSource().getConnection()) {
            // IF NOT EXISTS makes repeated calls succeed, so any SQLException here is treated as a
            // real failure.
            String createTable =
                    "CREATE TABLE IF NOT EXISTS mc_cluster_info (" +
                            "  property_key   VARCHAR(1000) NOT NULL PRIMARY KEY," +
                            "  property_value VARCHAR(1000) NOT NULL" +
                            ")";
            try (PreparedStatement ps = connection.prepareStatement(createTable)) {
                ps.execute();
            }
            log.debug("Created mc_cluster_info table if needed.");
        } catch (SQLException e) {
            throw new MasterKeyStorageException("Could not create mc_cluster_info table.", e);
        }
    }

    @Override
    protected Optional<String> getClusterMasterKeyHash(DataSource dataSource) throws SQLException {
        try {
            return super.getClusterMasterKeyHash(dataSource);
        } catch (SQLException e) {
            SQLException unwrapped = unwrapMetricsSqlException(e);
            // A missing column means the table still has the old key and value columns, so the
            // lookup is retried with a query that names them.
            if (UNDEFINED_COLUMN.equals(unwrapped.getSQLState())) {
                // Trying to read from old db schema
                return super.getClusterMasterKeyHash(dataSource, "SELECT value FROM mc_cluster_info WHERE key = ?");
            }
            // The caller receives the unwrapped exception, not the original one.
            throw unwrapped;
        }
    }
}
