/*
 * Resolves the fixed layout under a node's home folder and prepares it on request. The constructor
 * only computes paths and touches no disk; createDirectoriesIfNeeded and the template copy write
 * only when called. The settings and key paths are handed out through getters to NodeProperties
 * and SysConfig.
 */
package org.jalrenor.mc.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The node's home folder: etc/ with its settings and security/master.key, data/ and logs/.
 */
@Slf4j
public class JfmcFileSystem {

    @Getter
    private final Path systemYaml;
    @Getter
    private final Path applicationYaml;
    @Getter
    private final Path masterKeyFile;
    private final List<Path> directories;

    public JfmcFileSystem(Path home) {
        Path etcDir = home.resolve("etc");
        systemYaml = etcDir.resolve("system.yaml");
        applicationYaml = etcDir.resolve("application.yaml");
        masterKeyFile = etcDir.resolve("security").resolve("master.key");
        directories = List.of(etcDir, home.resolve("data"), home.resolve("logs"));
    }

    public void createDirectoriesIfNeeded() throws IOException {
        for (Path directory : directories) {
            // Creates missing parents too and does nothing for a directory that already exists, so
            // repeated starts are harmless.
            Files.createDirectories(directory);
        }
    }

    /**
     * Writes etc/application.yaml from the template with every line commented out, only when the
     * file is not there yet.
     */
    public void copyCommentedOutApplicationYamlTemplate(String templateResource) throws IOException {
        // An existing file is kept as is, even after a user edits it, so a later start never
        // overwrites those settings.
        if (Files.exists(applicationYaml)) {
            return;
        }
        // The resource must exist on the classpath, because readAllBytes is called on the stream
        // directly.
        try (InputStream template = getClass().getResourceAsStream(templateResource)) {
            String content = new String(template.readAllBytes(), StandardCharsets.UTF_8);
            // Prefixes each template line with '#' and puts a newline after each: "a: 1" and "b:
            // 2" become "#a: 1" and "#b: 2".
            Files.writeString(applicationYaml, content.lines().map(line -> "#" + line).collect(Collectors.joining("\n", "", "\n")));
        }
        log.info("Wrote {}", applicationYaml);
    }
}
