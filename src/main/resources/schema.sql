-- med-perm 表结构（PostgreSQL），每次启动执行，均为 IF NOT EXISTS，可重复执行

-- 文档权限票据
CREATE TABLE IF NOT EXISTS doc_permissions (
    perm_id            VARCHAR(64)  PRIMARY KEY,
    doc_id             VARCHAR(64)  NOT NULL,
    id_type            VARCHAR(32),
    doc_type           VARCHAR(64),
    grantee_id         VARCHAR(64)  NOT NULL,
    grantee_type       VARCHAR(16)  NOT NULL,
    auth_source        VARCHAR(32),
    can_read           BOOLEAN,
    can_download       BOOLEAN,
    can_print          BOOLEAN,
    can_annotate       BOOLEAN,
    desensitize_level  VARCHAR(16),
    expire_time        TIMESTAMP,
    env_limit          JSONB,
    visible_pages      JSONB,
    sharer_id          VARCHAR(64),
    sharer_name        VARCHAR(128),
    sharer_type        VARCHAR(32),
    target_user_name   VARCHAR(128),
    doc_title          VARCHAR(512),
    share_message      TEXT,
    share_name         VARCHAR(255),
    mask_config        JSONB,
    status             VARCHAR(16)  DEFAULT 'ACTIVE',
    share_key          VARCHAR(64),
    is_global          BOOLEAN      DEFAULT FALSE,
    policy_version     INTEGER,
    update_time        TIMESTAMP,
    create_time        TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_doc_permissions_doc_id ON doc_permissions (doc_id);
CREATE INDEX IF NOT EXISTS idx_doc_permissions_grantee ON doc_permissions (grantee_id, grantee_type);
CREATE INDEX IF NOT EXISTS idx_doc_permissions_sharer_id ON doc_permissions (sharer_id);
CREATE INDEX IF NOT EXISTS idx_doc_permissions_share_key ON doc_permissions (share_key);

-- 文档脱敏配置
CREATE TABLE IF NOT EXISTS doc_mask_config (
    config_id                    VARCHAR(64) PRIMARY KEY,
    perm_id                      VARCHAR(64),
    doc_id                       VARCHAR(64),
    keyword_mask_enabled         BOOLEAN,
    keyword_list                 JSONB,
    ofd_area_mask_enabled        BOOLEAN,
    ofd_area_list                JSONB,
    ofd_custom_tag_mask_enabled  BOOLEAN,
    ofd_custom_tag_list          JSONB,
    watermark_enabled            BOOLEAN,
    watermark_text               VARCHAR(255),
    watermark_opacity            NUMERIC,
    watermark_font_size          INTEGER,
    watermark_rotation           INTEGER,
    print_enabled                BOOLEAN,
    visible_pages                TEXT,
    is_active                    BOOLEAN,
    create_time                  TIMESTAMP,
    update_time                  TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_doc_mask_config_perm_id ON doc_mask_config (perm_id);
CREATE INDEX IF NOT EXISTS idx_doc_mask_config_doc_id ON doc_mask_config (doc_id);

-- 文档权限申请
CREATE TABLE IF NOT EXISTS doc_perm_apply (
    apply_id                    VARCHAR(64) PRIMARY KEY,
    applicant_user_id           VARCHAR(64),
    applicant_user_name         VARCHAR(128),
    applicant_org_id            VARCHAR(64),
    applicant_dept_id           VARCHAR(64),
    doc_id                      VARCHAR(64),
    doc_title                   VARCHAR(512),
    apply_reason                TEXT,
    request_can_read            BOOLEAN,
    request_can_download        BOOLEAN,
    request_can_print           BOOLEAN,
    request_can_annotate        BOOLEAN,
    request_desensitize_level   VARCHAR(16),
    request_expire_time         TIMESTAMP,
    request_visible_pages       TEXT,
    request_mask_config         JSONB,
    request_env_limit           JSONB,
    status                      VARCHAR(16),
    approver_user_id            VARCHAR(64),
    approver_user_name          VARCHAR(128),
    approve_time                TIMESTAMP,
    reject_reason               TEXT,
    approved_can_read           BOOLEAN,
    approved_can_download       BOOLEAN,
    approved_can_print          BOOLEAN,
    approved_can_annotate       BOOLEAN,
    approved_desensitize_level  VARCHAR(16),
    approved_expire_time        TIMESTAMP,
    approved_visible_pages      TEXT,
    approved_mask_config        JSONB,
    approved_env_limit          JSONB,
    created_perm_id             VARCHAR(64),
    apply_key                   VARCHAR(64),
    create_time                 TIMESTAMP,
    update_time                 TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_doc_perm_apply_applicant ON doc_perm_apply (applicant_user_id);
CREATE INDEX IF NOT EXISTS idx_doc_perm_apply_doc_id ON doc_perm_apply (doc_id);
CREATE INDEX IF NOT EXISTS idx_doc_perm_apply_apply_key ON doc_perm_apply (apply_key);

-- 跨院文档索引
CREATE TABLE IF NOT EXISTS doc_foreign_index (
    id              BIGSERIAL PRIMARY KEY,
    doc_id          VARCHAR(64)  NOT NULL,
    source_org      VARCHAR(128),
    target_user_id  VARCHAR(64)  NOT NULL,
    doc_title       VARCHAR(512),
    diagnosis_name  VARCHAR(255),
    access_token    TEXT,
    expire_time     TIMESTAMP,
    status          VARCHAR(16)
);
CREATE INDEX IF NOT EXISTS idx_doc_foreign_index_target_user ON doc_foreign_index (target_user_id);

-- 文档权限索引
CREATE TABLE IF NOT EXISTS doc_permission_index (
    id            BIGSERIAL PRIMARY KEY,
    dept_code     VARCHAR(64),
    doc_type      VARCHAR(64),
    has_access    BOOLEAN,
    last_updated  TIMESTAMP
);

-- 权限策略（med-auth 维护，本服务只读）
CREATE TABLE IF NOT EXISTS auth_perm_policy (
    policy_id         VARCHAR(64) PRIMARY KEY,
    grantee_id        VARCHAR(64),
    grantee_type      VARCHAR(16),
    resource_type     VARCHAR(32),
    target_id         VARCHAR(64),
    actions           JSONB,
    env_constraints   JSONB,
    mask_instruction  JSONB,
    status            VARCHAR(16),
    expire_time       TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_auth_perm_policy_grantee ON auth_perm_policy (grantee_id, grantee_type);

-- 科室（只读）
CREATE TABLE IF NOT EXISTS sys_dept (
    dept_id     VARCHAR(64) PRIMARY KEY,
    parent_id   VARCHAR(64),
    dept_code   VARCHAR(64),
    dept_name   VARCHAR(128),
    sort_order  INTEGER,
    status      VARCHAR(16)
);

-- 权限策略
CREATE TABLE IF NOT EXISTS perm_policy (
    id  BIGSERIAL PRIMARY KEY
);

-- 权限科室关联
CREATE TABLE IF NOT EXISTS perm_dept_relation (
    id  BIGSERIAL PRIMARY KEY
);
-- 遮掩配置申请表（DocMaskApply）
CREATE TABLE IF NOT EXISTS doc_mask_apply (
    apply_id             VARCHAR(64)  PRIMARY KEY,
    applicant_user_id    VARCHAR(64)  NOT NULL,
    applicant_user_name  VARCHAR(128),
    doc_id               VARCHAR(64)  NOT NULL,
    perm_id              VARCHAR(64)  NOT NULL,
    doc_title            VARCHAR(512),
    apply_type           VARCHAR(32)  NOT NULL,
    request_mask_config  JSONB,
    approved_mask_config JSONB,
    apply_reason         TEXT,
    status               VARCHAR(32)  NOT NULL DEFAULT 'PENDING',
    approver_user_id     VARCHAR(64),
    approver_user_name   VARCHAR(128),
    approve_time         TIMESTAMP,
    reject_reason        TEXT,
    created_config_id    VARCHAR(64),
    create_time          TIMESTAMP    DEFAULT CURRENT_TIMESTAMP,
    update_time          TIMESTAMP    DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_doc_mask_apply_applicant ON doc_mask_apply (applicant_user_id);
CREATE INDEX IF NOT EXISTS idx_doc_mask_apply_doc ON doc_mask_apply (doc_id);
CREATE INDEX IF NOT EXISTS idx_doc_mask_apply_status ON doc_mask_apply (status);
