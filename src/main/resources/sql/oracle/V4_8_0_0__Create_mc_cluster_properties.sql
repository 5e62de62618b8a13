CREATE TABLE mc_cluster_properties (
    property_key   VARCHAR2(255) NOT NULL PRIMARY KEY,
    property_value VARCHAR2(1000),
    visibility     VARCHAR2(32)
);
