/*
 * Migration that inserts a hidden service.id row into mc_cluster_properties through the shared
 * helper. By Flyway's naming, the class name gives version 4.8.0.1.
 */
package org.jalrenor.mc.init.changelogs.flyway.mysql;

import java.sql.Connection;

import org.jalrenor.mc.init.changelogs.flyway.Changelog;
import org.jalrenor.mc.init.changelogs.flyway.CreateJfmcServiceIdHelper;

public class V4_8_0_1__Create_jfmc_service_id extends Changelog {

    @Override
    protected void doMigrate(Connection connection) throws Exception {
        // The placeholders take key, value and visibility, the order in which the helper binds
        // them.
        String INSERT = "INSERT INTO mc_cluster_properties(property_key, property_value, visibility) VALUES (?, ?, ?)";
        CreateJfmcServiceIdHelper.generateAndSaveServiceId(connection, INSERT);
    }
}
