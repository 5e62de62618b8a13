/*
 * Prepares a node's database and local files on startup. It reads the database type from node
 * properties and builds a master-key repository for that type. It wraps the repository in a
 * MasterKeyInitializer, which the Flyway callback runs before migration. It then checks that the
 * database type is allowed and migrates the schema. Only after the migration succeeds does it
 * create the local directories and copy the commented-out application YAML template.
 */
package org.jalrenor.mc.init;

import java.io.IOException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.MigrationVersion;
import org.jalrenor.mc.environment.DatabaseType;
import org.jalrenor.mc.environment.DatasourceConfigurationProperties;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.JfmcFileSystem;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.init.changelogs.MigrationManager;
import org.jalrenor.mc.init.masterkey.MasterKeyInitializer;
import org.jalrenor.mc.init.masterkey.MasterKeyRepository;
import org.jalrenor.mc.init.masterkey.MasterKeyRepositoryFactory;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;

@Slf4j
public class Initializer {

    private final NodeIdSupplier nodeIdSupplier;
    private final DataSource dataSource;
    private final NodeProperties nodeProperties;
    private final JfmcFileSystem jfmcFileSystem;
    private final String targetVersion;

    public Initializer(NodeIdSupplier nodeIdSupplier, DataSource dataSource) {
        this.nodeIdSupplier = nodeIdSupplier;
        this.dataSource = dataSource;
        nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
        // The version string of Flyway's LATEST marker, handed to MigrationManager as the
        // migration target so that no newer changelog is cut off.
        targetVersion = MigrationVersion.LATEST.getVersion();
        jfmcFileSystem = EnvironmentProvider.getInstance().getJfmcFileSystem();
    }

    public void run() throws IOException, DbTypeNotAllowedException {
        DatasourceConfigurationProperties configurationProperties = new DatasourceConfigurationProperties(nodeProperties);
        DatabaseType databaseType = configurationProperties.getDatabaseType();

        // The repository implementation is chosen by database type, so it must be resolved before
        // the initializer and the migration manager that use it.
        MasterKeyRepository masterKeyRepository = MasterKeyRepositoryFactory.getMasterKeyRepository(databaseType, dataSource);
        MasterKeyInitializer masterKeyInitializer = getMasterKeyInitializer(masterKeyRepository);

        // Building the manager already loads the Flyway configuration. For PostgreSQL this reads
        // placeholder resources and may query the database for the public-schema check, which is
        // why it can throw IOException.
        MigrationManager migrationManager = new MigrationManager(nodeProperties, masterKeyInitializer, targetVersion, dataSource, databaseType);

        //can be invoked only after MigrationManager instantiation
        migrationManager.validateDbType(nodeProperties, databaseType);
        //perform init changelog
        migrationManager.execute();

        // Reached only if the migration did not throw, so a failed migration leaves the file
        // system untouched.
        jfmcFileSystem.createDirectoriesIfNeeded();
        jfmcFileSystem.copyCommentedOutApplicationYamlTemplate("/application.template.yaml");
    }

    /**
     * The master key is not initialised here; MigrationCallback calls init when Flyway fires
     * BEFORE_MIGRATE. The timeout property must parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    private MasterKeyInitializer getMasterKeyInitializer(MasterKeyRepository masterKeyRepository) {
        return new MasterKeyInitializer(
                nodeIdSupplier.get(),
                EnvironmentProvider.getInstance().getSysConfig(),
                Integer.parseInt(nodeProperties.getValue("shared.security.bootstrapKeysReadTimeoutSecs")),
                masterKeyRepository
        );
    }
}
