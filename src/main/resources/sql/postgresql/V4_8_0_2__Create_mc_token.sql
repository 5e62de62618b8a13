CREATE TABLE mc_token (
    id                VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_base_url      ${text_type} NOT NULL,
    jpd_base_url_hash VARCHAR(64)
);
