-- Example user tables of namespace USER of the stand-in Caché instance (stubs/cache-db): the table that class
-- Sample.Person of seed-example.sql projects (its City property has SqlFieldName HOME_CITY). Apply with H2's
-- RunScript to <iris.standin.dir>/<host>_<port>/ns/USER (URL setting CASE_INSENSITIVE_IDENTIFIERS=TRUE), or send the
-- same statements through the driver. Running it again recreates the table.

CREATE SCHEMA IF NOT EXISTS Sample;
CREATE SCHEMA IF NOT EXISTS SQLUser;
DROP VIEW IF EXISTS Sample.Bostonians;
DROP TABLE IF EXISTS Sample.Person;
CREATE TABLE Sample.Person (ID BIGINT PRIMARY KEY, Name VARCHAR(50) NOT NULL, Age INT, HOME_CITY VARCHAR(50));
CREATE INDEX NameIdx ON Sample.Person (Name);
INSERT INTO Sample.Person VALUES (1, 'Smith,John', 42, 'Boston'), (2, 'Jones,Mary', 37, 'Chicago'), (3, 'Miller,Ann', 29, 'Boston');
CREATE OR REPLACE VIEW Sample.Bostonians AS SELECT ID, Name FROM Sample.Person WHERE HOME_CITY = 'Boston';
