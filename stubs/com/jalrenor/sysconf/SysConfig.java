// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package com.jalrenor.sysconf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The node's system configuration: its master key file and how long to wait for the bootstrap keys.
 */
public class SysConfig {

    private final Helper helper;

    public SysConfig(Path masterKeyFile, long bootstrapKeyReadTimeoutMs) {
        helper = new Helper(masterKeyFile, bootstrapKeyReadTimeoutMs);
    }

    public Helper helper() {
        return helper;
    }

    @RequiredArgsConstructor
    public static class Helper {

        private final Path masterKeyFile;
        @Getter
        private final long bootstrapKeyReadTimeoutMs;

        /**
         * The key file's content, or null while there is none.
         */
        public String getMasterKey() {
            try {
                String key = Files.exists(masterKeyFile) ? Files.readString(masterKeyFile).trim() : "";
                return key.isEmpty() ? null : key;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
