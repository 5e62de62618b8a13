/*
 * Runs the full Main.start path on embedded in-memory Derby, so no server is needed, and checks
 * what a start leaves behind. That covers the migration history, the service id and key hash rows,
 * the home folders, the commented-out application.yaml and the version in the log context. Further
 * tests cover repeat starts, a changed key, an absent key, the non-PostgreSQL guard and an unknown
 * type name.
 */
package org.jalrenor.mc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;
import org.jalrenor.mc.init.changelogs.MigrationException;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A node started the way Main starts it, on a fresh in-memory Derby database per test.
 */
class DerbyStartTest extends NodeStartTestBase {

    @BeforeEach
    void createDatabase() throws Exception {
        // The temp home's folder name differs per test, so it gives each test its own in-memory
        // database.
        database = "jdbc:derby:memory:" + home.getFileName();
        // create=true goes only on the URL the node uses, so the database comes into being at the
        // start's first connection.
        url = database + ";create=true";
        // Derby needs ALLOWED, because without it a non-PostgreSQL type is refused, as the last
        // but one test shows.
        writeSystemYaml("derby", ALLOWED);
    }

    @AfterEach
    void dropDatabase() {
        try {
            // drop=true discards the in-memory database so it does not stay in memory after the
            // test.
            DriverManager.getConnection(database + ";drop=true").close();
        } catch (SQLException dropped) {
            // Derby reports a dropped database, or one that was never created, as an exception.
        }
    }

    @Test
    void firstStartMigratesRecordsTheKeyAndPreparesTheHome() throws Exception {
        List<ILoggingEvent> events = startLogged();

        assertTrue(query("SELECT \"version\", \"success\" FROM \"mc_schema_version\"").contains("4.8.0.1|true"));
        List<String> serviceId = query("SELECT property_value, visibility FROM mc_cluster_properties WHERE property_key = 'service.id'");
        assertEquals(1, serviceId.size());
        // The generated id is jfmc@ followed by 26 digits or lowercase letters other than i, l, o
        // and u, and its visibility is stored as HIDDEN.
        assertTrue(serviceId.get(0).matches("jfmc@[0-9a-hjkmnp-tv-z]{26}\\|HIDDEN"), serviceId.get(0));
        // The stored hash is the lowercase hex SHA-256 of the key file content.
        assertEquals(List.of(sha256(KEY)), query("SELECT property_value FROM mc_cluster_info WHERE property_key = 'master_key_hash'"));
        assertTrue(Files.isDirectory(home.resolve("data")) && Files.isDirectory(home.resolve("logs")));
        assertTrue(Files.readAllLines(home.resolve("etc/application.yaml")).stream().allMatch(line -> line.startsWith("#")));
        // Migration logging carries the changelog version in the MDC under changelog.version.
        assertTrue(events.stream().anyMatch(event -> "4.8.0.1".equals(event.getMDCPropertyMap().get("changelog.version"))));
    }

    @Test
    void secondStartAppliesNothingAndKeepsTheHashAndAnEditedApplicationYaml() throws Exception {
        Main.start(home);
        List<String> history = query("SELECT \"installed_rank\", \"version\" FROM \"mc_schema_version\"");
        List<String> hash = query("SELECT property_value FROM mc_cluster_info");
        Files.writeString(home.resolve("etc/application.yaml"), "mc:\n  runMode:\n    dev: false\n");

        Main.start(home);

        // Equal lists mean the second start added no history row, removed none and renumbered
        // none, and left the hash alone.
        assertEquals(history, query("SELECT \"installed_rank\", \"version\" FROM \"mc_schema_version\""));
        assertEquals(hash, query("SELECT property_value FROM mc_cluster_info"));
        assertEquals("mc:\n  runMode:\n    dev: false\n", Files.readString(home.resolve("etc/application.yaml")));
    }

    @Test
    void anotherMasterKeyIsRefused() throws Exception {
        Main.start(home);
        // A different key after the hash was recorded must fail the start, with
        // MasterKeyStorageException somewhere in the cause chain.
        Files.writeString(home.resolve("etc/security/master.key"), "another-key");

        MigrationException e = assertThrows(MigrationException.class, () -> Main.start(home));
        assertTrue(causes(e).stream().anyMatch(MasterKeyStorageException.class::isInstance));
    }

    @Test
    void noMasterKeyFailsAfterTheTimeoutNamingTheKey() throws Exception {
        Files.delete(home.resolve("etc/security/master.key"));

        // With the one-second wait from writeSystemYaml, the start gives up quickly. Afterwards no
        // logs folder exists.
        MigrationException e = assertThrows(MigrationException.class, () -> Main.start(home));
        assertTrue(causes(e).stream().anyMatch(cause -> cause.getMessage().contains("MasterKey")));
        assertFalse(Files.exists(home.resolve("logs")));
    }

    @Test
    void nonPostgresqlIsRefusedUnlessAllowedBeforeAnyTableOrFolder() throws Exception {
        // An empty extra YAML leaves allowNonPostgresql at its default of false.
        writeSystemYaml("derby", "");

        assertThrows(DbTypeNotAllowedException.class, () -> Main.start(home));
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            // There is no user table at all, so the refusal comes before any schema work.
            assertFalse(tables.next());
        }
        assertFalse(Files.exists(home.resolve("logs")));
        // Neither logs nor application.yaml exists, so the type check comes before the home is
        // prepared.
        assertFalse(Files.exists(home.resolve("etc/application.yaml")));
    }

    @Test
    void anUnknownDatabaseTypeIsRefusedByName() throws Exception {
        writeSystemYaml("sybase", ALLOWED);

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Main.start(home));
        // The message must contain the rejected type name.
        assertTrue(e.getMessage().contains("sybase"));
    }
}
