/*
 * Runs the database schema migrations through Flyway. The history table is mc_schema_version.
 * Scripts come from a Java package and an SQL resource folder chosen by database type; for MySQL
 * with primary keys required, a suffixed folder is used. The constructor builds the Flyway
 * instance, so validateDbType and execute may only be called afterwards. execute first runs a
 * PostgreSQL-only history-table rename, then migrates. Certain failures are recognised by a
 * version string in the exception message and retried with repair, and for the out-of-order case
 * with relaxed validation. Every other failure ends wrapped in MigrationException.
 */
package org.jalrenor.mc.init.changelogs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jalrenor.mc.environment.DatabaseType;
import org.jalrenor.mc.environment.MissingPropertyException;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.init.masterkey.MasterKeyInitializer;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.jalrenor.storage.util.DbUtils;

@Slf4j
public class MigrationManager {
    private static final String ROOT_SQL_RESOURCE_LOCATION = "/sql";
    /**
     * The %s is filled with the database type name to give the Java changelog package for that
     * database.
     */
    private static final String ROOT_JDBC_CHANGELOG_PACKAGE = "org/jalrenor/mc/init/changelogs/flyway/%s";

    /**
     * The three version strings are matched only against FlywayException message text, to spot
     * known failures that can be recovered.
     */
    private static final String REPLICATION_JOB_TYPE_VERSION = "4.10.0.1";
    private static final String REMOVE_MYSQL5_SUPPORT_VERSION = "4.11.0.0";
    private static final String IGNORE_VALIDATION_ERROR_FOR_OUT_OF_ORDER_VERSION_4_16_0_1 = "4.16.0.1";
    private static final List<String> KNOWN_OUT_OF_ORDER_VERSIONS_FOR_MIGRATION = List.of(IGNORE_VALIDATION_ERROR_FOR_OUT_OF_ORDER_VERSION_4_16_0_1);
    private static final String PUBLIC_SCHEMA = "public";

    /**
     * Reassigned by the out-of-order recovery path. The setter lets callers replace the instance
     * before execute or validateDbType.
     */
    @Setter
    private Flyway flyway;
    private final DataSource dataSource;
    private final DatabaseType databaseType;
    private final String targetVersion;
    private final NodeProperties nodeProperties;
    private final MasterKeyInitializer masterKeyInitializer;

    public MigrationManager(NodeProperties nodeProperties, MasterKeyInitializer masterKeyInitializer, String targetVersion,
                            DataSource dataSource, DatabaseType databaseType) throws IOException {
        this.dataSource = dataSource;
        this.databaseType = databaseType;
        this.targetVersion = targetVersion;
        this.nodeProperties = nodeProperties;
        this.masterKeyInitializer = masterKeyInitializer;
        flyway = createFlywayConfiguration().load();
    }

    @NotNull
    private String getMysqlPrimaryKeyLocationSuffix() {
        // Example: MYSQL with the property set to "true" (any case) yields
        // "_primary_key_constrained". Any other database type, or any other property value, yields
        // "".
        return (databaseType == DatabaseType.MYSQL
                && Boolean.parseBoolean(nodeProperties.getValue("mc.database.mysql.requirePrimaryKey.enabled")))
                ? "_primary_key_constrained"
                : "";
    }

    public void execute() {
        log.info("Database migration started");
        try {
            // Runs before flyway.info so that Flyway reads the history table under its renamed
            // mc_schema_version name.
            if (DatabaseType.POSTGRESQL == databaseType) {
                PostgresPreMigrationExecutor.execute(dataSource);
            }
            MigrationInfoService infoService = flyway.info();
            List<MigrationInfo> flywayMigrations = Arrays.asList(infoService.all());
            // With no known migrations, execute returns early and never logs "Database migration
            // done".
            if (flywayMigrations.isEmpty()) {
                return;
            }

            Optional<MigrationVersion> latest = getLatestPendingChangeLogVersion();
            log.info("Latest pending Flyway changelog: {}", latest.isPresent() ? latest.get() : "none");

            Optional<MigrationVersion> beforeMigration = getCurrentChangeLogVersion();
            log.info("Current Flyway changelog: {}", beforeMigration.isPresent() ? beforeMigration.get() : "none");

            log.info("Database migration in progress...");
            try {
                flyway.migrate();
            } catch (FlywayException e) {
                if (isFlyWayValidationExceptionForOutOfOrderVersions(e)) {
                    log.warn("Error occurred on {} migration, trying to ignore validation exception for known versions {} and migrate",
                            getVersion(e), KNOWN_OUT_OF_ORDER_VERSIONS_FOR_MIGRATION, e);
                    ignoreValidationExceptionForKnownOutOfOrderVersionAndMigrate();
                } else if (isFlyWayExceptionForDbTypeAndVersion(e)) {
                    log.warn("Error occurred on {} migration, trying to repair and rerun", getVersion(e), e);
                    doRepairAndMigrate();
                } else {
                    throw e;
                }
            }

            Optional<MigrationVersion> afterMigration = getCurrentChangeLogVersion();
            log.info("Current Flyway changelog: {}", afterMigration.isPresent() ? afterMigration.get() : "none");
        } catch (Exception e) {
            // Wraps everything thrown inside, including SQLException from the PostgreSQL pre-step
            // and failures of the retry paths.
            throw new MigrationException(e);
        }
        log.info("Database migration done");
    }

