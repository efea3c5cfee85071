-- Stand-in for the state of an InterSystems IRIS instance (used by the stand-in IRIS JDBC driver / native API).
--
-- The driver runs this script (every statement is IF NOT EXISTS) on the instance database
-- <iris.standin.dir>/<host>_<port>/instance the first time a JVM connects to that instance; a seed may run it
-- too, first thing: RUNSCRIPT FROM 'classpath:standin/iris/schema.sql'.
-- Column names keep the case of the IRIS columns they answer; open the database with
-- CASE_INSENSITIVE_IDENTIFIERS=TRUE (as the driver does) so that seeds may write them in any case.
-- Flags are INT 0/1, as IRIS returns %Boolean. "Content" holds a value (VALUE is reserved in H2).
-- Nothing here is filled by the driver except PROCESSES rows of its own connections (StandinSession=1),
-- TABLE_STATS / FIELD_STATS (TUNE TABLE, GatherTableStats) and what the management calls delete.

-- Instance facts, one row each: Version (product version text), InstallDirectory, ManagerDirectory,
-- Locale, Unicode (1/0), PTools.SQLStatsFlag (written by %SYSTEM_SQL.PTools_setSQLStatsFlag).
CREATE TABLE IF NOT EXISTS SETTINGS ("Name" VARCHAR_IGNORECASE(128) PRIMARY KEY, "Content" VARCHAR(4000));

-- %SYSTEM.License_Key(1): the licence key, one row per field (Field='LicenseCapacity' names the edition).
CREATE TABLE IF NOT EXISTS LICENSE_KEY ("Field" VARCHAR(128) PRIMARY KEY, "Content" VARCHAR(4000));

-- Namespaces: %SYS.Namespace_List, IRISConnection.getNamespaces; a connection to a namespace not listed is refused.
CREATE TABLE IF NOT EXISTS NAMESPACES ("Name" VARCHAR_IGNORECASE(64) PRIMARY KEY,
  "Available" INT DEFAULT 1 NOT NULL, "Remote" INT DEFAULT 0 NOT NULL,
  "GlobalDatabase" VARCHAR(64) DEFAULT '', "RoutineDatabase" VARCHAR(64) DEFAULT '');

-- Database files: SYS.Database_FreeSpace (only Mounted=1 rows) and Config.Databases_List (all rows). Sizes in MB.
CREATE TABLE IF NOT EXISTS DATABASES ("Name" VARCHAR_IGNORECASE(64) PRIMARY KEY, "Directory" VARCHAR(1024) NOT NULL,
  "Server" VARCHAR(64) DEFAULT '', "Mounted" INT DEFAULT 1, "ReadOnly" INT DEFAULT 0,
  "SizeMB" INT DEFAULT 1, "MaxSizeMB" INT DEFAULT 0, "ExpansionSizeMB" INT DEFAULT 0, "AvailableMB" INT DEFAULT 0,
  "DiskFreeSpaceMB" INT DEFAULT 0, "ClusterMountMode" INT DEFAULT 0, "MountRequired" INT DEFAULT 0,
  "MountAtStartup" INT DEFAULT 1, "StreamLocation" VARCHAR(1024) DEFAULT '', "Resource" VARCHAR(64) DEFAULT '');

-- Users (login check of the driver, Security.Users_Detail). Roles: comma list of ROLES names.
-- Password is kept as plain text: this is a test instance.
CREATE TABLE IF NOT EXISTS USERS ("Name" VARCHAR_IGNORECASE(160) PRIMARY KEY, "Password" VARCHAR(128) NOT NULL,
  "FullName" VARCHAR(256) DEFAULT '', "Comment" VARCHAR(1024) DEFAULT '', "Enabled" INT DEFAULT 1,
  "ExpirationDate" VARCHAR(32) DEFAULT '', "Roles" VARCHAR(4000) DEFAULT '', "Namespace" VARCHAR(64) DEFAULT '',
  "CreateUsername" VARCHAR(160) DEFAULT '');

