CREATE TABLE IF NOT EXISTS lx_job_task (
    ljt_id      VARCHAR(32)  NOT NULL,
    task_name   VARCHAR(100),
    task_cycle  VARCHAR(100),
    class_name  VARCHAR(100),
    method_name VARCHAR(100),
    email       VARCHAR(500),
    add_user    VARCHAR(50),
    is_enabled  VARCHAR(1),
    is_open     VARCHAR(1),
    PRIMARY KEY (ljt_id)
);