    private boolean isFlyWayExceptionForDbTypeAndVersion(FlywayException ex) {
        return (DatabaseType.MYSQL == databaseType && ex.getMessage().contains(REMOVE_MYSQL5_SUPPORT_VERSION)) ||
                (DatabaseType.ORACLE == databaseType && ex.getMessage().contains(REPLICATION_JOB_TYPE_VERSION));
    }

    private boolean isFlyWayValidationExceptionForOutOfOrderVersions(FlywayException ex) {
        return KNOWN_OUT_OF_ORDER_VERSIONS_FOR_MIGRATION.stream().anyMatch(version -> ex.getMessage().contains(version));
    }

    private String getVersion(FlywayException ex) {
        return ex.getMessage().contains(REMOVE_MYSQL5_SUPPORT_VERSION) ? REMOVE_MYSQL5_SUPPORT_VERSION : REPLICATION_JOB_TYPE_VERSION;
    }

    private void ignoreValidationExceptionForKnownOutOfOrderVersionAndMigrate() throws IOException {
        // A fresh configuration runs placeholder loading, the schema lookup and the dev-mode check
        // again.
        FluentConfiguration flywayConfig = createFlywayConfiguration();
        // Out-of-order lets Flyway apply a pending changelog older than the current version, and
        // turning validation off stops the same validation error from aborting the retry.
        flywayConfig.validateOnMigrate(false).outOfOrder(true);
        flyway = flywayConfig.load();
        doRepairAndMigrate();
        // Strict flags are restored only after a successful repair and migrate, so later uses of
        // flyway validate normally.
        flyway = flywayConfig.outOfOrder(false).validateOnMigrate(true).load();
    }

    private void doRepairAndMigrate() {
        // Repair runs first to clean the history table after the failed run, so the following
        // migrate can apply the remaining changelogs.
        flyway.repair();
        flyway.migrate();
    }

    @NotNull
    private HashMap<String, String> loadSchemaPlaceholders(String platformSpecificSqlPlaceHoldersLocation) throws IOException {
        Properties schemaPlaceHolderProperties = new Properties();
        try (InputStream placeholders = getClass().getResourceAsStream(platformSpecificSqlPlaceHoldersLocation)) {
            schemaPlaceHolderProperties.load(placeholders);
        }
        HashMap<String, String> map = new HashMap<>();
        schemaPlaceHolderProperties.stringPropertyNames().forEach(name -> map.put(name, schemaPlaceHolderProperties.getProperty(name)));
        return map;
    }

    private Optional<MigrationVersion> getLatestPendingChangeLogVersion() {
        MigrationInfoService infoService = flyway.info();
        // Repeatable migrations have no version and are dropped. The last remaining pending entry
        // is taken as the latest, relying on Flyway's version ordering.
        List<MigrationInfo> flywayMigrations = Arrays.stream(infoService.pending()).filter(m -> m.getVersion() != null).collect(Collectors.toList());
        if (flywayMigrations.isEmpty()) {
            return Optional.empty();
        }

        MigrationInfo latest = flywayMigrations.get(flywayMigrations.size() - 1);
        return Optional.of(latest.getVersion());
    }

    private Optional<MigrationVersion> getCurrentChangeLogVersion() {
        MigrationInfoService infoService = flyway.info();
        MigrationInfo current = infoService.current();
        // No applied migration yet gives an empty result, which the log shows as "none".
        if (current == null) {
            return Optional.empty();
        }
        return Optional.of(current.getVersion());
    }

