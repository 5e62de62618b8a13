CREATE TABLE mc_cluster_properties (
    property_key   VARCHAR(255) NOT NULL,
    property_value VARCHAR(1000),
    visibility     VARCHAR(32),
    PRIMARY KEY (property_key)
);
