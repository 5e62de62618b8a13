/*
 * Adapts Flyway's Java migration hook to plain JDBC. The final migrate passes the context's
 * connection to the subclass's doMigrate, which carries the actual change.
 */
package org.jalrenor.mc.init.changelogs.flyway;

import java.sql.Connection;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public abstract class Changelog extends BaseJavaMigration {

    @Override
    public final void migrate(Context context) throws Exception {
        doMigrate(context.getConnection());
    }

    protected abstract void doMigrate(Connection connection) throws Exception;

}
