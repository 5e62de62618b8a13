/*
 * Creates the mc_cluster_info key-value table on an Oracle database for the master key repository,
 * overriding the base class's creation hook. The statement runs unconditionally, and the catch
 * block decides the outcome from the Oracle error code of the unwrapped exception.
 */
package org.jalrenor.mc.init.masterkey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;

/**
 * The ORACLE specific implementation.
 */
@Slf4j
class OracleMasterKeyRepository extends MasterKeyRepository {

    private static final int ERROR_TABLE_OR_VIEW_DOES_NOT_EXIST = 942;
    private static final int ERROR_NAME_IS_ALREADY_USED_BY_EXISTING_OBJECT = 955;

    public OracleMasterKeyRepository(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void createMcClusterInfoIfNeeded() {
        //noinspection CheckStyle
        try (Connection connection = getDataSource().getConnection()) {
            // A plain CREATE TABLE fails when the table already exists, so repeated calls rely on
            // the error-code check below rather than on the statement itself.
            String createTable =
                    "CREATE TABLE mc_cluster_info (" +
                            "  property_key   VARCHAR2(255) PRIMARY KEY," +
                            "  property_value VARCHAR2(1000) NOT NULL" +
                            ")";
            try (PreparedStatement ps = connection.prepareStatement(createTable)) {
                ps.execute();
            }
            log.debug("Created mc_cluster_info table if needed.");
        } catch (SQLException e) {
            SQLException unwrapped = unwrapMetricsSqlException(e);
            // Only these two codes are tolerated and logged at trace level; any other code becomes
            // a MasterKeyStorageException.
            if (ERROR_TABLE_OR_VIEW_DOES_NOT_EXIST != unwrapped.getErrorCode() &&
                    ERROR_NAME_IS_ALREADY_USED_BY_EXISTING_OBJECT != unwrapped.getErrorCode()) {
                throw new MasterKeyStorageException("Could not create mc_cluster_info table.", unwrapped);
            }
            log.trace("The table MC_CLUSTER_INFO already exists.", unwrapped);
        }
    }
}
