/*
 * Flyway callback that ties master-key setup and per-changelog logging to a migration run. Before
 * the whole migration it initialises the master key. Around each changelog it logs start and end
 * and keeps the changelog version in the SLF4J MDC, so log lines written while that changelog runs
 * carry it. The key is removed again after success or error. MigrationManager registers a new
 * instance each time it builds a Flyway configuration.
 */
package org.jalrenor.mc.init.changelogs;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.callback.BaseCallback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;
import org.jalrenor.mc.init.masterkey.MasterKeyInitializer;
import org.slf4j.MDC;

@Slf4j
public class MigrationCallback extends BaseCallback {

    /**
     * MDC key that holds the version of the changelog currently being applied.
     */
    private static final String CHANGELOG_VERSION = "changelog.version";
    private MasterKeyInitializer masterKeyInitializer;

    MigrationCallback(MasterKeyInitializer masterKeyInitializer) {
        this.masterKeyInitializer = masterKeyInitializer;
    }

    @Override
    public boolean supports(Event event, Context context) {
        // Only these four events reach handle; every other event is ignored.
        return event == Event.BEFORE_MIGRATE || event == Event.BEFORE_EACH_MIGRATE || event == Event.AFTER_EACH_MIGRATE
                || event == Event.AFTER_EACH_MIGRATE_ERROR;
    }

    @Override
    public void handle(Event event, Context context) {
        switch (event) {
            case BEFORE_MIGRATE:
                // Runs on every Flyway migrate call, so a repair-and-migrate retry triggers
                // master-key initialisation again.
                initMasterKey();
                break;
            case BEFORE_EACH_MIGRATE:
                logChangelogBefore(context.getMigrationInfo());
                break;
            case AFTER_EACH_MIGRATE:
                logChangelogAfter(context.getMigrationInfo());
                break;
            case AFTER_EACH_MIGRATE_ERROR:
                // A failed changelog clears the MDC key too.
                MDC.remove(CHANGELOG_VERSION);
        }
    }

    private void logChangelogAfter(MigrationInfo info) {
        // Removed before logging, so the "Applied" line itself no longer carries the changelog
        // key.
        MDC.remove(CHANGELOG_VERSION);
        log.info("Applied changelog: {} ({})", getVersion(info), info.getDescription());
    }

    private void logChangelogBefore(MigrationInfo info) {
        // Logged before the MDC put, so only output produced while the changelog runs is tagged
        // with its version.
        log.info("Applying changelog: {} ({})", getVersion(info), info.getDescription());
        MDC.put(CHANGELOG_VERSION, getVersion(info));
    }

    private void initMasterKey() {
        masterKeyInitializer.init();
    }

    private String getVersion(MigrationInfo info) {
        MigrationVersion version = info.getVersion();
        // Repeatable migrations have no version, so they log and tag as "<repeat>" instead of
        // causing a null dereference.
        return version == null ? "<repeat>" : version.toString();
    }
}
