package org.jalrenor.mc.environment;

import java.util.Locale;

/**
 * The databases a node can run on. The type name is also the changelog package and the sql/ folder
 * name.
 */
public enum DatabaseType {
    DERBY, MARIADB, MSSQL, MYSQL, ORACLE, POSTGRESQL;

    public String getTypeName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
