/*
 * Keeps the cluster master key hash as a single row keyed master_key_hash in mc_cluster_info,
 * implementing MasterKeyStatusDao over a DataSource. Subclasses supply only the table creation.
 * Reads go through getClusterMasterKeyHash, which opens a new connection on each call, and a write
 * inserts the row. Lookups report the stored value as a status that is on, and deletion is
 * refused.
 */
package org.jalrenor.mc.init.masterkey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus;
import org.jalrenor.access.key.master.status.MasterKeyStatusDao;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class MasterKeyRepository implements MasterKeyStatusDao {

    private static final String MASTER_KEY_HASH = "master_key_hash";

    @Getter(AccessLevel.PROTECTED)
    private final DataSource dataSource;

    /**
     * Subclasses create mc_cluster_info using their own database's SQL.
     */
    protected abstract void createMcClusterInfoIfNeeded();

    @Override
    public DbMasterKeyStatus getMasterKeyStatus() throws MasterKeyStorageException {
        Optional<String> clusterMasterKeyHash;
        try {
            clusterMasterKeyHash = getClusterMasterKeyHash(dataSource);
        } catch (SQLException e) {
            // A failed read becomes an unchecked IllegalStateException here, while exists wraps
            // the same failure in MasterKeyStorageException.
            throw new IllegalStateException("Could not access DB to get existing master key hash", e);
        }
        // The stored hash becomes the status with state on, null and 0L for the remaining
        // arguments. When no row is stored the result is null, not an empty status.
        return clusterMasterKeyHash.map(hash -> new DbMasterKeyStatus(hash, DbMasterKeyStatus.DbMasterKeyStatusEnum.on, null, 0L))
                .orElse(null);
    }

    @Override
    public int addMasterKeyStatus(DbMasterKeyStatus masterKeyStatus) throws MasterKeyStorageException {
        try (Connection connection = dataSource.getConnection()) {
            String insertQuery = "INSERT INTO mc_cluster_info(property_key, property_value) VALUES (?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(insertQuery)) {
                ps.setObject(1, MASTER_KEY_HASH);
                // Only the kid is stored; the status's other fields are not written.
                ps.setObject(2, masterKeyStatus.getKid());
                // Where the table declares property_key as primary key, a second insert fails and
                // surfaces as MasterKeyStorageException.
                int result = ps.executeUpdate();
                log.info("Cluster master key hash inserted.");
                return result;
            }
        } catch (SQLException | UndeclaredThrowableException e) {
            throw new MasterKeyStorageException("Could not add master key hash", e);
        }
    }

    @Override
    public boolean removeMasterKeyStatus(String fingerprint) throws MasterKeyStorageException {
        throw new UnsupportedOperationException("Cannot delete master key from db");
    }

    @Override
    public boolean exists(String keyFingerprint) throws MasterKeyStorageException {
        try {
            Optional<String> clusterMasterKeyHash = getClusterMasterKeyHash(dataSource);
            // Returns true only when a hash is stored and equals keyFingerprint exactly; a null
            // fingerprint gives false.
            return clusterMasterKeyHash.isPresent() && clusterMasterKeyHash.get().equals(keyFingerprint);
        } catch (SQLException e) {
            throw new MasterKeyStorageException("Could not get master key hash from DB", e);
        }
    }

    protected Optional<String> getClusterMasterKeyHash(DataSource dataSource) throws SQLException {
        return getClusterMasterKeyHash(dataSource, "SELECT property_value FROM mc_cluster_info WHERE property_key = ?");
    }

    /**
     * query must have one placeholder, which is bound to master_key_hash. Only the first result
     * row is read.
     */
    protected Optional<String> getClusterMasterKeyHash(DataSource dataSource, String query) throws SQLException {
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setObject(1, MASTER_KEY_HASH);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    String value = rs.getString(1);
                    // A SQL NULL value is reported as empty, the same as a missing row.
                    return rs.wasNull() ? Optional.empty() : Optional.of(value);
                }
                return Optional.empty();
            }
        } catch (UndeclaredThrowableException e) {
            if (e.getCause() instanceof InvocationTargetException) {
                throw new SQLException(((InvocationTargetException) e.getCause()).getTargetException());
            }
            throw e;
        }
    }

    /**
     * Unwraps one level only. It returns the direct cause when that cause is itself an
     * SQLException, so an SQLState check sees the inner error; otherwise it returns the argument
     * unchanged.
     */
    protected SQLException unwrapMetricsSqlException(SQLException sqlException) {
        if (sqlException.getCause() != null && sqlException.getCause() instanceof SQLException) {
            return (SQLException) sqlException.getCause();
        } else {
            return sqlException;
        }
    }

}