-- Roles (Security.Roles_List). GrantedRoles: roles this role grants; Resources: e.g. '%Admin_Manage:USE,%DB_USER:RW'.
-- A user holding %All (directly or granted) passes every privilege check of the stand-in.
CREATE TABLE IF NOT EXISTS ROLES ("Name" VARCHAR_IGNORECASE(64) PRIMARY KEY, "Description" VARCHAR(1024) DEFAULT '',
  "GrantedRoles" VARCHAR(4000) DEFAULT '', "Resources" VARCHAR(4000) DEFAULT '');

-- SQL privileges granted to users or roles, e.g. ('alice','EXECUTE','%SYSTEM.License_Key').
CREATE TABLE IF NOT EXISTS SQL_GRANTS ("Grantee" VARCHAR_IGNORECASE(160), "Privilege" VARCHAR_IGNORECASE(32),
  "ObjectName" VARCHAR_IGNORECASE(256), PRIMARY KEY ("Grantee", "Privilege", "ObjectName"));

-- Processes (%SYS.ProcessQuery). ParentPid: the process a parallel worker works for (%SYSTEM.Context.WorkMgr
-- sums its workers). DiskReadTiming: set by %SYSTEM.Process.EnableDiskReadTiming. CanBeTerminated=0: exempt.
-- StandinSession=1: a row the driver registered for one of its connections (removed when it closes).
CREATE TABLE IF NOT EXISTS PROCESSES ("Pid" BIGINT PRIMARY KEY, "ParentPid" BIGINT,
  "NameSpace" VARCHAR_IGNORECASE(64) DEFAULT '', "UserName" VARCHAR(160) DEFAULT '',
  "JobType" VARCHAR(64) DEFAULT 'Application', "State" VARCHAR(32) DEFAULT 'RUN', "Routine" VARCHAR(256) DEFAULT '',
  "ClientNodeName" VARCHAR(256) DEFAULT '', "ClientExecutableName" VARCHAR(256) DEFAULT '',
  "ClientIPAddress" VARCHAR(64) DEFAULT '', "LoginTime" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  "GlobalReferences" BIGINT DEFAULT 0, "CommandsExecuted" BIGINT DEFAULT 0, "GlobalDiskReads" BIGINT DEFAULT 0,
  "DiskReadMilliseconds" DOUBLE PRECISION DEFAULT 0, "DiskReadTiming" INT DEFAULT 0, "CanBeTerminated" INT DEFAULT 1,
  "StandinSession" INT DEFAULT 0);

-- Local variables of processes (%SYS.ProcessQuery_VariableByPid).
CREATE TABLE IF NOT EXISTS PROCESS_VARIABLES ("Pid" BIGINT, "Name" VARCHAR(256), "Content" VARCHAR(32000),
  PRIMARY KEY ("Pid", "Name"));

-- Locks (%SYS.LockQuery_WebList / _Detail; SYS.Lock.DeleteOneLock deletes by DelKey). Owner: pid.
CREATE TABLE IF NOT EXISTS LOCKS ("DelKey" VARCHAR(512) PRIMARY KEY, "Owner" BIGINT, "FullReference" VARCHAR(1024),
  "Mode" VARCHAR(32) DEFAULT 'Exclusive', "Counts" VARCHAR(32) DEFAULT '1', "Flags" VARCHAR(32) DEFAULT '',
  "Directory" VARCHAR(1024) DEFAULT '', "Type" VARCHAR(32) DEFAULT 'Local');

-- Global nodes. GlobalName without '^'; Subscripts in IRIS display form without parentheses
-- ('' = top node, '1,"a"' = ^G(1,"a")). Globals whose name starts with % live in namespace %SYS and are seen
-- from every namespace. A Content written as $lb(...) is a $LIST: native getString returns it $LIST-encoded.
CREATE TABLE IF NOT EXISTS GLOBAL_NODES ("NameSpace" VARCHAR_IGNORECASE(64), "GlobalName" VARCHAR(256),
  "Subscripts" VARCHAR(4000) DEFAULT '', "Content" VARCHAR(1000000), PRIMARY KEY ("NameSpace", "GlobalName", "Subscripts"));

