/*
 * Shared fixture for the start tests. It provides a fresh temp home with a master key, writes the
 * JDBC settings into etc/system.yaml, and offers helpers that query, execute SQL and capture log
 * events around Main.start. The url, username and password fields are both what the node is
 * configured with and what the helpers connect with, so a subclass must set them before calling
 * writeSystemYaml.
 */
package org.jalrenor.mc.init;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * A node's home with its master key, started the way Main starts it, on a database that each test
 * makes and drops.
 */
abstract class NodeStartTestBase {

    /**
     * Content of master.key; tests compare sha256(KEY) with the stored hash.
     */
    static final String KEY = "the-cluster-master-key";
    /**
     * A top-level dotted key, which NodeProperties flattens to the same key as the nested form.
     */
    static final String ALLOWED = "shared.database.allowNonPostgresql: true\n";

    @TempDir
    Path home;
    String url;
    /**
     * Used for Derby; createDatabase replaces both values for the server tests.
     */
    String username = "app";
    String password = "app";
    String database;

    @BeforeEach
    void createHome() throws Exception {
        Files.createDirectories(home.resolve("etc/security"));
        Files.writeString(home.resolve("etc/security/master.key"), KEY);
    }

    /**
     * Makes a database of a random name on a server that the user reaches with no password, and
     * points url at it.
     */
    void createDatabase(String adminUrl, String user, String serverUrl) throws SQLException {
        database = "mc_" + UUID.randomUUID().toString().replace("-", "");
        username = user;
        // The empty password is written quoted into system.yaml, so it reads as an empty string.
        // Unquoted, it would load as null, be skipped, and leave shared.database.password absent.
        password = "";
        // Runs with the credentials just set, against the admin URL, which does not name the new
        // database.
        execute(adminUrl, "CREATE DATABASE " + database);
        url = serverUrl + database;
    }

    /**
     * extraYaml holds top-level dotted keys, such as ALLOWED.
     */
    void writeSystemYaml(String type, String extraYaml) throws Exception {
        // The node id node1 and a one-second key wait keep the tests without a key short. The
        // extra YAML is appended at top level after the shared block.
        Files.writeString(home.resolve("etc/system.yaml"), "shared:\n"
                + "  node:\n    id: node1\n"
                + "  security:\n    bootstrapKeysReadTimeoutSecs: 1\n"
                + "  database:\n    type: " + type + "\n    url: " + url + "\n    username: " + username + "\n    password: '" + password + "'\n"
                + extraYaml);
    }

    List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, username, password);
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Only the first two columns are kept, joined by '|'. A SQL NULL shows as "null".
                rows.add(rs.getString(1) + (rs.getMetaData().getColumnCount() > 1 ? "|" + rs.getString(2) : ""));
            }
        }
        return rows;
    }

    void execute(String jdbcUrl, String... sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password);
             Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }

    List<ILoggingEvent> startLogged() throws Exception {
        // The appender is started before it is attached, because a logback appender that is not
        // started records nothing.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.addAppender(appender);
        try {
            Main.start(home);
        } finally {
            // Detached even when the start throws, so no later test logs into this list.
            root.detachAppender(appender);
        }
        return appender.list;
    }

    static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static List<Throwable> causes(Throwable e) {
        List<Throwable> causes = new ArrayList<>();
        // The list starts with e itself and ends at the first throwable that has no cause.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            causes.add(cause);
        }
        return causes;
    }
}
