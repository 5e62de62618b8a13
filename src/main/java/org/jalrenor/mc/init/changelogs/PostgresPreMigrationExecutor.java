/*
 * Prepares a PostgreSQL database before Flyway runs, using one connection that is closed at the
 * end. It warns when the jfmc_server schema exists but the session's current schema is a different
 * one. It then checks whether the mc_schema_version table, its primary-key constraint and its
 * index all exist. If any is missing, it renames flyway_schema_history, its constraint and its
 * index to the mc_ names. Flyway then finds the earlier history under the table name
 * MigrationManager configures.
 */
package org.jalrenor.mc.init.changelogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
final class PostgresPreMigrationExecutor {

    private static final String DEFAULT_SCHEMA = "jfmc_server";

    static void execute(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // checkSchema catches SQLException itself and only logs, so the schema warning can
            // never stop the migration.
            checkSchema(connection);
            // When the mc_ table, constraint and index are all present, the renames are skipped.
            if (isFlywayTableFullyMigrated(connection)) {
                return;
            }
            migrateFlywayTable(connection);
        }
    }

    private static void checkSchema(Connection connection) {
        try {
            boolean defaultSchemaExists = defaultSchemaExists(connection);
            Optional<String> optionalCurrentSchema = getCurrentSchema(connection);

            optionalCurrentSchema
                    .ifPresent(it -> {
                        // Warns only if jfmc_server exists and current_schema() names another
                        // schema. A null or missing current schema gives an empty Optional and no
                        // warning.
                        if (defaultSchemaExists && (!DEFAULT_SCHEMA.equals(it))) {
                            String message = "The current schema is '{}', but the deprecated default schema '{}' was found." +
                                    " To use this schema add the query parameter 'currentSchema={}' to the jdbc url.";
                            log.warn(message, it, DEFAULT_SCHEMA, DEFAULT_SCHEMA);
                        }
                    });

        } catch (SQLException e) {
            log.warn("Error occurred while checking the schema.", e);
        }
    }

    private static Optional<String> getCurrentSchema(Connection connection) throws SQLException {
        String query = "SELECT current_schema()";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return Optional.ofNullable(rs.getString(1));
                } else {
                    return Optional.empty();
                }
            }
        }
    }

    private static boolean defaultSchemaExists(Connection connection) throws SQLException {
        // The count is above zero only if information_schema lists a schema with exactly this
        // name.
        String query = "SELECT count(*) FROM information_schema.schemata WHERE schema_name = '" + DEFAULT_SCHEMA + "'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                } else {
                    return false;
                }
            }
        }
    }

    private static boolean isFlywayTableFullyMigrated(Connection connection) throws SQLException {
        String tableExistsQuery = "" +
                "SELECT EXISTS (" +
                "        SELECT 1" +
                "        FROM pg_tables" +
                "        WHERE tablename = 'mc_schema_version'" +
                ");";

        String constraintExistsQuery = "" +
                "SELECT EXISTS (" +
                "       SELECT 1" +
                "       FROM pg_constraint c" +
                "       JOIN pg_class cl ON c.conrelid = cl.oid" +
                "       WHERE cl.relname = 'mc_schema_version'" +
                "         AND c.conname = 'mc_schema_version_pk'" +
                ");";

        String indexExistsQuery = "" +
                "SELECT EXISTS (" +
                "       SELECT 1 " +
                "       FROM pg_indexes " +
                "       WHERE tablename = 'mc_schema_version' " +
                "         AND indexname = 'mc_schema_version_s_idx' " +
                ");";

        // The checks short-circuit. Example: table present but constraint missing gives false, the
        // index query is skipped, and migrateFlywayTable runs.
        boolean result = resultSetExists(connection, tableExistsQuery);
        log.debug("Flyway table present: {}", result);
        if (result) {
            result = resultSetExists(connection, constraintExistsQuery);
            log.debug("Flyway table constraint present: {}", result);
        }
        if (result) {
            result = resultSetExists(connection, indexExistsQuery);
            log.debug("Flyway table index present: {}", result);
        }
        log.info("Flyway table fully migrated: {}", result);
        return result;
    }

    private static boolean resultSetExists(Connection connection, String query) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                // An empty result set counts as false; otherwise the EXISTS boolean in column 1 is
                // returned.
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    private static void migrateFlywayTable(Connection connection) throws SQLException {
        // The constraint is renamed while the table still has its old name, and only then the
        // table. Each IF EXISTS turns a step into a no-op when the old object is absent.
        String query = "" +
                "ALTER TABLE IF EXISTS flyway_schema_history " +
                "RENAME CONSTRAINT flyway_schema_history_pk TO mc_schema_version_pk;" +

                "ALTER TABLE IF EXISTS flyway_schema_history " +
                "RENAME TO mc_schema_version;" +

                "ALTER INDEX IF EXISTS flyway_schema_history_s_idx " +
                "RENAME TO mc_schema_version_s_idx;";

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            // All three statements are sent in one execute call on the same connection.
            ps.execute();
        }
    }
}
