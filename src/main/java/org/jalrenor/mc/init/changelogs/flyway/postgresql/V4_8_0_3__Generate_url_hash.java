/*
 * Backfills jpd_base_url_hash for every mc_token row where it is NULL. doMigrate first reads those
 * rows' ids and URLs into Token objects. Then, only if any were found, it hashes each URL and
 * writes all the hashes back in a single JDBC batch. The update fails the migration when the
 * summed batch counts differ from the number of tokens read.
 */
package org.jalrenor.mc.init.changelogs.flyway.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.mc.init.changelogs.flyway.Changelog;
import org.jalrenor.primitives.HashingHelper;

@Slf4j
public class V4_8_0_3__Generate_url_hash extends Changelog {

    @Override
    protected void doMigrate(Connection connection) throws Exception {
        List<Token> tokens = findAllTokens(connection);
        // Skips the update step when no row lacks a hash, so an empty batch is never built or run.
        if (CollectionUtils.isNotNullOrEmpty(tokens)) {
            updateToken(connection, tokens);
        }
    }

    private List<Token> findAllTokens(Connection connection) throws SQLException {
        List<Token> tokens = new ArrayList<>();
        // Only rows still lacking a hash are read, so once every row is filled a rerun finds
        // nothing to do.
        String getAllTokens = "SELECT id, jpd_base_url FROM mc_token WHERE jpd_base_url_hash IS NULL";
        try (PreparedStatement ps = connection.prepareStatement(getAllTokens)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    String url = rs.getString(2);
                    tokens.add(new Token(id, url));
                }
            }
            return tokens;
        }
    }

    private void updateToken(Connection connection, List<Token> tokens) throws SQLException {
        log.info("Generating url hash for tokens");
        String updateTokenHash = "UPDATE mc_token SET jpd_base_url_hash = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(updateTokenHash)) {
            for (Token token : tokens) {
                log.debug("Generating hash for token url: {}", token.url);
                //create token hash
                ps.setString(1, token.computeJpdBaseUrlHash());
                ps.setString(2, token.getId());
                ps.addBatch();
            }
            int[] updateCounts = ps.executeBatch();
            // For example, three tokens that each match one row give counts {1,1,1}, which sum to
            // 3. A driver reporting Statement.SUCCESS_NO_INFO (-2) per entry would make the sum
            // differ, and the check would throw.
            int sum = Arrays.stream(updateCounts).sum();
            if (sum != tokens.size()) {
                throw new IllegalStateException(MessageFormat.format("Error occurred while updating token hashes: expected {0} rows updated, but {1} rows were updated.", tokens.size(), sum));
            }
        }
    }

    @Data
    @AllArgsConstructor
    private static final class Token {

        private final String id;
        private final String url;

        /**
         * The hash depends on the URL alone; the id only selects which row receives it.
         */
        String computeJpdBaseUrlHash() {
            return HashingHelper.hash(url);
        }
    }

}
