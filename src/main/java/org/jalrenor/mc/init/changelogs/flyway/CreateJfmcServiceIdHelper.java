/*
 * Builds a service id and inserts it as one property row using the caller's SQL. Each migration
 * therefore shares the value format and the order in which parameters are bound.
 */
package org.jalrenor.mc.init.changelogs.flyway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.environment.PropertyVisibility;
import org.jalrenor.security.util.ULID;

@UtilityClass
public class CreateJfmcServiceIdHelper {

    public static void generateAndSaveServiceId(Connection connection, String insertQuery) throws SQLException {
        // The value is the literal jfmc, then an @, then a random ULID in lower case.
        String generatedServiceId = String.format("%s@%s", "jfmc", ULID.random().toLowerCase());
        // insertQuery must have exactly three placeholders, in key, value, visibility order.
        try (PreparedStatement ps = connection.prepareStatement(insertQuery)) {
            ps.setObject(1, "service.id");
            ps.setObject(2, generatedServiceId);
            ps.setObject(3, String.valueOf(PropertyVisibility.HIDDEN));
            ps.executeUpdate();
        }
    }
}
