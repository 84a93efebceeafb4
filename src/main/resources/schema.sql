CREATE TABLE IF NOT EXISTS task_group (
    pkid VARCHAR(64) NOT NULL PRIMARY KEY,
    group_name VARCHAR(200),
    thread_size INT,
    group_desc VARCHAR(500),
    create_date DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS task_flow (
    pkid VARCHAR(64) NOT NULL PRIMARY KEY,
    flow_name VARCHAR(200),
    flow_trigger VARCHAR(200),
    flow_desc VARCHAR(500),
    flow_frequency INT,
    flow_copy_flag INT,
    create_date DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS task (
    pkid VARCHAR(64) NOT NULL PRIMARY KEY,
    task_name VARCHAR(200),
    group_id VARCHAR(64),
    flow_id VARCHAR(64),
    task_param VARCHAR(2000),
    task_type INT,
    task_processor VARCHAR(500),
    task_desc VARCHAR(500),
    create_date DATETIME,
    begin_date DATETIME,
    end_date DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS task_tree_mapping (
    pkid VARCHAR(64) NOT NULL PRIMARY KEY,
    task_id VARCHAR(64),
    parent_id VARCHAR(64)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS task_state (
    pkid VARCHAR(64) NOT NULL PRIMARY KEY,
    task_id VARCHAR(64),
    state INT,
    batch_num VARCHAR(64),
    copy_date DATE,
    trigger_time DATETIME,
    start_time DATETIME,
    stop_time DATETIME,
    worker_ip VARCHAR(64),
    state_desc VARCHAR(2000)
) DEFAULT CHARSET = utf8mb4;
