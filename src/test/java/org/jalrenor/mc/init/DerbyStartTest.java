package org.jalrenor.mc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;
import org.jalrenor.mc.init.changelogs.MigrationException;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * A node started the way Main starts it, on a fresh in-memory Derby database per test.
 */
class DerbyStartTest {

    private static final String KEY = "the-cluster-master-key";

    @TempDir
    Path home;
    private String url;

    @BeforeEach
    void createHome() throws Exception {
        url = "jdbc:derby:memory:" + home.getFileName();
        Files.createDirectories(home.resolve("etc/security"));
        Files.writeString(home.resolve("etc/security/master.key"), KEY);
        writeSystemYaml("derby", "  allowNonPostgresql: true\n");
    }

    @AfterEach
    void dropDatabase() {
        try {
            DriverManager.getConnection(url + ";drop=true").close();
        } catch (SQLException dropped) {
            // Derby reports a dropped database, or one that was never created, as an exception.
        }
    }

    private void writeSystemYaml(String type, String databaseExtra) throws Exception {
        Files.writeString(home.resolve("etc/system.yaml"), "shared:\n"
                + "  node:\n    id: node1\n"
                + "  security:\n    bootstrapKeysReadTimeoutSecs: 1\n"
                + "  database:\n    type: " + type + "\n    url: " + url + ";create=true\n    username: app\n    password: app\n  "
                + databaseExtra);
    }

    private List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + (rs.getMetaData().getColumnCount() > 1 ? "|" + rs.getString(2) : ""));
            }
        }
        return rows;
    }

    @Test
    void firstStartMigratesRecordsTheKeyAndPreparesTheHome() throws Exception {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.addAppender(appender);
        try {
            Main.start(home);
        } finally {
            root.detachAppender(appender);
        }

        assertTrue(query("SELECT \"version\", \"success\" FROM \"mc_schema_version\"").contains("4.8.0.1|true"));
        List<String> serviceId = query("SELECT property_value, visibility FROM mc_cluster_properties WHERE property_key = 'service.id'");
        assertEquals(1, serviceId.size());
        assertTrue(serviceId.get(0).matches("jfmc@[0-9a-hjkmnp-tv-z]{26}\\|HIDDEN"), serviceId.get(0));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of(hash), query("SELECT property_value FROM mc_cluster_info WHERE property_key = 'master_key_hash'"));
        assertTrue(Files.isDirectory(home.resolve("data")) && Files.isDirectory(home.resolve("logs")));
        assertTrue(Files.readAllLines(home.resolve("etc/application.yaml")).stream().allMatch(line -> line.startsWith("#")));
        assertTrue(appender.list.stream().anyMatch(event -> "4.8.0.1".equals(event.getMDCPropertyMap().get("changelog.version"))));
    }

    @Test
    void secondStartAppliesNothingAndKeepsTheHashAndAnEditedApplicationYaml() throws Exception {
        Main.start(home);
        List<String> history = query("SELECT \"installed_rank\", \"version\" FROM \"mc_schema_version\"");
        List<String> hash = query("SELECT property_value FROM mc_cluster_info");
        Files.writeString(home.resolve("etc/application.yaml"), "mc:\n  runMode:\n    dev: false\n");

        Main.start(home);

        assertEquals(history, query("SELECT \"installed_rank\", \"version\" FROM \"mc_schema_version\""));
        assertEquals(hash, query("SELECT property_value FROM mc_cluster_info"));
        assertEquals("mc:\n  runMode:\n    dev: false\n", Files.readString(home.resolve("etc/application.yaml")));
    }

    @Test
    void anotherMasterKeyIsRefused() throws Exception {
        Main.start(home);
        Files.writeString(home.resolve("etc/security/master.key"), "another-key");

        MigrationException e = assertThrows(MigrationException.class, () -> Main.start(home));
        assertTrue(causes(e).stream().anyMatch(MasterKeyStorageException.class::isInstance));
    }

    @Test
    void noMasterKeyFailsAfterTheTimeoutNamingTheKey() throws Exception {
        Files.delete(home.resolve("etc/security/master.key"));

        MigrationException e = assertThrows(MigrationException.class, () -> Main.start(home));
        assertTrue(causes(e).stream().anyMatch(cause -> cause.getMessage().contains("MasterKey")));
        assertFalse(Files.exists(home.resolve("logs")));
    }

    @Test
    void nonPostgresqlIsRefusedUnlessAllowedBeforeAnyTableOrFolder() throws Exception {
        writeSystemYaml("derby", "");

        assertThrows(DbTypeNotAllowedException.class, () -> Main.start(home));
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            assertFalse(tables.next());
        }
        assertFalse(Files.exists(home.resolve("logs")));
        assertFalse(Files.exists(home.resolve("etc/application.yaml")));
    }

    @Test
    void anUnknownDatabaseTypeIsRefusedByName() throws Exception {
        writeSystemYaml("sybase", "  allowNonPostgresql: true\n");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Main.start(home));
        assertTrue(e.getMessage().contains("sybase"));
    }

    private static List<Throwable> causes(Throwable e) {
        List<Throwable> causes = new ArrayList<>();
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            causes.add(cause);
        }
        return causes;
    }
}