    public void validateDbType(NodeProperties nodeProperties, DatabaseType databaseType) throws DbTypeNotAllowedException {
        boolean allowNonPostgresql = Boolean.parseBoolean(nodeProperties.getValue("shared.database.allowNonPostgresql"));
        // Depends on this.flyway, which is why this call must follow construction.
        DbUtils.assertAllowedDbType(this.flyway, getDbTypeForDatabaseType(databaseType), allowNonPostgresql);
    }

    private DbType getDbTypeForDatabaseType(DatabaseType databaseType) {
        // Precondition: some DbType's toString must equal the type name, or get(0) throws
        // IndexOutOfBoundsException.
        return Arrays.stream(DbType.values())
                .filter(dbType -> dbType.toString().equals(databaseType.getTypeName())).toList().get(0);
    }

    private FluentConfiguration createFlywayConfiguration() throws IOException {
        // With baselineOnMigrate, a schema that already has tables but no history table is
        // baselined before migrating.
        FluentConfiguration flywayConfig = Flyway.configure()
                .table("mc_schema_version")
                .baselineOnMigrate(true)
                .locations(String.format(ROOT_JDBC_CHANGELOG_PACKAGE, databaseType.getTypeName()), getPlatformSpecificResourceLocation())
                .dataSource(this.dataSource)
                .callbacks(new MigrationCallback(this.masterKeyInitializer))
                .target(targetVersion);

        setPlaceHolders(flywayConfig);
        // Must follow .table(...), because the PostgreSQL public-schema check looks up that table
        // name through getTable().
        setSchema(flywayConfig);
        disableValidationInDevMode(flywayConfig);
        return flywayConfig;
    }

    private String getPlatformSpecificResourceLocation() {
        String sqlScriptLocation = this.databaseType.getTypeName();
        sqlScriptLocation = sqlScriptLocation + getMysqlPrimaryKeyLocationSuffix();
        // Example: a MySQL type with primary keys required resolves to "/sql/" + type name +
        // "_primary_key_constrained".
        return ROOT_SQL_RESOURCE_LOCATION + "/" + sqlScriptLocation;
    }

    private void setPlaceHolders(FluentConfiguration flywayConfig) throws IOException {
        if (DatabaseType.POSTGRESQL == databaseType) {
            // Only PostgreSQL loads placeholders, from schema_placeholders.properties in the same
            // SQL resource folder.
            HashMap<String, String> placeholders = loadSchemaPlaceholders(getPlatformSpecificResourceLocation() + "/schema_placeholders.properties");
            flywayConfig.placeholders(placeholders);
        }
    }

    /**
     * Precedence: a non-blank mc.database.schemaName wins. Otherwise, for PostgreSQL, "public" is
     * used if the history table exists there and the JDBC URL names no schema. Otherwise Flyway's
     * own default applies. A missing property is only logged at debug level.
     */
    private void setSchema(FluentConfiguration flywayConfig) {
        try {
            String mcDatabaseSchemaName = nodeProperties.getValue("mc.database.schemaName");
            if (mcDatabaseSchemaName != null && !mcDatabaseSchemaName.isBlank()) {
                log.info("Setting schema to '{}'", mcDatabaseSchemaName);
                flywayConfig.defaultSchema(mcDatabaseSchemaName);
                return;
            }
        } catch (MissingPropertyException e) {
            log.debug("Schema name is not in cluster properties: {}", e.getMessage());
        }
        // Fallback or continue
        if (DatabaseType.POSTGRESQL == databaseType) {
            if (shouldSetPublicSchemaForPostgres(flywayConfig.getTable())) {
                log.info("Setting schema to '{}' for {}", PUBLIC_SCHEMA, databaseType.getTypeName());
                flywayConfig.defaultSchema(PUBLIC_SCHEMA);
                return;
            }
        }
        log.info("No schema set, using default for {}", databaseType.getTypeName());
    }

    private boolean shouldSetPublicSchemaForPostgres(String flywayTableName) {
        return PostgresSchemaUtils.isTableInPublicSchema(dataSource, flywayTableName, log);
    }

    private void disableValidationInDevMode(FluentConfiguration flywayConfig) {
        if (Boolean.parseBoolean(nodeProperties.getValue("mc.runMode.dev"))) {
            log.warn("###################################################################################");
            log.warn("### Flyway migration validation is disabled: database state might be inconsistent! ###");
            log.warn("###################################################################################");
            // Runs last in createFlywayConfiguration, so dev mode turns validation off for the
            // built instance.
            flywayConfig.validateOnMigrate(false);
        }
    }
}
