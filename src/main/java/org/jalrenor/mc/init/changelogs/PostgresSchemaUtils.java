package org.jalrenor.mc.init.changelogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Helper that decides whether the Flyway history table lives in PostgreSQL's public schema.
 */
public class PostgresSchemaUtils {

    /**
     * Returns true only when the JDBC URL has no schema parameter and the table exists in public.
     * Any SQLException yields false, which leaves the schema unset.
     */
    public static boolean isTableInPublicSchema(DataSource dataSource, String flywayTableName, Logger log) {
        try (Connection connection = dataSource.getConnection()) {
            // Check if the connection URL contains schema information (currentSchema or search_path)
            String connectionUrl = connection.getMetaData().getURL();
            // Plain substring test on the whole URL, so either name appearing anywhere counts.
            if (connectionUrl.contains("currentSchema") || connectionUrl.contains("search_path")) {
                log.debug("Connection URL contains schema parameters (currentSchema or search_path). Skipping schema check.");
                return false; // Return false to skip schema check if either param is present
            }

            // Query for the 'flyway table' in the 'public' schema directly without using current_schema()
            String sql = "SELECT 1 FROM pg_tables WHERE schemaname = 'public' AND tablename = ? LIMIT 1";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, flywayTableName);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        log.debug("Found {} table in 'public' schema via direct query.", flywayTableName);
                        return true; // Return true if the table exists in the public schema
                    } else {
                        log.debug("No {} table found in 'public' schema.", flywayTableName);
                        return false; // Return false if no table in public schema
                    }
                }
            }

        } catch (SQLException e) {
            log.error("Error checking public schema for table {}", flywayTableName, e);
            return false;
        }
    }
}
