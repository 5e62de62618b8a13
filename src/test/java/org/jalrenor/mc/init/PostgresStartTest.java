package org.jalrenor.mc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ch.qos.logback.classic.Level;

import org.flywaydb.core.Flyway;
import org.jalrenor.mc.init.changelogs.MigrationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A node started on the machine's PostgreSQL server, on a fresh database per test.
 */
class PostgresStartTest extends NodeStartTestBase {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * The versions a PostgreSQL history ends with, in install order.
     */
    private static final List<String> VERSIONS = List.of("4.0.0.0", "4.0.0.1", "4.8.0.2", "4.8.0.3");
    /**
     * Names of the history table's constraints and indexes in one sorted list, so a change to
     * either name shows up.
     */
    private static final String HISTORY_OBJECTS = "SELECT conname FROM pg_constraint WHERE conrelid = 'mc_schema_version'::regclass"
            + " UNION SELECT indexname FROM pg_indexes WHERE tablename = 'mc_schema_version' ORDER BY 1";

    @BeforeEach
    void createDatabase() throws Exception {
        createDatabase(SERVER + "postgres", "postgres", SERVER);
        // No ALLOWED here: PostgreSQL must start with allowNonPostgresql at its default of false.
        writeSystemYaml("postgresql", "");
    }

    @AfterEach
    void dropDatabase() throws Exception {
        // FORCE drops the database even while sessions are still connected to it.
        execute(SERVER + "postgres", "DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
    }

    @Test
    void aNewDatabaseIsMigratedOnceWithoutAllowingNonPostgresql() throws Exception {
        Main.start(home);

        assertEquals(VERSIONS, query("SELECT version FROM mc_schema_version WHERE success ORDER BY installed_rank"));
        assertEquals(List.of("mc_schema_version_pk", "mc_schema_version_s_idx"), query(HISTORY_OBJECTS));
        // On PostgreSQL the service id sits in cluster_properties, in key and value columns.
        List<String> serviceId = query("SELECT value, visibility FROM cluster_properties WHERE key = 'service.id'");
        assertEquals(1, serviceId.size());
        assertTrue(serviceId.get(0).matches("jfmc@[0-9a-hjkmnp-tv-z]{26}\\|HIDDEN"), serviceId.get(0));
        assertEquals(List.of(sha256(KEY)), query("SELECT property_value FROM mc_cluster_info WHERE property_key = 'master_key_hash'"));
        assertTrue(Files.isDirectory(home.resolve("logs")));

        Main.start(home);

        // The same four versions appear without the success filter, so the second start wrote no
        // row.
        assertEquals(VERSIONS, query("SELECT version FROM mc_schema_version ORDER BY installed_rank"));
    }

    @Test
    void anOlderInstallGetsTheHistoryRenamedAndOnlyTheUrlHashes() throws Exception {
        Properties placeholders = new Properties();
        // Placeholders from the SQL folder, copied into a Map because Flyway takes Map<String,
        // String>.
        try (InputStream in = getClass().getResourceAsStream("/sql/postgresql/schema_placeholders.properties")) {
            placeholders.load(in);
        }
        Map<String, String> map = new HashMap<>();
        placeholders.stringPropertyNames().forEach(name -> map.put(name, placeholders.getProperty(name)));
        Flyway.configure().dataSource(url, username, password).placeholders(map).target("4.8.0.2")
                .locations("org/jalrenor/mc/init/changelogs/flyway/postgresql", "/sql/postgresql").load().migrate();
        execute(url, "INSERT INTO mc_token VALUES ('t1', 'https://one.example', NULL), ('t2', 'https://two.example/', NULL)");

        Main.start(home);

        // No flyway% table remains, yet the versions appear in mc_schema_version with the node's
        // constraint and index names.
        assertEquals(List.of(), query("SELECT tablename FROM pg_tables WHERE tablename LIKE 'flyway%'"));
        assertEquals(List.of("mc_schema_version_pk", "mc_schema_version_s_idx"), query(HISTORY_OBJECTS));
        assertEquals(VERSIONS, query("SELECT version FROM mc_schema_version ORDER BY installed_rank"));
        // Each hash is the SHA-256 of its URL exactly as stored, so the URL with the trailing
        // slash gets a hash of its own.
        assertEquals(List.of("https://one.example|" + sha256("https://one.example"), "https://two.example/|" + sha256("https://two.example/")),
                query("SELECT jpd_base_url, jpd_base_url_hash FROM mc_token ORDER BY id"));
    }

    @Test
    void aSchemaNameTakesTheHistoryAndTheTables() throws Exception {
        // mc.database.schemaName puts the history and the tables into the mc schema.
        writeSystemYaml("postgresql", "mc.database.schemaName: mc\n");

        Main.start(home);

        assertEquals(List.of("cluster_properties", "mc_schema_version", "mc_token"),
                query("SELECT tablename FROM pg_tables WHERE schemaname = 'mc' ORDER BY 1"));
    }

    @Test
    void withoutASchemaNamePublicIsChosenWhereTheHistoryIsUnlessTheUrlNamesASchema() throws Exception {
        Main.start(home);
        // From here on, new sessions on this database look in other before public.
        execute(url, "CREATE SCHEMA other", "ALTER DATABASE " + database + " SET search_path = other, public");

        Main.start(home);
        // The history already in public keeps the second start there.
        assertFalse(query("SELECT tablename FROM pg_tables WHERE schemaname = 'other'").contains("mc_schema_version"));

        // currentSchema in the URL wins over the search path, and system.yaml is rewritten so the
        // node gets the new url.
        url = url + "?currentSchema=other";
        writeSystemYaml("postgresql", "");
        Main.start(home);
        assertTrue(query("SELECT tablename FROM pg_tables WHERE schemaname = 'other'").contains("mc_schema_version"));
    }

    @Test
    void aLegacyJfmcServerSchemaIsWarnedAboutAndTheStartGoesOn() throws Exception {
        execute(url, "CREATE SCHEMA jfmc_server");

        // An existing jfmc_server schema must log a WARN naming both 'public' and 'jfmc_server',
        // yet migration still completes.
        assertTrue(startLogged().stream().anyMatch(event -> event.getLevel() == Level.WARN
                && event.getFormattedMessage().contains("'public'") && event.getFormattedMessage().contains("'jfmc_server'")));
        assertEquals(VERSIONS, query("SELECT version FROM mc_schema_version WHERE success ORDER BY installed_rank"));
    }

    @Test
    void theKeyIsCheckedAgainstAnOlderClusterInfoTable() throws Exception {
        // An older layout of mc_cluster_info, with key and value columns, already holding the hash
        // of KEY.
        execute(url, "CREATE TABLE mc_cluster_info (key VARCHAR(255) PRIMARY KEY, value VARCHAR(1000))",
                "INSERT INTO mc_cluster_info VALUES ('master_key_hash', '" + sha256(KEY) + "')");

        Main.start(home);
        Files.writeString(home.resolve("etc/security/master.key"), "another-key");

        assertThrows(MigrationException.class, () -> Main.start(home));
        // After the refused start, the table still holds the original hash in its value column.
        assertEquals(List.of(sha256(KEY)), query("SELECT value FROM mc_cluster_info"));
    }
}
