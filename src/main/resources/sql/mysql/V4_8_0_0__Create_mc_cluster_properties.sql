CREATE TABLE mc_cluster_properties (
    property_key   VARCHAR(255) NOT NULL PRIMARY KEY,
    property_value VARCHAR(1000),
    visibility     VARCHAR(32)
);
