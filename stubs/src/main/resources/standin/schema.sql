-- Stand-in's raw SQL tables: the tables the project's own SQL names, with just the columns it uses.
-- Opened once per JVM by standin.Sql (H2 in memory, MySQL mode). Ids are numbers (default 0),
-- flags are one-character texts ('0'/'1', bill status letters), dates are timestamps.

-- Admin org versions (OrgBatchBillCheckHelper, FastchgImportValidateHelper, AdminOrgChgBillSaveService,
-- FastCoopOrgInfoCheckServiceImpl joins).
CREATE TABLE t_haos_adminorg (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fboid BIGINT DEFAULT 0,
    fparentid BIGINT DEFAULT 0,
    fsourcevid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1),
    fdatastatus VARCHAR(2),
    fenable CHAR(1),
    finitstatus CHAR(1),
    fbsed TIMESTAMP,
    fbsled TIMESTAMP,
    findex INT DEFAULT 0
);

-- Admin org names per language (OrgBatchBillCheckHelper, FastchgImportValidateHelper, 003 ImportValidationHelper).
CREATE TABLE t_haos_adminorg_l (
    fpkid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);

-- Version tables joined to the admin org by AdminOrgChgBillSaveService.getOrgRelateVersion.
CREATE TABLE t_haos_adminstruct (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fadminorgid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1),
    fsourcevid BIGINT DEFAULT 0
);

CREATE TABLE t_haos_group (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fadminorgid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1),
    fsourcevid BIGINT DEFAULT 0
);

CREATE TABLE t_haos_department (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fadminorgid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1),
    fsourcevid BIGINT DEFAULT 0
);

CREATE TABLE t_haos_company (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fadminorgid BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1),
    fsourcevid BIGINT DEFAULT 0
);

-- Org teams and their structure (OrgChartServiceHelper level/child counts and style lookups,
-- FastCoopOrgInfoCheckServiceImpl.queryBillOrgCoopList).
CREATE TABLE t_haos_orgteam (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fboid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fotclassify BIGINT DEFAULT 0,
    fiscurrentversion CHAR(1),
    finitstatus CHAR(1),
    fenable CHAR(1),
    fdatastatus VARCHAR(2),
    fbsed TIMESTAMP,
    fbsled TIMESTAMP
);

CREATE TABLE t_haos_orgteamstruct (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    forgteamid BIGINT DEFAULT 0,
    fparentid BIGINT DEFAULT 0,
    flevel INT DEFAULT 0,
    fstructlongnumber VARCHAR(1000),
    fiscurrentversion CHAR(1),
    finitstatus CHAR(1),
    fenable CHAR(1),
    fdatastatus VARCHAR(2),
    fbsed TIMESTAMP,
    fbsled TIMESTAMP
);

-- Card styles and chart styles with their org entries (OrgChartServiceHelper), the chart style's
-- card entries (003 CardStylePlugin, 004 OrgChartCardStyleDisableValidator) and its dimension
-- multi-select (OrgChartServiceHelper.getChartStyleIdsByCrtstydimensionIds).
CREATE TABLE t_homs_cardstyle (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fname VARCHAR(255),
    fenable CHAR(1),
    fstatus CHAR(1),
    fusage VARCHAR(20)
);

CREATE TABLE t_homs_cardstyleorgentry (
    fentryid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0,
    fiscontainslower CHAR(1)
);

CREATE TABLE t_homs_chartstyle (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fname VARCHAR(255),
    fenable CHAR(1),
    fstatus CHAR(1)
);

CREATE TABLE t_homs_chastyorgentry (
    fentryid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0,
    fiscontainslower CHAR(1)
);

CREATE TABLE t_homs_chartstyleentry (
    fentryid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fcardstyleid BIGINT DEFAULT 0
);

CREATE TABLE t_homs_crtstydimension (
    fpkid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbasedataid BIGINT DEFAULT 0
);

-- Org change bills, their entries, entry names and coop rows (OrgBatchBillCheckHelper,
-- OrgBatchValidateHelper, FastchgImportValidateHelper, FastCoopOrgInfoCheckServiceImpl, DeleteRedundanceTask).
CREATE TABLE t_homs_orgchgbill (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fbillno VARCHAR(100),
    fbillstatus CHAR(1),
    feffdt TIMESTAMP
);

CREATE TABLE t_homs_orgchgbillentry (
    fentryid BIGINT DEFAULT 0 PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0,
    fadminorgboid BIGINT DEFAULT 0,
    fparentid BIGINT DEFAULT 0,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    forgtypeid BIGINT DEFAULT 0,
    ftobedisableflag CHAR(1),
    fchangesceneid BIGINT DEFAULT 0,
    fchangetypeid BIGINT DEFAULT 0,
    fcreatetime TIMESTAMP
);

CREATE TABLE t_homs_orgchgbillentry_l (
    fpkid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fentryid BIGINT DEFAULT 0,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);

CREATE TABLE t_homs_orgchgbillcoop (
    fdetailid BIGINT DEFAULT 0 PRIMARY KEY,
    fentryid BIGINT DEFAULT 0,
    fteamcoopreltypeid BIGINT DEFAULT 0,
    forgteamid BIGINT DEFAULT 0
);

-- Org difference rows: the last integration date (SynPlatform2HrHelper.getIntegrationDate).
CREATE TABLE t_homs_orgdifftemp (
    fid BIGINT DEFAULT 0 PRIMARY KEY,
    fintegrationdate TIMESTAMP
);
