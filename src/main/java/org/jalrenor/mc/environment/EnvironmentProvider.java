/*
 * Builds the node's environment from a home folder in dependency order. The paths come first, then
 * the settings read from those paths, then the system configuration built from the key path and a
 * setting. The instance lives in a static field that initialize sets and getInstance reads.
 */
package org.jalrenor.mc.environment;

import java.io.IOException;
import java.nio.file.Path;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * The environment of the node whose home was given on start.
 */
@Getter
public final class EnvironmentProvider {

    /**
     * Null until initialize runs; each call to initialize replaces it.
     */
    private static EnvironmentProvider instance;

    private final JfmcFileSystem jfmcFileSystem;
    private final NodeProperties nodeProperties;
    private final SysConfig sysConfig;

    private EnvironmentProvider(Path home) throws IOException {
        jfmcFileSystem = new JfmcFileSystem(home);
        nodeProperties = new NodeProperties(jfmcFileSystem.getSystemYaml(), jfmcFileSystem.getApplicationYaml());
        // Turns seconds into milliseconds: the default 60 gives 60000, and a setting of 1 gives
        // 1000. A value that is not a number throws NumberFormatException.
        long bootstrapKeyReadTimeoutMs = Long.parseLong(nodeProperties.getValue("shared.security.bootstrapKeysReadTimeoutSecs")) * 1000L;
        sysConfig = new SysConfig(jfmcFileSystem.getMasterKeyFile(), bootstrapKeyReadTimeoutMs);
    }

    public static EnvironmentProvider initialize(Path home) throws IOException {
        instance = new EnvironmentProvider(home);
        return instance;
    }

    public static EnvironmentProvider getInstance() {
        return instance;
    }
}
