-- Tables of the operation log (DWLogOperationWorker writes them through dap.dwlog.operation.datasource).
-- tenantsid / tenantId are written while the system property tenantEnabled is true (the default);
-- the tenant column is named by tenantColumnname (default tenantsid).

CREATE TABLE IF NOT EXISTS dw_log_operation (
    log_id        VARCHAR(32)  NOT NULL PRIMARY KEY,
    operate_desc  VARCHAR(255),
    operate_type  VARCHAR(64),
    menu          VARCHAR(255),
    module        VARCHAR(128),
    url           VARCHAR(512),
    input_value   MEDIUMTEXT,
    time_consume  BIGINT,
    client_ip     VARCHAR(64),
    traceid       VARCHAR(64),
    create_name   VARCHAR(128),
    return_value  MEDIUMTEXT,
    status        INT,
    remark        VARCHAR(512),
    error_type    VARCHAR(8),
    appId         VARCHAR(64),
    userId        VARCHAR(128),
    header        TEXT,
    tenantsid     BIGINT,
    tenantId      VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS dw_log_operation_sql (
    log_id            VARCHAR(32) NOT NULL PRIMARY KEY,
    operation_log_id  VARCHAR(32),
    log_type          INT,
    cmd_table         VARCHAR(128),
    cmd_statement     TEXT,
    cmd_parameters    TEXT,
    cmd_seq           INT,
    cost_time         BIGINT,
    tenantsid         BIGINT
);

CREATE TABLE IF NOT EXISTS dw_log_operation_error (
    log_id        VARCHAR(32)  NOT NULL PRIMARY KEY,
    operate_desc  VARCHAR(255),
    operate_type  VARCHAR(64),
    menu          VARCHAR(255),
    module        VARCHAR(128),
    url           VARCHAR(512),
    input_value   MEDIUMTEXT,
    time_consume  BIGINT,
    client_ip     VARCHAR(64),
    traceid       VARCHAR(64),
    create_name   VARCHAR(128),
    error_type    VARCHAR(8),
    error_message TEXT,
    prog_impl     VARCHAR(512),
    appId         VARCHAR(64),
    userId        VARCHAR(128),
    header        TEXT,
    tenantsid     BIGINT,
    tenantId      VARCHAR(64)
);
