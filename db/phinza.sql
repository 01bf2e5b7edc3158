-- MariaDB schema and seed rows of the phinza database: the tables the XPC service, its login
-- (user type phinza), numbering (Sequence) and audit trail use, with their columns as the
-- code names them. Running it again drops and recreates these tables.
--   mariadb -uroot < db/phinza.sql
-- InnoDB is needed (select ... for update, transactions). Leave NO_BACKSLASH_ESCAPES and
-- NO_AUTO_VALUE_ON_ZERO out of sql_mode.

CREATE DATABASE IF NOT EXISTS phinza CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE phinza;

-- Users (PhinzaSecurityPluggin, UserMaintUIM, ChangePasswordUIM).
-- password is plain text, or StringEncrypter text when conf/auth.conf sets encryptPasswords.
DROP TABLE IF EXISTS sys_user_master;
CREATE TABLE sys_user_master (
  company_no INT NOT NULL,
  user_code VARCHAR(40) NOT NULL,
  fullname VARCHAR(80),
  user_type CHAR(1),                 -- E employee, C customer, S supplier
  user_link INT,                     -- co_employee_link etc., by user_type
  notes VARCHAR(2000),
  password VARCHAR(200),
  administrator CHAR(1) DEFAULT 'N',
  `system` CHAR(1) DEFAULT 'N',
  language VARCHAR(10),
  initial_menu VARCHAR(80),          -- the user's main menu (login value userMenu)
  initial_menu_option VARCHAR(80),
  appearance VARCHAR(40),
  line_speed VARCHAR(10),
  fsa_pseudo_delete CHAR(1) DEFAULT 'N',
  PRIMARY KEY (company_no, user_code)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS sys_roles;
CREATE TABLE sys_roles (
  role_code VARCHAR(20) NOT NULL PRIMARY KEY,
  name VARCHAR(80)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS sys_user_roles;
CREATE TABLE sys_user_roles (
  sys_user_roles_link INT AUTO_INCREMENT PRIMARY KEY,
  user_code VARCHAR(40) NOT NULL,
  role_code VARCHAR(20) NOT NULL
) ENGINE=InnoDB;

DROP TABLE IF EXISTS sys_group_map;
CREATE TABLE sys_group_map (
  sys_group_map_link INT AUTO_INCREMENT PRIMARY KEY,
  group_code VARCHAR(20) NOT NULL,
  user_code VARCHAR(40) NOT NULL
) ENGINE=InnoDB;

DROP TABLE IF EXISTS sys_group_roles;
CREATE TABLE sys_group_roles (
  sys_group_roles_link INT AUTO_INCREMENT PRIMARY KEY,
  group_code VARCHAR(20) NOT NULL,
  role_code VARCHAR(20) NOT NULL
) ENGINE=InnoDB;

DROP TABLE IF EXISTS sys_role_menus;
CREATE TABLE sys_role_menus (
  sys_role_menus_link INT AUTO_INCREMENT PRIMARY KEY,
  role_code VARCHAR(20) NOT NULL,
  menu_item VARCHAR(80) NOT NULL
) ENGINE=InnoDB;

-- Numbering (Sequence, sequence plug-ins, PagenoMaintenanceUIM).
DROP TABLE IF EXISTS sequence;
CREATE TABLE sequence (
  name VARCHAR(40) NOT NULL PRIMARY KEY,
  sequence BIGINT NOT NULL DEFAULT 1
) ENGINE=InnoDB;

DROP TABLE IF EXISTS rp_page_control;
CREATE TABLE rp_page_control (
  page_control_type VARCHAR(20) NOT NULL PRIMARY KEY,
  description VARCHAR(80)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS co_page_numbers;
CREATE TABLE co_page_numbers (
  co_page_numbers_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT NOT NULL,
  page_control_type VARCHAR(20) NOT NULL,
  building_no INT DEFAULT 0,
  department_no INT DEFAULT 0,
  page_prefix VARCHAR(10) DEFAULT '',
  next_page_no INT NOT NULL DEFAULT 1,
  page_no_length INT DEFAULT 0
) ENGINE=InnoDB;

-- Audit trail (norbelio.repository.Audit, UpdatePluggin, AuditTransactionTracking).
DROP TABLE IF EXISTS sys_audit;
CREATE TABLE sys_audit (
  SYS_AUDIT_LINK INT AUTO_INCREMENT PRIMARY KEY,
  COMPANY_NO INT,
  RECORD_AUDIT_TRAIL_NO VARCHAR(30),
  PROGRAM_NAME VARCHAR(250),
  USER_TYPE VARCHAR(20),
  DOCUMENT_TYPE VARCHAR(80),
  DOCUMENT_LINK VARCHAR(80),
  DOCUMENT_FIELD VARCHAR(80),
  OPERATION VARCHAR(20),
  ORIGINAL_VALUE TEXT,
  NEW_VALUE TEXT,
  EXTRA_VALUE1 TEXT,                 -- reason for change
  EXTRA_VALUE2 TEXT,
  REF_DOCUMENT_TYPE VARCHAR(80),
  REF_DOCUMENT_LINK VARCHAR(80),
  MODIFIED_DATE DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY (RECORD_AUDIT_TRAIL_NO),
  KEY (REF_DOCUMENT_TYPE, REF_DOCUMENT_LINK)
) ENGINE=InnoDB;

-- Seed rows.
-- adm: the phinza login of norbelio.util.XpcCLI (and XpcSpeedTestServlet), same password as
-- in that code. administrator: the account the tree logs in with for norbelio.admin and
-- evnoria.admin (those user types use com.evnoria.util.AdminSecurityPluggin, which does not
-- read this table).
INSERT INTO sys_roles (role_code, name) VALUES ('ADMIN', 'Administrator');
INSERT INTO sys_user_master (company_no, user_code, fullname, user_type, password, administrator, language, initial_menu)
  VALUES (1, 'adm', 'Administrator (phinza)', 'E', 'PASSWORD_PLACEHOLDER', 'Y', 'en', 'main');
INSERT INTO sys_user_master (company_no, user_code, fullname, user_type, password, administrator, language, initial_menu)
  VALUES (1, 'administrator', 'Administrator', 'E', 'administrator', 'Y', 'en', 'main');
INSERT INTO sys_user_roles (user_code, role_code) VALUES ('adm', 'ADMIN'), ('administrator', 'ADMIN');

-- Audit trail numbers: Audit.getNextAuditTrailNo asks for page control type sysAudit of
-- company 0, building 0, department 0.
INSERT INTO rp_page_control (page_control_type, description) VALUES ('sysAudit', 'Audit trail numbers');
INSERT INTO co_page_numbers (company_no, page_control_type, building_no, department_no, page_prefix, next_page_no, page_no_length)
  VALUES (0, 'sysAudit', 0, 0, '', 1, 0);

-- ---------------------------------------------------------------------------------------------
-- Static XPC entity types of conf-xpc/services.xpc: employees, user groups and the
-- workflow tables read by phinza.V.userMaster (fullDetails), groupMap, groupUser, wfDetails and
-- wfRoleDetails, with a few demo rows.
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS co_employee;
CREATE TABLE co_employee (
  co_employee_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT NOT NULL,
  employee_id VARCHAR(20),
  display_name VARCHAR(80),
  display_name_alt_lang VARCHAR(80),
  position VARCHAR(40),
  department_no INT DEFAULT 0,
  employee_status VARCHAR(10)
) ENGINE=InnoDB;

-- Customers and suppliers: the user links (user_type C / S) UserMaintUIM reads.
DROP TABLE IF EXISTS co_customer_master;
CREATE TABLE co_customer_master (
  co_customer_master_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT NOT NULL,
  customer_no VARCHAR(20),
  customer_name VARCHAR(80)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS co_supplier_master;
CREATE TABLE co_supplier_master (
  co_supplier_master_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT NOT NULL,
  supplier_no VARCHAR(20),
  supplier_name VARCHAR(80)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS sys_user_group;
CREATE TABLE sys_user_group (
  company_no INT NOT NULL,
  group_code VARCHAR(20) NOT NULL,
  name VARCHAR(80),
  email_address VARCHAR(120),
  PRIMARY KEY (company_no, group_code)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS wf_workflow;
CREATE TABLE wf_workflow (
  workflow_id INT PRIMARY KEY,
  type VARCHAR(80),
  value VARCHAR(200),
  status VARCHAR(20),
  description VARCHAR(200),
  parent_workflow_id INT NOT NULL DEFAULT 0,
  parent_workflow_step VARCHAR(80),
  active CHAR(1) DEFAULT 'Y',
  owner VARCHAR(40),
  assignment_type VARCHAR(20),
  assigned_to VARCHAR(80)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS wf_document;
CREATE TABLE wf_document (
  wf_document_link INT AUTO_INCREMENT PRIMARY KEY,
  workflow_id INT NOT NULL,
  document_type VARCHAR(80),
  document_key VARCHAR(80),
  created_by VARCHAR(40)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS wf_workflow_role;
CREATE TABLE wf_workflow_role (
  workflow_id INT NOT NULL,
  role VARCHAR(40) NOT NULL,
  assignee_type VARCHAR(20),
  assignee_key VARCHAR(80),
  PRIMARY KEY (workflow_id, role)
) ENGINE=InnoDB;

-- Demo rows: a sequence, the group ADMINS (user administrator, role ADMIN), an employee, and a
-- workflow (1, waiting for its approver) with a child workflow (2), a document each and a role.
INSERT INTO sequence (name, sequence) VALUES ('demo', 1);
INSERT INTO sys_user_group (company_no, group_code, name, email_address) VALUES (1, 'ADMINS', 'Administrators', 'admins@example.com');
INSERT INTO sys_group_map (group_code, user_code) VALUES ('ADMINS', 'administrator');
INSERT INTO sys_group_roles (group_code, role_code) VALUES ('ADMINS', 'ADMIN');
INSERT INTO co_employee (co_employee_link, company_no, employee_id, display_name, position, department_no, employee_status)
  VALUES (1, 1, 'E001', 'Demo Employee', 'Clerk', 10, 'A');
INSERT INTO wf_workflow (workflow_id, type, value, status, description, parent_workflow_id, active, owner)
  VALUES (1, 'simpleApproval', '', 'approving', 'Demo approval', 0, 'A', 'adm'),
         (2, 'simpleApproval', '', 'OP', 'Demo review step', 1, 'A', 'adm');
INSERT INTO wf_document (workflow_id, document_type, document_key, created_by)
  VALUES (1, 'demoDocument', 'D1', 'adm'), (2, 'demoDocument', 'D1', 'adm');
INSERT INTO wf_workflow_role (workflow_id, role, assignee_type, assignee_key) VALUES (1, 'approver', 'sysUserMaster', 'adm');

-- ---------------------------------------------------------------------------------------------
-- Workflow engine (norbelio.workflow): step values, history (norbelio.util.History), the edit
-- mode and priority of workflow roles, document names and the workflow id sequence.
-- ---------------------------------------------------------------------------------------------
ALTER TABLE wf_workflow_role ADD COLUMN IF NOT EXISTS edit_mode CHAR(1), ADD COLUMN IF NOT EXISTS priority CHAR(1);
ALTER TABLE wf_document ADD COLUMN IF NOT EXISTS name VARCHAR(80);

DROP TABLE IF EXISTS wf_step_value;
CREATE TABLE wf_step_value (
  workflow_id INT NOT NULL,
  step_name VARCHAR(80) NOT NULL,
  value VARCHAR(200),
  PRIMARY KEY (workflow_id, step_name)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS fsa_history;
CREATE TABLE fsa_history (
  id INT AUTO_INCREMENT PRIMARY KEY,
  usercode VARCHAR(40),
  category VARCHAR(40),
  description VARCHAR(400),
  value1 VARCHAR(200),
  value2 VARCHAR(200),
  value3 VARCHAR(200),
  value4 VARCHAR(200),
  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB;

-- Status changes only (History writes them to both tables).
DROP TABLE IF EXISTS wf_status_history;
CREATE TABLE wf_status_history LIKE fsa_history;

-- Workflow ids (Sequence.nextNumber "wfWorkflow"); above the demo workflows 1 and 2.
DELETE FROM sequence WHERE name='wfWorkflow';
INSERT INTO sequence (name, sequence) VALUES ('wfWorkflow', 100);

-- ---------------------------------------------------------------------------------------------
-- Attribute items (norbelio.attributes.AttributeItemService, entity phinza.D.coAttributes):
-- name/value pairs attached to a row of any table. Also the table the workbench schema update
-- test changes and puts back.
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS co_attributes;
CREATE TABLE co_attributes (
  attr_link INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_attr_link INT(11),
  item_type VARCHAR(80),
  item_key VARCHAR(80),
  attr_name VARCHAR(80),
  attr_value VARCHAR(255),
  attr_name_alt VARCHAR(80),
  attr_value_alt VARCHAR(255),
  data_type VARCHAR(20),
  link_type VARCHAR(20),
  options VARCHAR(255),
  row_id INT(11),
  seq_id INT(11),
  version INT(11),
  date_updated DATETIME
) ENGINE=InnoDB;

-- ---------------------------------------------------------------------------------------------
-- Generic screens (GenericTableEditUIM on menu option "companies", entity phinza.D.coCompany,
-- SimpleReportUIM): companies, with a few demo rows.
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS co_company;
CREATE TABLE co_company (
  company_no INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(80),
  status CHAR(1),
  short_name VARCHAR(10)
) ENGINE=InnoDB;
INSERT INTO co_company (company_no, name, status, short_name) VALUES
  (1, 'Acme Trading', 'A', 'ACME'), (2, 'Borealis Shipping', 'A', 'BORE'), (3, 'Closed Holdings', 'C', 'CLOS');

-- ---------------------------------------------------------------------------------------------
-- Start path: the temporary customer login MenuStartServlet?jumpTo=serviceCallEdit logs in with.
-- ---------------------------------------------------------------------------------------------
INSERT INTO sys_user_master (company_no, user_code, fullname, user_type, password, administrator, language, initial_menu)
  VALUES (1, 'temporaryCustomerLogin', 'Temporary customer login', 'C', 'temporaryCustomerLogin', 'N', 'en', 'main');

-- ---------------------------------------------------------------------------------------------
-- RSS feeds shown by norbelio.rss.RssFeedUIM (input rssFeedLink).
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS sys_rss_feeds;
CREATE TABLE sys_rss_feeds (
  rss_feed_link INT AUTO_INCREMENT PRIMARY KEY,
  feed_title VARCHAR(120),
  feed_url VARCHAR(400)
) ENGINE=InnoDB;

-- ---------------------------------------------------------------------------------------------
-- Workflow queues (norbelio.footprint_queue.QueueMaintenanceUIM): a queue and how work is
-- mapped to its assignees.
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS wf_queue;
CREATE TABLE wf_queue (
  queue_name VARCHAR(40) NOT NULL PRIMARY KEY,
  description VARCHAR(120),
  queue_switch_name VARCHAR(40)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS wf_queue_mapping;
CREATE TABLE wf_queue_mapping (
  wf_queue_mapping_link INT AUTO_INCREMENT PRIMARY KEY,
  queue_name VARCHAR(40),
  switch_mode VARCHAR(40),
  assignee_type VARCHAR(20),
  assignee_key VARCHAR(80),
  enabled CHAR(1)
) ENGINE=InnoDB;
-- Group details kept by GroupMasterMaintUIM.
ALTER TABLE sys_user_group ADD COLUMN description VARCHAR(200), ADD COLUMN administrator CHAR(1) DEFAULT 'N', ADD COLUMN `system` CHAR(1) DEFAULT 'N';

-- Queue switches (QueueSwitchMaintenanceUIM): a switch and its modes; the current mode picks
-- which mappings of a queue apply.
DROP TABLE IF EXISTS wf_q_switch;
CREATE TABLE wf_q_switch (
  queue_switch_name VARCHAR(40) NOT NULL PRIMARY KEY,
  description VARCHAR(120),
  current_switch_mode VARCHAR(40)
) ENGINE=InnoDB;

DROP TABLE IF EXISTS wf_q_switch_mode;
CREATE TABLE wf_q_switch_mode (
  queue_switch_name VARCHAR(40) NOT NULL,
  switch_mode VARCHAR(40) NOT NULL,
  description VARCHAR(120),
  PRIMARY KEY (queue_switch_name, switch_mode)
) ENGINE=InnoDB;

-- ---------------------------------------------------------------------------------------------
-- Legacy data-dictionary tables read by the translation downloads (norbelio.repository.
-- GetTranslationServlet, GetAllTranslationServlet): texts and their alternate-language texts;
-- the link attributes whose preload type norbelio.repository.SetPrloadType sets.
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS strings;
CREATE TABLE strings (string VARCHAR(255) NOT NULL, alternate VARCHAR(255)) ENGINE=InnoDB;
DROP TABLE IF EXISTS entity;
CREATE TABLE entity (entity_name VARCHAR(80) NOT NULL, table_name VARCHAR(80), heading VARCHAR(120), heading_alt_lang VARCHAR(120)) ENGINE=InnoDB;
DROP TABLE IF EXISTS attribute;
CREATE TABLE attribute (entity_name VARCHAR(80) NOT NULL, attribute_name VARCHAR(80), link_entity VARCHAR(80) DEFAULT '',
  is_unique_key CHAR(1) DEFAULT 'N', preload_type CHAR(1), heading VARCHAR(120), heading_alt_lang VARCHAR(120)) ENGINE=InnoDB;
DROP TABLE IF EXISTS menu;
CREATE TABLE menu (menu_name VARCHAR(80) NOT NULL, label VARCHAR(120), label_alt_lang VARCHAR(120)) ENGINE=InnoDB;
DROP TABLE IF EXISTS menu_option;
CREATE TABLE menu_option (option_name VARCHAR(80) NOT NULL, label VARCHAR(120), label_alt_lang VARCHAR(120),
  description VARCHAR(255), description_alt_lang VARCHAR(255)) ENGINE=InnoDB;
DROP TABLE IF EXISTS uimodule;
CREATE TABLE uimodule (class_name VARCHAR(200) NOT NULL, label VARCHAR(120), label_alt_lang VARCHAR(120),
  short_label VARCHAR(40), short_label_alt_lang VARCHAR(40)) ENGINE=InnoDB;
INSERT INTO strings VALUES ('Save', 'Hozon'), ('Cancel', NULL);
INSERT INTO entity (entity_name, table_name, heading, heading_alt_lang) VALUES ('coCompany', 'co_company', 'Company', 'Kaisha'), ('primitive', NULL, 'Primitive', NULL);
INSERT INTO attribute (entity_name, attribute_name, heading, heading_alt_lang) VALUES ('coCompany', 'name', 'Name', NULL), ('coCompany', 'status', 'Statuses', NULL);
INSERT INTO attribute (entity_name, attribute_name, link_entity, is_unique_key) VALUES ('coEmployee', 'companyNo', 'coCompany', 'N');
INSERT INTO menu VALUES ('main', 'Main menu', NULL);
INSERT INTO menu_option VALUES ('companies', 'Companies', NULL, 'Maintain the companies', NULL);
INSERT INTO uimodule VALUES ('norbelio.basic.MainMenuUIM', 'Main menu', NULL, 'Menu', NULL);

-- ---------------------------------------------------------------------------------------------
-- Helper J: dashboards (norbelio.dashboard.DashboardNewUIM, DashboardToolUIM) with the item
-- sources they offer (reports read through phinza.V.reportDtls, charts, Espress and Jasper
-- reports), and the asset tables of norbelio.transform.TransformUIM.
-- ---------------------------------------------------------------------------------------------
DROP TABLE IF EXISTS sys_report;
CREATE TABLE sys_report (
  sys_report_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT,
  report_title VARCHAR(120),
  definition TEXT
) ENGINE=InnoDB;
DROP TABLE IF EXISTS sys_dashboard;
CREATE TABLE sys_dashboard (
  sys_dashboard_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT,
  title VARCHAR(80),
  num_items_allowed INT
) ENGINE=InnoDB;
DROP TABLE IF EXISTS sys_dashboard_item;
CREATE TABLE sys_dashboard_item (
  sys_dashboard_item_link INT AUTO_INCREMENT PRIMARY KEY,
  sys_dashboard_link INT,
  item_type VARCHAR(1),
  source_link VARCHAR(40),
  item_name VARCHAR(80),
  width VARCHAR(10),
  height INT,
  top_pos INT,
  left_pos INT,
  num_records INT,
  num_zoom_records INT
) ENGINE=InnoDB;
DROP TABLE IF EXISTS gr_chart_master;
CREATE TABLE gr_chart_master (
  gr_chart_master_link INT AUTO_INCREMENT PRIMARY KEY,
  company_no INT,
  chart_name VARCHAR(80)
) ENGINE=InnoDB;
DROP TABLE IF EXISTS sys_espress_report;
CREATE TABLE sys_espress_report (
  sys_espress_report_link INT AUTO_INCREMENT PRIMARY KEY,
  description VARCHAR(120)
) ENGINE=InnoDB;
DROP TABLE IF EXISTS sys_jasper_reports;
CREATE TABLE sys_jasper_reports (
  sys_jasper_reports_link INT AUTO_INCREMENT PRIMARY KEY,
  report_name VARCHAR(120),
  report_parameters TEXT
) ENGINE=InnoDB;
DROP TABLE IF EXISTS sk_serialized_item;
CREATE TABLE sk_serialized_item (
  sk_serialized_item_link INT AUTO_INCREMENT PRIMARY KEY,
  sk_item_master_link INT,
  serial_no VARCHAR(25),
  asset_no VARCHAR(20),
  description VARCHAR(120),
  model_no VARCHAR(40),
  asset_group INT,
  status CHAR(1),
  tt_pseudo_delete CHAR(1)
) ENGINE=InnoDB;
DROP TABLE IF EXISTS sm_asset_link;
CREATE TABLE sm_asset_link (
  sm_asset_link INT AUTO_INCREMENT PRIMARY KEY,
  sk_serialized_item_link INT,
  co_employee_link INT,
  licensed CHAR(1)
) ENGINE=InnoDB;
-- Demo rows: a report of the active companies on dashboard 1, a Jasper report with parameters
-- (not offered on dashboards), and two assets.
INSERT INTO sys_report (sys_report_link, company_no, report_title, definition) VALUES (1, 1, 'Active companies',
  '<in><entityName>coCompany</entityName><filter><status>A</status></filter></in>');
INSERT INTO sys_dashboard (sys_dashboard_link, company_no, title, num_items_allowed) VALUES (1, 1, 'Overview', 4);
INSERT INTO sys_dashboard_item (sys_dashboard_link, item_type, source_link, item_name, width, height)
  VALUES (1, 'R', '1', 'Active companies', '300', 200);
INSERT INTO sys_jasper_reports (report_name, report_parameters) VALUES ('Plain list', ''), ('By date', 'fromDate');
INSERT INTO sk_serialized_item (serial_no, asset_no, description, status) VALUES
  ('SN-100', 'A-1', 'Laptop', 'F'), ('SN-200', 'A-2', 'Printer', 'F');
