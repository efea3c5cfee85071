-- Example seed for a stand-in Caché instance (stand-in Caché JDBC driver / object binding, stubs/cache-db).
-- A Caché instance uses the IRIS stand-in's instance layout and state tables: apply this with H2's RunScript to the
-- instance database <iris.standin.dir>/<host>_<port>/instance, URL setting CASE_INSENSITIVE_IDENTIFIERS=TRUE, with
-- the IRIS stub jar on the class path (for the schema below). See stubs/cache-db/README.md.
-- Running it again resets the instance state to this content (processes of live driver connections excepted).

RUNSCRIPT FROM 'classpath:standin/iris/schema.sql';

DELETE FROM SETTINGS; DELETE FROM LICENSE_KEY; DELETE FROM NAMESPACES; DELETE FROM DATABASES; DELETE FROM USERS;
DELETE FROM ROLES; DELETE FROM SQL_GRANTS; DELETE FROM PROCESS_VARIABLES WHERE Pid IN (SELECT Pid FROM PROCESSES WHERE StandinSession = 0);
DELETE FROM LOCKS; DELETE FROM PROCESSES WHERE StandinSession = 0; DELETE FROM GLOBAL_NODES; DELETE FROM CLASSES;
DELETE FROM ROUTINES; DELETE FROM FILES; DELETE FROM STATEMENT_LOCATIONS; DELETE FROM STATEMENTS; DELETE FROM TABLE_STATS;
DELETE FROM FIELD_STATS; DELETE FROM SQL_CONNECTIONS;

-- Version is $ZVERSION (ObjectServerInfo.cacheSystemVersion); the version number the manager branches on
-- (cacheObjectVersion: 5.x, 2008+, 2012.1+) is the number and build in it, here 2018.1.4.505, unless a row
-- ObjectVersion sets it outright (e.g. ('ObjectVersion', '5.2.0.329') for a Caché 5.2).
-- WebURL: the instance's web server (ObjectServerInfo.webURL, the class reference URLs).
INSERT INTO SETTINGS (Name, Content) VALUES
  ('Version', 'Cache for UNIX (Ubuntu Server LTS for x86-64) 2018.1.4 (Build 505_1U) Thu May 28 2020 10:01:40 EDT'),
  ('InstallDirectory', '/usr/cachesys/'),
  ('ManagerDirectory', '/usr/cachesys/mgr/'),
  ('WebURL', 'http://localhost:57772/'),
  ('Locale', 'enuw'),
  ('Unicode', '1');

-- the free-edition gate reads LicenseCapacity: "evaluation" passes it
INSERT INTO LICENSE_KEY (Field, Content) VALUES
  ('LicenseCapacity', 'Cache Evaluation license, 5 users'),
  ('CustomerName', 'Evaluation'),
  ('OrderNumber', '0'),
  ('ExpirationDate', '12/31/2030'),
  ('AuthorizationKey', '0000000000000000000000000000000000000000');

INSERT INTO NAMESPACES (Name, Available, Remote, GlobalDatabase, RoutineDatabase) VALUES
  ('%SYS', 1, 0, 'CACHESYS', 'CACHESYS'),
  ('USER', 1, 0, 'USER', 'USER'),
  ('SAMPLES', 1, 0, 'SAMPLES', 'SAMPLES'),
  ('ARCHIVE', 0, 1, 'ARCHIVE', 'ARCHIVE');

INSERT INTO DATABASES (Name, Directory, Mounted, ReadOnly, SizeMB, MaxSizeMB, ExpansionSizeMB, AvailableMB, DiskFreeSpaceMB,
    MountAtStartup, Resource) VALUES
  ('CACHESYS', '/usr/cachesys/mgr/', 1, 0, 131, 0, 0, 18, 51200, 1, '%DB_CACHESYS'),
  ('CACHELIB', '/usr/cachesys/mgr/cachelib/', 1, 1, 275, 0, 0, 2, 51200, 1, '%DB_CACHELIB'),
  ('USER', '/usr/cachesys/mgr/user/', 1, 0, 11, 0, 0, 2, 51200, 1, '%DB_USER'),
  ('SAMPLES', '/usr/cachesys/mgr/samples/', 1, 0, 26, 1024, 10, 4, 51200, 1, '%DB_SAMPLES');
-- configured but not mounted: Config.Databases_List only
INSERT INTO DATABASES (Name, Directory, Server, Mounted, MountAtStartup, Resource) VALUES
  ('ARCHIVE', '/data/archive/', 'ARCHSRV', 0, 0, '%DB_ARCHIVE');

