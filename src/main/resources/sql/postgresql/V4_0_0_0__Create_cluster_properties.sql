CREATE TABLE cluster_properties (
    id         ${uuid_type} NOT NULL PRIMARY KEY,
    key        VARCHAR(255) NOT NULL UNIQUE,
    value      ${text_type},
    visibility VARCHAR(32)
);
