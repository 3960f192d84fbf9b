CREATE TABLE config_info (
    id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,
    data_id VARCHAR(255) NOT NULL,
    group_id VARCHAR(128) NOT NULL,
    content CLOB,
    md5 VARCHAR(32),
    src_ip VARCHAR(64),
    app_name VARCHAR(128),
    gmt_create TIMESTAMP NOT NULL,
    gmt_modified TIMESTAMP NOT NULL,
    PRIMARY KEY (id)
);