INSERT INTO ROLES (Name, Description, GrantedRoles, Resources) VALUES
  ('%All', 'The Super-User Role', '', ''),
  ('%Manager', 'A role for all System Manager functions', '%Operator', '%Admin_Manage:USE,%Admin_Secure:USE'),
  ('%Operator', 'System Operator', '', '%Admin_Operate:USE'),
  ('%Developer', 'A Role owned by all Application Developers', '%SQL', '%Development:USE,%DB_USER:RW'),
  ('%SQL', 'Role for SQL access', '', '%Service_SQL:USE');

-- _SYSTEM / SYS as a fresh instance has it; bob may develop but not manage and may not read the licence
INSERT INTO USERS (Name, Password, FullName, Comment, Enabled, ExpirationDate, Roles, Namespace, CreateUsername) VALUES
  ('_SYSTEM', 'SYS', 'SQL System Manager', '', 1, '', '%All', '', 'UnknownUser'),
  ('SuperUser', 'SYS', 'SuperUser', '', 1, '', '%All', '', 'UnknownUser'),
  ('bob', 'builder', 'Bob Builder', 'developer', 1, '2030-12-31', '%Developer', 'USER', '_SYSTEM'),
  ('UnknownUser', 'none', 'Unknown User Account', '', 0, '', '', '', 'UnknownUser');

-- two processes: an application job (terminable) and the write daemon (exempt)
INSERT INTO PROCESSES (Pid, NameSpace, UserName, JobType, State, Routine, ClientNodeName, ClientExecutableName,
    ClientIPAddress, GlobalReferences, CommandsExecuted, GlobalDiskReads, DiskReadMilliseconds, CanBeTerminated) VALUES
  (3001, 'USER', 'bob', 'Application', 'HANG', 'Sample.Job', 'workstation3', 'cterm', '10.0.0.3',
    9120, 210554, 117, 12.5, 1),
  (3002, '%SYS', '%System', 'WRTDMN', 'RUN', 'WRTDMN', '', '', '', 66120, 802331, 0, 0, 0);

INSERT INTO PROCESS_VARIABLES (Pid, Name, Content) VALUES
  (3001, 'count', '42'),
  (3001, 'name', 'Smith,John'),
  (3001, 'row', '$lb("Smith,John",42,"Boston")'),
  (3002, 'cycle', '811');

INSERT INTO LOCKS (DelKey, Owner, FullReference, Mode, Counts, Directory) VALUES
  ('USER|^Sample.PersonD(1)', 3001, '^Sample.PersonD(1)', 'Exclusive', '1', '/usr/cachesys/mgr/user/'),
  ('USER|^Counter', 3001, '^Counter', 'Shared', '2', '/usr/cachesys/mgr/user/'),
  ('%SYS|^SYS("WD")', 3002, '^|"^^/usr/cachesys/mgr/"|SYS("WD")', 'Exclusive', '1', '/usr/cachesys/mgr/');

INSERT INTO GLOBAL_NODES (NameSpace, GlobalName, Subscripts, Content) VALUES
  ('USER', 'Sample.PersonD', '', '3'),
  ('USER', 'Sample.PersonD', '1', '$lb("","Smith,John",42,"Boston")'),
  ('USER', 'Sample.PersonD', '2', '$lb("","Jones,Mary",37,"Chicago")'),
  ('USER', 'Sample.PersonD', '3', '$lb("","Miller,Ann",29,"Boston")'),
  ('USER', 'Sample.PersonI', '"NameIdx"," JONES,MARY",2', ''),
  ('USER', 'Sample.PersonI', '"NameIdx"," MILLER,ANN",3', ''),
  ('USER', 'Sample.PersonI', '"NameIdx"," SMITH,JOHN",1', ''),
  ('USER', 'Sample.PersonLog', '', '0'),
  ('USER', 'Counter', '', '5'),
  ('SAMPLES', 'Demo', '"a"', 'alpha');

