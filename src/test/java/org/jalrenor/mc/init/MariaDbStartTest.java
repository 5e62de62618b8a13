package org.jalrenor.mc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jalrenor.mc.init.changelogs.MigrationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A node started on the machine's MariaDB server, through the MariaDB driver or MySQL Connector/J,
 * on a fresh database per test.
 */
class MariaDbStartTest extends NodeStartTestBase {

    /**
     * Holds no driver prefix, so either jdbc:mariadb: or jdbc:mysql: can go in front of it.
     */
    private static final String SERVER = "//127.0.0.1:3306/";
    private static final String HISTORY = "SELECT installed_rank, version FROM mc_schema_version WHERE success ORDER BY installed_rank";

    @BeforeEach
    void createDatabase() throws Exception {
        // The admin URL and the server URL are the same here; url becomes the server URL plus the
        // new database name.
        createDatabase("jdbc:mariadb:" + SERVER, "root", "jdbc:mariadb:" + SERVER);
        writeSystemYaml("mariadb", ALLOWED);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        // IF EXISTS keeps this step from failing when the database was never created.
        execute("jdbc:mariadb:" + SERVER, "DROP DATABASE IF EXISTS " + database);
    }

    private void startTwiceAndCheck() throws Exception {
        Main.start(home);
        List<String> history = query(HISTORY);
        // A fresh database gets exactly two successful rows, with ranks 1 and 2.
        assertEquals(List.of("1|4.8.0.0", "2|4.8.0.1"), history);
        assertEquals(1, query("SELECT property_value FROM mc_cluster_properties WHERE property_key = 'service.id' AND visibility = 'HIDDEN'").size());
        assertEquals(List.of(sha256(KEY)), query("SELECT property_value FROM mc_cluster_info WHERE property_key = 'master_key_hash'"));

        Main.start(home);

        // There is no success filter here, so even a failed row added by the second start would
        // show up.
        assertEquals(history, query("SELECT installed_rank, version FROM mc_schema_version ORDER BY installed_rank"));
    }

    @Test
    void mariadbMigratesOnce() throws Exception {
        startTwiceAndCheck();
    }

    @Test
    void mysqlMigratesOnceThroughConnectorJ() throws Exception {
        // url must change before writeSystemYaml, because that method copies the current url into
        // system.yaml.
        url = "jdbc:mysql:" + SERVER + database;
        writeSystemYaml("mysql", ALLOWED);
        startTwiceAndCheck();
    }

    @Test
    void mysqlRequiringPrimaryKeysTakesTheConstrainedScripts() throws Exception {
        url = "jdbc:mysql:" + SERVER + database;
        writeSystemYaml("mysql", ALLOWED + "mc.database.mysql.requirePrimaryKey.enabled: true\n");

        Main.start(home);

        assertEquals(List.of("Create mc cluster properties with primary key"), query("SELECT description FROM mc_schema_version WHERE version = '4.8.0.0'"));
    }

    @Test
    void aFailedEntryOfAShippedVersionStopsTheStart() throws Exception {
        Main.start(home);
        execute(url, "UPDATE mc_schema_version SET success = 0 WHERE version = '4.8.0.0'");

        assertThrows(MigrationException.class, () -> Main.start(home));
    }

    @Test
    void aChangedChecksumStopsTheStartOutsideDevModeOnly() throws Exception {
        Main.start(home);
        // Altering the recorded checksum makes the shipped script look changed.
        execute(url, "UPDATE mc_schema_version SET checksum = checksum + 1 WHERE version = '4.8.0.0'");

        assertThrows(MigrationException.class, () -> Main.start(home));

        writeSystemYaml("mariadb", ALLOWED + "mc.runMode.dev: true\n");
        // In dev mode the same database starts, and the start logs that validation is disabled.
        assertTrue(startLogged().stream().anyMatch(event -> event.getFormattedMessage().contains("validation is disabled")));
    }
}