-- Classes as UDL source (Class X Extends Y [ keywords ] { members, Storage }): the %Dictionary queries,
-- %SQL.Manager.API.FindClassName and the CLASSNAME of tables are derived from the source.
CREATE TABLE IF NOT EXISTS CLASSES ("NameSpace" VARCHAR_IGNORECASE(64), "Name" VARCHAR_IGNORECASE(256), "Source" CLOB,
  "TimeCreated" TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "TimeChanged" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY ("NameSpace", "Name"));

-- Routines, Name with its extension (.mac, .int, .inc, .bas).
CREATE TABLE IF NOT EXISTS ROUTINES ("NameSpace" VARCHAR_IGNORECASE(64), "Name" VARCHAR_IGNORECASE(256), "Source" CLOB,
  "Description" VARCHAR(1024) DEFAULT '', "TimeChanged" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY ("NameSpace", "Name"));

-- Server-side files (%Stream.FileBinary.LinkToFile, %Library.File.Exists), e.g. the CPF file.
CREATE TABLE IF NOT EXISTS FILES ("Path" VARCHAR(1024) PRIMARY KEY, "Content" CLOB);

-- SQL statement index (INFORMATION_SCHEMA.STATEMENTS) with its statistics (%SYS_PTools.UtilSQLAnalysisDB).
CREATE TABLE IF NOT EXISTS STATEMENTS ("Hash" VARCHAR(64) PRIMARY KEY, "NameSpace" VARCHAR_IGNORECASE(64),
  "Statement" VARCHAR(100000), "Timestamp" TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "Frozen" INT DEFAULT 0,
  "StatCount" BIGINT DEFAULT 0, "StatTotal" DOUBLE PRECISION DEFAULT 0, "StatRowCount" BIGINT DEFAULT 0,
  "StatCommands" BIGINT DEFAULT 0);

-- Where a statement lives (INFORMATION_SCHEMA.STATEMENT_LOCATIONS); a Location like %sqlcq.USER.cls3 is a
-- cached query (%Library.SQLCatalog_SQLCachedQueryInfo, GetCachedQueryInfo, PurgeForTable, PurgeCQClass).
CREATE TABLE IF NOT EXISTS STATEMENT_LOCATIONS ("Statement" VARCHAR(64), "Location" VARCHAR(256),
  "Source" INT DEFAULT 1, "QueryType" INT DEFAULT 0, "Cost" VARCHAR(32) DEFAULT '', PRIMARY KEY ("Statement", "Location"));

-- Gathered table statistics (%ExtentMgr.TableStatsInfo), written by TUNE TABLE / GatherTableStats.
CREATE TABLE IF NOT EXISTS TABLE_STATS ("NameSpace" VARCHAR_IGNORECASE(64), "TableStats" VARCHAR_IGNORECASE(256),
  "EndTime" TIMESTAMP, "ExtentSize" BIGINT, PRIMARY KEY ("NameSpace", "TableStats"));

-- Gathered field selectivity (%SQL_Manager.CollectedFieldSelectivity), written by TUNE TABLE / GatherTableStats.
CREATE TABLE IF NOT EXISTS FIELD_STATS ("NameSpace" VARCHAR_IGNORECASE(64), "ClassName" VARCHAR_IGNORECASE(256),
  "FieldName" VARCHAR_IGNORECASE(256), "Selectivity" VARCHAR(64) DEFAULT '', "OutlierSelectivity" VARCHAR(64) DEFAULT '',
  "OutlierValue" VARCHAR(1024) DEFAULT '', "AverageFieldSize" VARCHAR(64) DEFAULT '',
  PRIMARY KEY ("NameSpace", "ClassName", "FieldName"));

-- SQL gateway connections (%Library.sys_SQLConnection, namespace %SYS).
CREATE TABLE IF NOT EXISTS SQL_CONNECTIONS ("Connection_Name" VARCHAR(128) PRIMARY KEY, "isJDBC" INT DEFAULT 1,
  "DSN" VARCHAR(256) DEFAULT '', "URL" VARCHAR(1024) DEFAULT '', "Usr" VARCHAR(128) DEFAULT '',
  "driver" VARCHAR(256) DEFAULT '', "classpath" VARCHAR(1024) DEFAULT '');
