/*
 * Layers settings: first the defaults, then each existing YAML file in the order given, with a
 * later value replacing an earlier one for the same dotted key. Reads go through getValue, which
 * refuses a key that no layer set.
 */
package org.jalrenor.mc.environment;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The node's settings: nested YAML files read as dotted keys, each file over the ones before it,
 * over the defaults below.
 */
public class NodeProperties {

    private static final Map<String, String> DEFAULTS = Map.of(
            "shared.database.allowNonPostgresql", "false",
            "shared.security.bootstrapKeysReadTimeoutSecs", "60",
            "mc.database.mysql.requirePrimaryKey.enabled", "false",
            "mc.runMode.dev", "false");

    /**
     * Starts as a mutable copy of DEFAULTS so file values can overwrite them. It never holds null,
     * so a null lookup means the key is absent.
     */
    private final Map<String, String> values = new HashMap<>(DEFAULTS);

    public NodeProperties(Path... yamlFiles) throws IOException {
        for (Path yamlFile : yamlFiles) {
            if (Files.exists(yamlFile)) {
                try (Reader reader = Files.newBufferedReader(yamlFile)) {
                    // An empty file loads as null and adds nothing.
                    flatten("", new Yaml().load(reader));
                }
            }
        }
    }

    private void flatten(String prefix, Object value) {
        if (value instanceof Map<?, ?> map) {
            // A dot goes in only before a nested map, so {mc: {runMode: {dev: true}}} yields
            // "mc.runMode.dev" = "true". A top-level "shared.database.allowNonPostgresql: true"
            // lands on the same key as its nested form.
            map.forEach((key, child) -> flatten(prefix + key + (child instanceof Map ? "." : ""), child));
        } else if (value != null) {
            // Scalars are stored in their string form. A null value is skipped, which leaves any
            // earlier or default value in place.
            values.put(prefix, String.valueOf(value));
        }
    }

    public String getValue(String key) {
        String value = values.get(key);
        if (value == null) {
            throw new MissingPropertyException(key);
        }
        return value;
    }
}
