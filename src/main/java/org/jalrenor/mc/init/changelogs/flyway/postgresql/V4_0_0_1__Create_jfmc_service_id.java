package org.jalrenor.mc.init.changelogs.flyway.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import org.jalrenor.mc.environment.PropertyVisibility;
import org.jalrenor.mc.init.changelogs.flyway.Changelog;
import org.jalrenor.security.util.ULID;

public class V4_0_0_1__Create_jfmc_service_id extends Changelog {
    @Override
    protected void doMigrate(Connection connection) throws Exception {
        generateServiceId(connection);
    }

    private void generateServiceId(Connection connection) throws SQLException {
        String generatedServiceId = String.format("%s@%s", "jfmc", ULID.random().toLowerCase());
        // Unlike the mc_cluster_properties inserts, this table takes an explicit id column, so
        // four placeholders are bound.
        String INSERT = "INSERT INTO cluster_properties(id, key, value, visibility) VALUES (?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(INSERT)) {
            // The UUID object is handed to the driver as is, so the id column's type must accept
            // it.
            ps.setObject(1, UUID.randomUUID());
            ps.setObject(2, "service.id");
            ps.setObject(3, generatedServiceId);
            ps.setObject(4, String.valueOf(PropertyVisibility.HIDDEN));
            ps.executeUpdate();
        }
    }
}
