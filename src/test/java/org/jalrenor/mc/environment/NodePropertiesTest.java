/*
 * Checks NodeProperties layering in one pass. A later file wins over an earlier one, a file value
 * wins over a default, a default applies where no file sets the key, and a key that nothing sets
 * is refused.
 */
package org.jalrenor.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodePropertiesTest {

    @Test
    void laterFilesOverEarlierOnesOverDefaultsAndAMissingKeyIsRefused(@TempDir Path etc) throws Exception {
        Path system = Files.writeString(etc.resolve("system.yaml"), "mc:\n  runMode:\n    dev: true\n  database:\n    schemaName: a\n");
        Path application = Files.writeString(etc.resolve("application.yaml"), "mc:\n  database:\n    schemaName: b\n");

        // absent.yaml is never written, so the constructor must skip it rather than fail.
        NodeProperties properties = new NodeProperties(system, application, etc.resolve("absent.yaml"));

        assertEquals("b", properties.getValue("mc.database.schemaName"));
        assertEquals("true", properties.getValue("mc.runMode.dev"));
        assertEquals("false", properties.getValue("shared.database.allowNonPostgresql"));
        // shared.node.id has no default and no file sets it, so reading it throws.
        assertThrows(MissingPropertyException.class, () -> properties.getValue("shared.node.id"));
    }
}
