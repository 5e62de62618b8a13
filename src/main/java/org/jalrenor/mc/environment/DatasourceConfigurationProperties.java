/*
 * Reads the node's database type, JDBC URL and credentials from the flattened node settings. Each
 * getter reads on every call and caches nothing, so a key that is absent throws
 * MissingPropertyException from that getter.
 */
package org.jalrenor.mc.environment;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

/**
 * The node's database settings, under shared.database.
 */
@RequiredArgsConstructor
public class DatasourceConfigurationProperties {

    private final NodeProperties nodeProperties;

    public DatabaseType getDatabaseType() {
        String typeName = nodeProperties.getValue("shared.database.type");
        // Exact, case-sensitive match against the lowercase enum names: "postgresql" gives
        // POSTGRESQL, while "PostgreSQL" or "sybase" throws with the value in the message.
        return Arrays.stream(DatabaseType.values())
                .filter(databaseType -> databaseType.getTypeName().equals(typeName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown database type: " + typeName));
    }

    public String getUrl() {
        return nodeProperties.getValue("shared.database.url");
    }

    public String getUsername() {
        return nodeProperties.getValue("shared.database.username");
    }

    public String getPassword() {
        return nodeProperties.getValue("shared.database.password");
    }
}