-- a persistent class with properties (one with SqlFieldName), an index, a query, a trigger and its storage
INSERT INTO CLASSES (NameSpace, Name, Source) VALUES ('USER', 'Sample.Person',
'/// A person, stored in ^Sample.PersonD.
Class Sample.Person Extends %Persistent [ SqlTableName = Person ]
{

/// Full name, last name first.
Property Name As %String [ Required ];

Property Age As %Integer;

/// Home town.
Property City As %String [ SqlFieldName = HOME_CITY ];

Index NameIdx On Name;

ClassMethod Adults() As %Integer
{
  &sql(SELECT COUNT(*) INTO :n FROM Sample.Person WHERE Age >= 18)
  quit n
}

Method Greeting() As %String
{
  quit "Hello, "_..Name
}

Query ByCity(city As %String) As %SQLQuery
{
SELECT Name, Age FROM Sample.Person WHERE City = :city
}

/// Counts inserted persons in ^Sample.PersonLog.
Trigger LogInsert [ Event = INSERT, Order = 1, SqlName = Log_Insert, Time = AFTER ]
{
  set ^Sample.PersonLog = $get(^Sample.PersonLog) + 1
}

Storage Default
{
<Data name="PersonDefaultData">
<Value name="1">
<Value>%%CLASSNAME</Value>
</Value>
<Value name="2">
<Value>Name</Value>
</Value>
<Value name="3">
<Value>Age</Value>
</Value>
<Value name="4">
<Value>City</Value>
</Value>
</Data>
<DataLocation>^Sample.PersonD</DataLocation>
<DefaultData>PersonDefaultData</DefaultData>
<ExtentSize>3</ExtentSize>
<IdLocation>^Sample.PersonD</IdLocation>
<IndexLocation>^Sample.PersonI</IndexLocation>
<Property name="Age">
<AverageFieldSize>2</AverageFieldSize>
<Selectivity>33.3333%</Selectivity>
</Property>
<Property name="City">
<AverageFieldSize>6.67</AverageFieldSize>
<OutlierSelectivity>.666667:"Boston"</OutlierSelectivity>
<Selectivity>33.3333%</Selectivity>
</Property>
<Property name="Name">
<AverageFieldSize>10</AverageFieldSize>
<Selectivity>1</Selectivity>
</Property>
<StreamLocation>^Sample.PersonS</StreamLocation>
<Type>%Library.CacheStorage</Type>
}

}
');

INSERT INTO CLASSES (NameSpace, Name, Source) VALUES ('USER', 'Sample.Employee',
'/// An employee: a person with a salary.
Class Sample.Employee Extends Sample.Person
{

Property Salary As %Numeric;

Method Raise(percent As %Numeric)
{
  set ..Salary = ..Salary * (100 + percent) / 100
}

}
');

INSERT INTO ROUTINES (NameSpace, Name, Description, Source) VALUES
  ('USER', 'Sample.Job.mac', 'Background job', 'Sample.Job ; background job
  lock +^Sample.PersonD(1)

  hang 3600
  quit
'),
  ('USER', 'Sample.Job.int', '', 'Sample.Job ; background job
  lock +^Sample.PersonD(1)
  hang 3600
  quit
'),
  ('USER', 'Macros.inc', 'Shared macros', '#define Debug 0
');

-- the CPF file (cfg.cache.cpf_filename = cache.cpf) and a file in the manager directory
INSERT INTO FILES (Path, Content) VALUES ('/usr/cachesys/cache.cpf', '[ConfigFile]
Product=Cache
Version=2018.1

[Databases]
CACHESYS=/usr/cachesys/mgr/
USER=/usr/cachesys/mgr/user/
SAMPLES=/usr/cachesys/mgr/samples/

[Namespaces]
%SYS=CACHESYS
USER=USER
SAMPLES=SAMPLES

[Startup]
DefaultPort=1972
'),
  ('/usr/cachesys/mgr/cconsole.log', '05/01/24-10:00:00:000 (1000) 0 Startup of Cache
');

-- the SQL statement index with its statistics; %sqlcq.USER.cls1 is a cached query
INSERT INTO STATEMENTS (Hash, NameSpace, Statement, Timestamp, StatCount, StatTotal, StatRowCount, StatCommands) VALUES
  ('Ab12Cd34', 'USER', 'SELECT Name , Age FROM Sample . Person WHERE City = ?', TIMESTAMP '2024-05-01 10:15:00', 12, 0.084, 18, 1400),
  ('Ef56Gh78', 'USER', 'SELECT COUNT ( * ) INTO :n FROM Sample . Person WHERE Age >= ?', TIMESTAMP '2024-05-01 09:00:00', 3, 0.002, 3, 90);
INSERT INTO STATEMENT_LOCATIONS (Statement, Location, Source, QueryType, Cost) VALUES
  ('Ab12Cd34', '%sqlcq.USER.cls1.1', 1, 1, '1.9'),
  ('Ef56Gh78', 'Sample.Person.1', 0, 0, '');

INSERT INTO SQL_CONNECTIONS (Connection_Name, isJDBC, URL, Usr, driver) VALUES
  ('Warehouse', 1, 'jdbc:postgresql://dw.example/dw', 'reporter', 'org.postgresql.Driver');
