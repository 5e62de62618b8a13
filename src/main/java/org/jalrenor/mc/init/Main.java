/*
 * Turns a home folder into a node start. It builds the environment, opens a Hikari pool from the
 * database settings and hands the pool, together with the node id, to Initializer. The pool is
 * closed once run returns or throws.
 */
package org.jalrenor.mc.init;

import java.nio.file.Path;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.DatasourceConfigurationProperties;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.primitives.NodeId;

/**
 * Starts a node on the home folder given as the only argument.
 */
@Slf4j
public final class Main {

    public static void main(String[] args) {
        try {
            // A call with no argument also throws here and ends in the same log-and-exit path.
            start(Path.of(args[0]));
        } catch (Exception e) {
            log.error("Node startup failed", e);
            System.exit(1);
        }
    }

    static void start(Path home) throws Exception {
        NodeProperties nodeProperties = EnvironmentProvider.initialize(home).getNodeProperties();
        DatasourceConfigurationProperties datasource = new DatasourceConfigurationProperties(nodeProperties);
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(datasource.getUrl());
        config.setUsername(datasource.getUsername());
        config.setPassword(datasource.getPassword());
        try (HikariDataSource dataSource = new HikariDataSource(config)) {
            // The node id is read only if and when Initializer calls the supplier, so a missing
            // shared.node.id surfaces at that point and not before the pool opens.
            new Initializer(() -> new NodeId(nodeProperties.getValue("shared.node.id")), dataSource).run();
        }
    }
}
